/*
 * A RecyclerView that drops its adapter whenever it leaves a window. Its constructors only pass
 * their arguments through to RecyclerView.
 */
package com.mivorio.dev230101.app298726;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which unlinks itself from its adapter when it is detached from a window.
 */

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach logic. Passing null with true removes the adapter and
        // recycles the views it had bound.
        swapAdapter(null, true);
    }
}
