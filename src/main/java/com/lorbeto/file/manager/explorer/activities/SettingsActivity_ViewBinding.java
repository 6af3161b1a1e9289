/*
 * Binds the twelve views of SettingsActivity's layout into its fields and clears them. The
 * constructor looks up each id under the given root and assigns it to the target field of the
 * stated class. unbind nulls the same fields and forgets the target, so each binding can be
 * unbound once.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.view.CustomTextView;

public class SettingsActivity_ViewBinding<T extends SettingsActivity> implements Unbinder {
  protected T target;

  /**
   * Every lookup is required: a missing id or a view of another class fails with an error naming
   * the field, so renaming a view id in the layout breaks binding here.
   */
  @UiThread
  public SettingsActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.checkHidden = Utils.findRequiredViewAsType(source, R.id.check_hidden, "field 'checkHidden'", ImageView.class);
    target.enableHiddednFiles = Utils.findRequiredViewAsType(source, R.id.enable_hiddedn_files, "field 'enableHiddednFiles'", CardView.class);
    target.checkCaseSensitive = Utils.findRequiredViewAsType(source, R.id.check_case_sensitive, "field 'checkCaseSensitive'", ImageView.class);
    target.enableCaseSensitive = Utils.findRequiredViewAsType(source, R.id.enable_case_sensitive, "field 'enableCaseSensitive'", CardView.class);
    target.order = Utils.findRequiredViewAsType(source, R.id.order, "field 'order'", CustomTextView.class);
    target.sortOrder = Utils.findRequiredViewAsType(source, R.id.sort_order, "field 'sortOrder'", CardView.class);
    target.by = Utils.findRequiredViewAsType(source, R.id.by, "field 'by'", CustomTextView.class);
    target.sortBy = Utils.findRequiredViewAsType(source, R.id.sort_by, "field 'sortBy'", CardView.class);
    target.cvHelp = Utils.findRequiredViewAsType(source, R.id.cv_help, "field 'cvHelp'", CardView.class);
    target.cvAboutUs = Utils.findRequiredViewAsType(source, R.id.cv_about_us, "field 'cvAboutUs'", CardView.class);
    target.launchMail = Utils.findRequiredViewAsType(source, R.id.launch_mail, "field 'launchMail'", CardView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind twice throws, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields releases the views while the activity object may still be alive.
    target.toolbar = null;
    target.checkHidden = null;
    target.enableHiddednFiles = null;
    target.checkCaseSensitive = null;
    target.enableCaseSensitive = null;
    target.order = null;
    target.sortOrder = null;
    target.by = null;
    target.sortBy = null;
    target.cvHelp = null;
    target.cvAboutUs = null;
    target.launchMail = null;

    this.target = null;
  }
}
