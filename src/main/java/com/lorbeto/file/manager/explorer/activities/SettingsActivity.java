/*
 * Shows the file manager's settings and stores each choice through PrefsHelper as soon as it is
 * made. Two check icons toggle boolean preferences (hidden files, case sensitivity), two cards
 * open single-choice dialogs for the sort key and the sort order, and further cards open the about
 * screen or a feedback mail. updateViews turns the stored sort integers into the card labels and
 * is rerun after every dialog pick, so each label matches its stored value.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.view.CustomTextView;

/**
 * Serves as the click listener for the feedback card only; the other cards and icons get their own
 * anonymous listeners in onCreate.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.check_hidden)
    ImageView checkHidden;
    @BindView(R.id.enable_hiddedn_files)
    CardView enableHiddednFiles;
    @BindView(R.id.check_case_sensitive)
    ImageView checkCaseSensitive;
    @BindView(R.id.enable_case_sensitive)
    CardView enableCaseSensitive;
    @BindView(R.id.order)
    CustomTextView order;
    @BindView(R.id.sort_order)
    CardView sortOrder;
    @BindView(R.id.by)
    CustomTextView by;
    @BindView(R.id.sort_by)
    CardView sortBy;
    @BindView(R.id.cv_help)
    CardView cvHelp;
    @BindView(R.id.cv_about_us)
    CardView cvAboutUs;
    @BindView(R.id.launch_mail)
    CardView launchMail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must follow setContentView, since the bound views are looked up in the inflated layout.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setTitle(R.string.action_settings);
        updateViews();
        launchMail.setOnClickListener(this);
        cvAboutUs.setClickable(true);
        cvAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this,AboutActivity.class));
            }
        });
        sortBy.setClickable(true);
        sortBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortByDialog();
            }
        });
        sortOrder.setClickable(true);
        sortOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortOrderDialog();
            }
        });
        // Both toggles default to true when the key has never been written, and each icon is set
        // from the stored value before any tap.
        boolean hiddenFilesEnabled = PrefsHelper.getInstance(this).getBooleanPrefs("enable_hidden_file", true);
        checkHidden.setImageResource(hiddenFilesEnabled?R.drawable.check_on:R.drawable.check_off);
        checkHidden.setClickable(true);
        checkHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored value again rather than trusting the icon, then writes the
                // opposite and shows the matching icon; for example, stored true becomes false and
                // shows check_off.
                boolean hiddenFilesEnabled = PrefsHelper.getInstance(SettingsActivity.this).getBooleanPrefs("enable_hidden_file", true);
                if (hiddenFilesEnabled){
                    PrefsHelper.getInstance(SettingsActivity.this).setBooleanPrefs("enable_hidden_file",false);
                    checkHidden.setImageResource(R.drawable.check_off);
                }else{
                    PrefsHelper.getInstance(SettingsActivity.this).setBooleanPrefs("enable_hidden_file",true);
                    checkHidden.setImageResource(R.drawable.check_on);
                }
            }
        });
        boolean caseSensitive = PrefsHelper.getInstance(this).getBooleanPrefs("CASE_SENSITIVITY", true);
        if (caseSensitive)
            checkCaseSensitive.setImageResource(R.drawable.check_on);
        else
            checkCaseSensitive.setImageResource(R.drawable.check_off);
        checkCaseSensitive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flip as the hidden-files toggle, written as a negation: stored true is
                // saved as false and shows check_off.
                boolean caseSensitive = PrefsHelper.getInstance(SettingsActivity.this).getBooleanPrefs("CASE_SENSITIVITY", true);
                PrefsHelper.getInstance(SettingsActivity.this).setBooleanPrefs("CASE_SENSITIVITY",!caseSensitive);
                checkCaseSensitive.setImageResource(!caseSensitive?R.drawable.check_on:R.drawable.check_off);
            }
        });
    }

    /**
     * SORT_BY 0 shows name and any other value shows size; SORT_ORDER 0 shows none, 1 shows
     * ascending and anything else shows descending. The defaults of 0 match the dialogs'
     * preselected items.
     */
    void updateViews() {
        if (PrefsHelper.getInstance(this).getIntPrefs("SORT_BY", 0) == 0)
            by.setText(getString(R.string.name));
        else
            by.setText(getString(R.string.size));
        int storedOrder = PrefsHelper.getInstance(this).getIntPrefs("SORT_ORDER", 0);
        if (storedOrder == 0)
            order.setText(getString(R.string.none));
        else if (storedOrder == 1)
            order.setText(getString(R.string.ascending));
        else order.setText(getString(R.string.descending));
    }


    /**
     * Lets the user pick the sort key; the list index is the stored SORT_BY value (0 name, 1
     * size).
     */
    public void showSortByDialog() {
        final String[] choices = {getString(R.string.name), getString(R.string.size)};

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this, R.style.filemanager_MyAlertDialogStyle);
        alertBuilder.setTitle(getString(R.string.string_select));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // One listener serves both the list and the buttons.
                // DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE are negative constants, so
                // they never clash with list positions 0 and up. OK and Cancel only close the
                // dialog, while a pick in the list is saved and shown at once and then closes it,
                // so Cancel cannot undo a pick.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;
                    default:
                        // Indexes other than 0 and 1 are not stored, but the dialog is still
                        // closed.
                        if (which == 0) {
                            PrefsHelper.getInstance(SettingsActivity.this).setIntPrefs("SORT_BY", 0);
                            updateViews();
                        } else if (which == 1) {
                            PrefsHelper.getInstance(SettingsActivity.this).setIntPrefs("SORT_BY", 1);
                            updateViews();
                        }
                        dialog.cancel();
                        break;
                }
            }
        };
        alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertBuilder.setNegativeButton(R.string.cancel, onClickListener);
        // The stored value preselects the matching item, so it must be an index into choices.
        alertBuilder.setSingleChoiceItems(choices, PrefsHelper.getInstance(this).getIntPrefs("SORT_BY", 0), onClickListener);
        alertBuilder.show();
    }


    /**
     * Same pattern as showSortByDialog with three choices; the index picked is stored directly as
     * SORT_ORDER (0 none, 1 ascending, 2 descending).
     */
    public void showSortOrderDialog() {
        final String[] choices = {getString(R.string.none), getString(R.string.ascending), getString(R.string.descending)};

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this, R.style.filemanager_MyAlertDialogStyle);
        alertBuilder.setTitle(getString(R.string.string_select));
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.cancel();
                        break;
                    default:
                        if (which == 0) {
                            PrefsHelper.getInstance(SettingsActivity.this).setIntPrefs("SORT_ORDER", 0);
                            updateViews();
                        } else if (which == 1) {
                            PrefsHelper.getInstance(SettingsActivity.this).setIntPrefs("SORT_ORDER", 1);
                            updateViews();
                        } else if (which == 2) {
                            PrefsHelper.getInstance(SettingsActivity.this).setIntPrefs("SORT_ORDER", 2);
                            updateViews();
                        }
                        dialog.cancel();
                        break;
                }
            }
        };
        alertBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        alertBuilder.setNegativeButton(R.string.cancel, onClickListener);
        // A stored 2 opens the dialog with descending already checked.
        alertBuilder.setSingleChoiceItems(choices, PrefsHelper.getInstance(this).getIntPrefs("SORT_ORDER", 0), onClickListener);
        alertBuilder.show();

    }

    /**
     * Only the launch_mail id is handled; clicks from any other view passed here do nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.launch_mail:
                try {
                    PackageManager pm = getPackageManager();
                    // Builds a feedback mail whose body leaves blank lines for the user's text,
                    // then appends the OS version and incremental build, API level, device, model
                    // and product. The subject joins the app name and the installed versionName
                    // read from PackageManager.
                    String ver = pm.getPackageInfo(getPackageName(), 0).versionName;
                    String s = "Please leave your feedback here:";
                    s += "\n\n\n\n";
                    s += "---SYSTEM---";
                    s += ("\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");
                    s += ("\n OS API Level: " + android.os.Build.VERSION.SDK_INT);
                    s += ("\n Device: " + android.os.Build.DEVICE);
                    s += ("\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")");

                    // The message/rfc822 type offers the mail through apps that handle mail, in a
                    // chooser titled with the app name.
                    ShareCompat.IntentBuilder.from(this)
                            .setType("message/rfc822")
                            .addEmailTo("feedback@mail.example")
                            .setSubject(getString(R.string.app_name) + " | " + ver)
                            .setText(s)
                            .setChooserTitle(getString(R.string.app_name))
                            .startChooser();
                } catch (Exception e) {
                    // failures to open the mail chooser are ignored
                }

                break;
        }
    }
}
