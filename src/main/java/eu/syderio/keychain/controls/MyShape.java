/*
 * Draws a horizontal bar of fixed pixel height across the middle of its bounds instead of filling
 * the whole rectangle.
 */
package eu.syderio.keychain.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class MyShape extends ShapeDrawable {

    private final int height;

    // Draws a full-width band of the given height, vertically centered in the bounds
    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // Integer halving drops odd remainders: height 5 gives 5/2 = 2, so the band spans
        // centerY-2 to centerY+2 and is 4 pixels tall.
        canvas.drawRect(getBounds().left, getBounds().centerY() - height / 2,
                getBounds().right, getBounds().centerY() + height / 2, paint);
    }

    public MyShape(RectShape rectShape, int height) {
        super(rectShape);
        this.height = height;
    }
}
