/*
 * Connects ApkInfoActivity's view fields to a layout and later disconnects them. The constructor
 * looks up each view by id under source and assigns it directly to the activity's package-visible
 * fields. unbind sets the same fields to null and drops the target, so it can run only once per
 * binding.
 */
package com.fenrito.filehandler.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenrito.filehandler.R;

public class ApkInfoActivity_ViewBinding<T extends ApkInfoActivity> implements Unbinder {
  /**
   * Holds the activity until unbind; null afterwards marks the binding as spent.
   */
  protected T target;

  @UiThread
  public ApkInfoActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails at once if the id is absent or the view has another type, and the quoted
    // field name appears in that error.
    target.pkg = Utils.findRequiredViewAsType(source, R.id.pkg, "field 'pkg'", TextView.class);
    target.appInfoText = Utils.findRequiredViewAsType(source, R.id.app_info, "field 'appInfoText'", TextView.class);
    target.appLauncher = Utils.findRequiredViewAsType(source, R.id.app_launcher, "field 'appLauncher'", TextView.class);
    target.appPermission = Utils.findRequiredViewAsType(source, R.id.app_permission, "field 'appPermission'", TextView.class);
    target.appActivities = Utils.findRequiredViewAsType(source, R.id.app_activities, "field 'appActivities'", TextView.class);
    target.appServices = Utils.findRequiredViewAsType(source, R.id.app_services, "field 'appServices'", TextView.class);
    target.appReceivers = Utils.findRequiredViewAsType(source, R.id.app_receivers, "field 'appReceivers'", TextView.class);
    target.appProviders = Utils.findRequiredViewAsType(source, R.id.app_providers, "field 'appProviders'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.fileDetails = Utils.findRequiredViewAsType(source, R.id.file_details, "field 'fileDetails'", TextView.class);
    target.header = Utils.findRequiredViewAsType(source, R.id.header, "field 'header'", RelativeLayout.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
  }

  /**
   * Subclasses that override unbind must call this version so these fields are still cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pkg = null;
    target.appInfoText = null;
    target.appLauncher = null;
    target.appPermission = null;
    target.appActivities = null;
    target.appServices = null;
    target.appReceivers = null;
    target.appProviders = null;
    target.icon = null;
    target.name = null;
    target.fileDetails = null;
    target.header = null;
    target.appBarLayout = null;

    this.target = null;
  }
}
