package com.fenrito.filehandler.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;
import com.fenrito.filehandler.preferences.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Runnable so a query change can post this activity to the handler; run() rebuilds both
 * match lists on the main thread.
 */
public class EditorActivity extends BaseActivity implements View.OnClickListener, Runnable {

  @BindView(R.id.rich_edit_text) EditText mEditText;
  @BindView(R.id.text_forward) ImageButton forward;
  @BindView(R.id.text_backward) ImageButton backward;
  private File file = null;
  private boolean modified = false;
  private boolean paused = false;
  private String searchQuery = "";
  private int matchIndex = -1;
  private List<Integer> forwardMatches = new ArrayList<>();
  private List<Integer> backwardMatches = new ArrayList<>();
  private Handler handler = new Handler();
  private int textSize = 14;

  /**
   * Save file to the specified location
   *
   * @param f File location
   */
  private void saveFile(File f) {
    // Truncates and rewrites the whole file with the editor text in the platform default charset.
    // On any failure the error is only printed and modified stays true.
    try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
      OutputStreamWriter w = new OutputStreamWriter(fileOutputStream);
      w.append(mEditText.getText());
      w.close();
      fileOutputStream.close();
      Toast.makeText(getBaseContext(), "Saved", Toast.LENGTH_SHORT).show();
      modified = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Update the font settings of Editor with
   * Selection in Text Settings.
   */
  public void applyTextSettings() {
    // Each preference falls back to its default when unset: black text, white background, size 14,
    // normal style, multi-line.
    mEditText.setTextColor(Prefs.getInstance(getApplicationContext())
        .getInt("edit_text_color", getResources().getColor(android.R.color.black)));
    mEditText.setBackgroundColor(Prefs.getInstance(getApplicationContext())
        .getInt("edit_text_bg_color", getResources().getColor(android.R.color.white)));
    // The size buttons start from the size applied here.
    textSize = Prefs.getInstance(getApplicationContext()).getInt("edit_text_size", 14);
    mEditText.setTextSize(textSize);
    if (Prefs.getInstance(getApplicationContext())
        .getBoolean("edit_text_style", false)) {
      mEditText.setTypeface(null, Typeface.BOLD);
    } else {
      mEditText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    }
    // A true "edit_text_wrap" gives a single line that scrolls horizontally; otherwise the box
    // grows between the line limits below.
    if (Prefs.getInstance(getApplicationContext()).getBoolean("edit_text_wrap", false)) {
      mEditText.setMaxLines(1);
      mEditText.setLines(1);
      mEditText.setMinLines(1);
      mEditText.setHorizontallyScrolling(true);
    } else {
      mEditText.setMaxLines(30);
      mEditText.setLines(12);
      mEditText.setMinLines(20);
      mEditText.setHorizontallyScrolling(false);
    }
  }

  /**
   * Find all indexes of the forward matching
   * substrings from the text in Editor.
   */
  public void findForwardMatches() {
    forwardMatches.clear();
    String text = mEditText.getText()
        .toString();
    int index = -1;
    // Starting at -1 makes the first search begin at 0, and stepping one past each hit keeps
    // overlapping matches. For example, "aa" in "aaa" gives [0, 1]. Only called with a non-empty
    // query, which run() checks.
    while ((index = text.indexOf(searchQuery, index + 1)) != -1) {
      forwardMatches.add(index);
    }
  }

  /**
   * Find all indexes of the backward matching
   * substring from the text in Editor.
   */
  public void findBackwardMatches() {
    backwardMatches.clear();
    String text = mEditText.getText()
        .toString();
    // Starting at length makes the first search begin at the last character, so the list is in
    // descending order. For example, "aa" in "aaa" gives [1, 0].
    int index = text.length();
    while ((index = text.lastIndexOf(searchQuery, index - 1)) != -1) {
      backwardMatches.add(index);
    }
  }

  /**
   * Ask user for Saving changes before leaving the editor.
   */
  @Override
  public void onBackPressed() {
    // Both dialog buttons call back in here once modified is false or the save has succeeded, so
    // the second pass reaches super.onBackPressed().
    if (this.modified) {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                /* save and exit activity */
              if (file != null) {
                saveFile(file);
                // A failed save leaves modified true, so this call shows the dialog again instead
                // of exiting.
                onBackPressed();
              }
              break;
            case DialogInterface.BUTTON_NEGATIVE:
                /* Don't save file, just exit the Activity
                 * */
              modified = false;
              onBackPressed();
              break;
          }
        }
      };
      showConfirmDialog(listener, getString(R.string.save_change), getString(R.string.save_changes),
          getString(R.string.yes), getString(R.string.no));
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Handle clicks on the editor buttons.
   *
   * @param v clicked view
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.text_size_up:
        mEditText.requestFocus();
        // Steps of 2, so the size stops at 50 going up and at 10 going down.
        if (textSize <= 48) {
          textSize += 2;
          mEditText.setTextSize(textSize);
        }
        break;

