/*
 * Butter Knife binding for ZipAdapter.ZipViewHolder: the constructor fills the holder's icon, name
 * and size fields from the row view, and unbind sets them back to null.
 */
package com.fenrito.filehandler.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrito.filehandler.R;

public class ZipAdapter$ZipViewHolder_ViewBinding<T extends ZipAdapter.ZipViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public ZipAdapter$ZipViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is required, so a missing id or a view of the wrong type fails here with the
    // quoted field name in the message.
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.size = Utils.findRequiredViewAsType(source, R.id.size, "field 'size'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // unbind may run only once, because a second call finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.icon = null;
    target.name = null;
    target.size = null;

    this.target = null;
  }
}
