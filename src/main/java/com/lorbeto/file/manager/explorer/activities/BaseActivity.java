/*
 * Gives every subclass screen one behaviour: tapping the toolbar's home (Up) item acts like the
 * back key, and every other menu item goes to the default handling.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: the toolbar's Up arrow goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the tap as handled, so the default handling does not see it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
