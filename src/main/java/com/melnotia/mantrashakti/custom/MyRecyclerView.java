/*
 * Swaps visibility between this list and an optional empty view, so only one of the two is shown.
 * It re-checks whenever the adapter is set, the empty view is set, or the adapter reports a full
 * change, an insertion or a removal. While no empty view is set, visibility is left untouched.
 */
package com.melnotia.mantrashakti.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view in its place while its adapter is missing or empty.
 */
public class MyRecyclerView extends RecyclerView {
    private View emptyView;

    /**
     * Only these three notifications are observed; item-changed and item-moved events keep the
     * item count unchanged and need no check.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // A null adapter registers nothing but still triggers the update below.
        if (adapter != null) adapter.registerAdapterDataObserver(emptyObserver);
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView == null) return;
        // A null adapter counts as empty, so calling setEmptyView before setAdapter shows the
        // empty view.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
