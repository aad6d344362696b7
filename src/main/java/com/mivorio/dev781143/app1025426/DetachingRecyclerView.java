/*
 * Drops its adapter whenever the view leaves its window, so nothing attached to the adapter stays
 * tied to a detached list.
 */
package com.mivorio.dev781143.app1025426;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null adapter with true removes and recycles the current child views.
        swapAdapter(null, true);
    }
}
