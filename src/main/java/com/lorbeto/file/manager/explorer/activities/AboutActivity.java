/*
 * Shows the app's name and the installed version name under a toolbar whose Up arrow returns
 * through BaseActivity.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        // Shows the Up arrow; BaseActivity turns a tap on it into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.about);
        ((TextView) findViewById(R.id.app)).setText(R.string.app_name);
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; for a
            // version name of 2.1 the label reads Version 2.1.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.ver)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // the label keeps its layout text
        }
    }
}
