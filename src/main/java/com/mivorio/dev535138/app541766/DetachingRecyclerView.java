/*
 * A RecyclerView that drops its adapter whenever it leaves the window, so a detached list holds
 * neither the adapter nor its bound item views. The constructors only pass their arguments to the
 * matching superclass ones.
 */
package com.mivorio.dev535138.app541766;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first; swapAdapter with true then removes and recycles the
        // existing item views as well as clearing the adapter.
        super.onDetachedFromWindow();
        // Unbind the adapter once the view is detached
        swapAdapter(null, true);
    }
}
