/*
 * Shows one browsing fragment for the file category named by the launching intent's "type" extra.
 * onCreate gets the fragment manager, then passes the start intent through onNewIntent, which
 * stores it with setIntent and calls handleIntent. handleIntent maps the extra to
 * AppConfig.FileType, defaulting to IMAGE, and adds an AppsFragment for APK or a FileTypeFragment
 * for any other type, but only while R.id.base is empty. Fragments go in under one tag and are
 * pushed on the back stack. The folder dialog relies on fileBroadCastManager, a public field this
 * class never assigns.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.fragments.FileTypeFragment;
import com.lorbeto.file.manager.explorer.fragments.send.AppsFragment;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;

import java.io.File;

public class FileTypeActivity extends BaseMenuActivity {

	private ActionMode actionMode;

	FragmentManager fm;
	FragmentTransaction fragmentTransaction;

	final String DISPLAY_FRAGMENT_TAG = "displayFragment";
	/**
	 * Keeps its value between intents, so a later intent without a "type" extra reuses the
	 * previous category.
	 */
	AppConfig.FileType type = AppConfig.FileType.IMAGE;

	public void handleIntent(Intent in) {
		if (in.hasExtra("type")) {

			// This reads getIntent() rather than the parameter, which matches only because
			// onNewIntent calls setIntent before handleIntent.
			type = AppConfig.FileType.fromInt(getIntent().getIntExtra(
					"type", AppConfig.FileType.IMAGE.getValue()));

		}
		AppConfig.log("FileTypeActivity onNew Intent path was " + type);
		// A fragment is added only when the container is empty, so a later intent with another
		// type updates the field but leaves the shown fragment unchanged.
		if (fm.findFragmentById(R.id.base) == null) {
			if (type == AppConfig.FileType.APK) {
				Bundle bundle = new Bundle();
				// AppsFragment receives a String under "type", unlike the int value
				// FileTypeFragment gets below.
				bundle.putString("type", "type");
				Fragment fileTypeFragment = new AppsFragment();
				fileTypeFragment.setArguments(bundle);
				addFragment(fileTypeFragment);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("type", type.getValue());
				Fragment fileTypeFragment = new FileTypeFragment();
				fileTypeFragment.setArguments(bundle);
				addFragment(fileTypeFragment);
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppConfig.log("onNewIntent " + intent.getExtras());
		super.onNewIntent(intent);
		// This must come before handleIntent, which reads the category from getIntent().
		setIntent(intent);
		handleIntent(intent);
		AppConfig.log("FileTypeActivity onNew Intent path was " + type);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_type);

		// This must run before onNewIntent because handleIntent and addFragment use fm.
		init();

		onNewIntent(getIntent());

		AppConfig.log("FileTypeActivity onCreate path was " + type);

		setUpMenu();

	}

	@Override
	public void onBackPressed() {
		AppConfig.log("FileType Actiivty backpressed");
		// super pops the fragment's back-stack entry, and finish then closes the activity so the
		// empty container is never shown.
		super.onBackPressed();
		finish();
	}

	/**
	 * Adds the fragment when none carries DISPLAY_FRAGMENT_TAG, otherwise replaces it; either way
	 * the transaction goes on the back stack unnamed, so one back press undoes it.
	 */
	private void addFragment(Fragment fragment) {
		Fragment frag = fm.findFragmentByTag(DISPLAY_FRAGMENT_TAG);
		if (frag == null) {
			AppConfig.log("fm added");
			fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.add(R.id.base, fragment, DISPLAY_FRAGMENT_TAG);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			AppConfig.log("fm replaced");
			fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(R.id.base, fragment,
					DISPLAY_FRAGMENT_TAG);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	public interface ListSelectionListener {
		public void clearSelection();
	}

	private void init() {
		fm = getSupportFragmentManager();

	}

	private void promptForPermissionsDialog(String message,
			DialogInterface.OnClickListener onClickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)

		.setPositiveButton(getString(R.string.ok), onClickListener)
				.setNegativeButton(getString(R.string.string_cancel), null)
				.create().show();

	}

	/**
	 * Does nothing when fileBroadCastManager is null or there is no current directory; otherwise
	 * the list is only refreshed after newFolder reports success.
	 */
	private void createNewFolderInCurrDirectory() {
		if (fileBroadCastManager != null) {
			final CoreFileManager fileManager = fileBroadCastManager
					.getFileManager();

			final File dir = fileManager.getCurrentDirectory();
			if (dir != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this,
						R.style.filemanager_MyAlertDialogStyle);
				final EditText editText = new EditText(FileTypeActivity.this);

				builder.setMessage(getString(R.string.prompt_create_folder))
						.setView(editText)
						.setPositiveButton(getString(R.string.string_create),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (fileManager.newFolder(dir, editText
										.getText().toString())) {
									Toast.makeText(
											FileTypeActivity.this,
											getString(R.string.success_create_folder),
											Toast.LENGTH_SHORT).show();

									// The current directory is read again after creation, and the
									// list is refreshed only if it is still non-null.
									File target = fileManager
											.getCurrentDirectory();

									if (target != null) {

										fileBroadCastManager.populateList(target);
									}

								} else {
									Toast.makeText(
											FileTypeActivity.this,
											getString(R.string.error_create_folder),
											Toast.LENGTH_SHORT).show();
								}

							}
						})
						.setNegativeButton(getString(R.string.string_cancel),
								null).create().show();

			}
		}

	}

	public FileBroadCastManager fileBroadCastManager;

}
