package com.fenrito.filehandler.activities;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenrito.filehandler.R;
import com.fenrito.filehandler.adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser2Activity extends BaseActivity {

  @BindView(R.id.docs_recycler_view) GridView mGridView;
  private File currentDir = null;

  /**
   * Lists all files and sub-directories in a specified
   * parent directory.
   *
   * @param dir File directory
   */
  public void listDirectory(File dir) {
    // Remembered so back navigation can climb to the parent.
    currentDir = dir;
    setupToolbar(true, dir.getName());
    // If listFiles() returns null, the loop below throws, the catch absorbs it and says the folder
    // cannot be read, and an empty grid is shown.
    File[] fileList = dir.listFiles();

    setTitle("Current Dir: " + dir.getName());

    List<File> directories = new ArrayList<File>();
    List<File> files = new ArrayList<File>();

    try {
      for (File f : fileList) {
        if (f.isDirectory()) {
          directories.add(f);
        } else {
          files.add(f);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
    }

    // Directories come first, each group in File's natural path order.
    Collections.sort(directories);
    Collections.sort(files);

    directories.addAll(files);

    mGridView.setAdapter(new FileAdapter(this, directories, 106));
  }

  /**
   * Listen to back press event for
   * navigating through the file system.
   */
  @Override
  public void onBackPressed() {
    // Back climbs one level at a time until the external storage root, then closes with
    // RESULT_CANCELED.
    if (currentDir != null && !currentDir
        .equals(Environment.getExternalStorageDirectory())) {
      listDirectory(currentDir.getParentFile());
    } else {
      setResult(RESULT_CANCELED);
      super.onBackPressed();
    }
  }

  /**
   * Initialize all the View states.
   *
   * @param savedInstanceState Bundle
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_chooser);
    ButterKnife.bind(this);
    listDirectory(Environment.getExternalStorageDirectory());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
}
