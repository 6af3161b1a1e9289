/*
 * Shared base for the screens: a subclass calls setupToolbar after setContentView, then uses the
 * helpers for a two-button dialog, whole-file reading, search marking and opening a file in
 * another app. The helpers keep no state of their own beyond the activity, so they can be called
 * in any order. Because onOptionsItemSelected handles the Up arrow here, subclasses need not
 * handle it.
 */
package com.fenrito.filehandler.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Base of the file handler's screens: toolbar, confirm dialog, file reading and search highlighting.
 * The toolbar's Up arrow goes back.
 */
public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "FileHandler";

    /**
     * Installs the layout's toolbar as the action bar only when none is set yet, so a second call
     * just changes the Up arrow and title. With no toolbar in the layout, an action bar from the
     * theme still gets them.
     */
    protected void setupToolbar(boolean showUp, String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public void showConfirmDialog(DialogInterface.OnClickListener listener, String title, String message,
                                  String positive, String negative) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    /**
     * Reads the whole file into memory in 4096-char blocks, using FileReader's default charset. An
     * empty file gives "", and any IOException propagates after the reader has been closed in
     * finally.
     */
    public String readFile(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new FileReader(file);
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                text.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    /**
     * Marks every occurrence of query in the text with a background span, after removing the marks
     * of the previous query.
     */
    public void highlightText(String query, EditText editText) {
        Spannable text = editText.getText();
        for (BackgroundColorSpan span : text.getSpans(0, text.length(), BackgroundColorSpan.class)) {
            text.removeSpan(span);
        }
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // Searching the plain string keeps indexOf free of span objects; the match is
        // case-sensitive.
        String plain = text.toString();
        int index = plain.indexOf(query);
        while (index != -1) {
            text.setSpan(new BackgroundColorSpan(Color.YELLOW), index, index + query.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Restarting at index + 1 rather than after the match marks overlapping hits too: "aa"
            // in "aaa" gets spans 0–2 and 1–3.
            index = plain.indexOf(query, index + 1);
        }
    }

    public boolean isVisible(View view) {
        // INVISIBLE and GONE both count as not visible.
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the file in the handler for its type.
     */
    public void importFile(File file) {
        // The extension loses its dot and is lower-cased because MimeTypeMap looks up bare
        // lower-case extensions, so "Song.MP3" is looked up as "mp3". An unknown extension gives a
        // null type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FileUtil.getExtension(file.getName()).replace(".", "").toLowerCase());
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the Up arrow reports.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
