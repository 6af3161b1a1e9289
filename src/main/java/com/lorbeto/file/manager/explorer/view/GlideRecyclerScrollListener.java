/*
 * Pauses Glide image loading while a RecyclerView is being dragged and resumes it otherwise,
 * mirroring the state in the static FileApp.is_scrolling flag for other code to read.
 */
package com.lorbeto.file.manager.explorer.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorbeto.file.manager.explorer.FileApp;

public class GlideRecyclerScrollListener extends RecyclerView.OnScrollListener {

    private final Context context;
    String scrollTag;

    public GlideRecyclerScrollListener(Context context,String tag) {
        this.context = context;
        this.scrollTag = tag;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Settling counts as not scrolling, so images start loading during a fling's deceleration,
        // and only dragging pauses them.
        if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
            FileApp.is_scrolling = false;
            Glide.with(context).resumeRequests();
        } else {
            FileApp.is_scrolling = true;
            Glide.with(context).pauseRequests();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