      case R.id.text_size_down:
        mEditText.requestFocus();
        if (textSize >= 12) {
          textSize -= 2;
          mEditText.setTextSize(textSize);
        }
        break;

      case R.id.text_forward:
        mEditText.requestFocus();
        if (!TextUtils.isEmpty(searchQuery) && !forwardMatches.isEmpty()) {
          // Both buttons share matchIndex, the position in forwardMatches; -1 is before the first
          // match. Forward wraps to 0 once it passes the end of the list.
          matchIndex++;
          if (matchIndex >= 0 && matchIndex < forwardMatches.size()) {
            mEditText.setSelection(forwardMatches.get(matchIndex));
          } else {
            matchIndex = 0;
            mEditText.setSelection(forwardMatches.get(matchIndex));
          }
        }
        break;

      case R.id.text_backward:
        mEditText.requestFocus();
        if (!TextUtils.isEmpty(searchQuery) && !backwardMatches.isEmpty()) {
          // backwardMatches is forwardMatches reversed, so position matchIndex sits at
          // size - 1 - matchIndex in it. Backward wraps to the last match before the first.
          matchIndex--;
          if (matchIndex < 0 || matchIndex >= backwardMatches.size()) {
            matchIndex = backwardMatches.size() - 1;
          }
          mEditText.setSelection(backwardMatches.get(backwardMatches.size() - 1 - matchIndex));
        }
        break;

      case R.id.text_save:
        if (file != null) {
          saveFile(file);
        }
        break;
    }
  }

  /**
   * Initialize the Activity
   *
   * @param savedInstanceState Bundle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_editor);
    ButterKnife.bind(this);
    // Without a data Uri, or a file behind it, there is nothing to edit, so the activity says so
    // and closes.
    file = getIntent().getData() == null ? null : FileUtil.getFile(this, getIntent().getData());
    if (file != null) {
      setupToolbar(true, file.getName());
      try {
        mEditText.setText(readFile(file));
        applyTextSettings();
        // The watcher is added after setText, so loading the file does not mark it modified.
        mEditText.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            modified = true;
          }

          @Override
          public void afterTextChanged(Editable s) {
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
        // Nothing was read, so Save must not write the empty editor over the file.
        file = null;
      }
    } else {
      Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Inflate the menu and attach the search listener.
   *
   * @param menu Menu to inflate into.
   * @return result of the superclass call.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_editor, menu);
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    SearchView searchView =
        (SearchView) menu.findItem(R.id.action_search)
            .getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Editing is disabled while a query is non-empty, so the text cannot change under the
        // match lists built from it.
        searchQuery = newText;
        // A new query starts before its first match.
        matchIndex = -1;
        highlightText(newText, mEditText);
        // Match lists are rebuilt after this callback returns, from the query stored above.
        handler.post(EditorActivity.this);
        if (!TextUtils.isEmpty(newText)) {
          if (!isVisible(forward)) {
            forward.setVisibility(View.VISIBLE);
            backward.setVisibility(View.VISIBLE);
          }
          if (mEditText.isEnabled()) {
            mEditText.setEnabled(false);
          }
        } else {
          if (isVisible(forward)) {
            forward.setVisibility(View.GONE);
            backward.setVisibility(View.GONE);
          }
          if (!mEditText.isEnabled()) {
            mEditText.setEnabled(true);
          }
        }
        return true;
      }
    });
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Drops a pending run() so it does not touch the views after destroy.
    handler.removeCallbacks(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    } else if (id == R.id.action_settings) {
      startActivity(new Intent(this, TextSettingsActivity.class));
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Settings are reapplied only after a pause, for example on return from TextSettingsActivity.
    if (paused) {
      applyTextSettings();
      paused = false;
    }
  }

  @Override
  public void run() {
    // An empty query leaves the old lists in place; the navigation buttons check searchQuery
    // before using them.
    if (!TextUtils.isEmpty(searchQuery)) {
      findForwardMatches();
      findBackwardMatches();
    }
    // Drops any further queued posts, since this run already used the latest query.
    handler.removeCallbacks(this);
  }
}
