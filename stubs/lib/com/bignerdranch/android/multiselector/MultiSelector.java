// Stand-in for the bignerdranch recyclerview-multiselect MultiSelector: keeps which adapter positions
// are selected and, while in selection mode, shows it on the SwappingHolders made with it.
package com.bignerdranch.android.multiselector;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiSelector {

    private final SparseBooleanArray selections = new SparseBooleanArray();
    private final List<WeakReference<SwappingHolder>> holders = new ArrayList<>();
    private boolean selectable;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        refreshAllHolders();
    }

    boolean isSelectable() {
        return selectable;
    }

    /** The id is not used: the selection is kept by position. */
    public void setSelected(int position, long id, boolean isSelected) {
        selections.put(position, isSelected);
        refreshAllHolders();
    }

    public boolean isSelected(int position, long id) {
        return selections.get(position);
    }

    /** Toggles the holder's row while in selection mode; returns whether it did. */
    public boolean tapSelection(SwappingHolder holder) {
        int position = holder.getAdapterPosition();
        if (!selectable || position == RecyclerView.NO_POSITION) {
            return false;
        }
        setSelected(position, holder.getItemId(), !isSelected(position, holder.getItemId()));
        return true;
    }

    void track(SwappingHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    private void refreshAllHolders() {
        for (Iterator<WeakReference<SwappingHolder>> it = holders.iterator(); it.hasNext(); ) {
            SwappingHolder holder = it.next().get();
            if (holder == null) {
                it.remove();
            } else {
                holder.refresh();
            }
        }
    }
}
