package com.garvevik.alarm.clock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter on detach; re-attaching needs a fresh setAdapter call.
 */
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

    // Drop the adapter when the view leaves the window so it is not kept alive
    @Override
    public void onDetachedFromWindow() {
        // Super runs first so RecyclerView finishes its own detach before the adapter goes.
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already laid out, so none keep the old
        // adapter's items.
        swapAdapter(null, true);
    }

}
