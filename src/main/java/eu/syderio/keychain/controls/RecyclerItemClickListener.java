/*
 * Watches the touches passing through the RecyclerView without consuming them, so a completed
 * single tap over a row reaches the listener while scrolling and the rows keep working.
 */
package eu.syderio.keychain.controls;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Reports a single tap on a RecyclerView row to an AdapterView.OnItemClickListener with the row's
 * adapter position (parent null, id 0).
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector mGestureDetector;
    private AdapterView.OnItemClickListener mListener;

    public RecyclerItemClickListener(Context context, AdapterView.OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report true for the up event
                // that ends a single tap; other events report false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // Because of the && order, the detector sees an event only while a row lies under it and a
        // listener is set.
        if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) for a row that is not
            // bound to the adapter's current data.
            mListener.onItemClick(null, childView, view.getChildAdapterPosition(childView), 0);
        }
        // Never intercepts, so the RecyclerView and its rows still receive every event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
