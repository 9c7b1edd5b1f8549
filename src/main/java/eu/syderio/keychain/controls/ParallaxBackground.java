package eu.syderio.keychain.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws its bitmap background scaled to cover the view and shifted to the left by a percentage of
 * the part that does not fit, so 0 shows the left edge and 100 the right edge.
 */
public class ParallaxBackground extends View {

    private int percent;

    public ParallaxBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercent(int percent) {
        this.percent = percent;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!(getBackground() instanceof BitmapDrawable)) {
            super.draw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) getBackground()).getBitmap();
        float scale = Math.max((float) getHeight() / bitmap.getHeight(), (float) getWidth() / bitmap.getWidth());
        canvas.save();
        canvas.translate(-(bitmap.getWidth() * scale - getWidth()) * percent / 100f, 0);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }
}
