// Stand-in for the bignerdranch recyclerview-multiselect SwappingHolder: in selection mode it swaps
// the row's background for one that shows the activated state, and marks the row activated while its
// position is selected.
package com.bignerdranch.android.multiselector;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class SwappingHolder extends RecyclerView.ViewHolder {

    private final MultiSelector multiSelector;
    private final Drawable defaultBackground;
    private boolean swapped;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
        defaultBackground = itemView.getBackground();
        multiSelector.track(this);
        // the adapter never binds holders to the selector, so the state is taken up on each layout of the row
        itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                refresh();
            }
        });
    }

    void refresh() {
        boolean selectable = multiSelector.isSelectable();
        if (selectable != swapped) {
            swapped = selectable;
            itemView.setBackground(selectable ? selectionBackground() : defaultBackground);
        }
        int position = getAdapterPosition();
        itemView.setActivated(selectable && position != RecyclerView.NO_POSITION
                && multiSelector.isSelected(position, getItemId()));
    }

    private Drawable selectionBackground() {
        TypedValue accent = new TypedValue();
        boolean found = itemView.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(found ? accent.data : Color.LTGRAY));
        drawable.addState(new int[]{}, defaultBackground != null ? defaultBackground : new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }
}
