/*
 * Binds the share history list into ShareHistoryActivity's recycler field and clears it again on
 * unbind; unbind may run only once, after which target is null.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;

/**
 * Binds the history list of ShareHistoryActivity's layout and keeps the activity until unbind.
 */
public class ShareHistoryActivity_ViewBinding<T extends ShareHistoryActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ShareHistoryActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the id is missing from source or the view is not a RecyclerView.
    target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recycler'", RecyclerView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, since the first one left target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Once this is null, any later use of recycler by the activity finds no view.
    target.recycler = null;

    this.target = null;
  }
}
