/*
 * Drives the app through Robolectric from the launcher, as a user would. Each test creates files
 * on the test storage, opens a screen by menu, drawer or direct intent, and taps rows, check
 * boxes, dialogs and toolbar buttons. It then checks the intents the activity queued, the files on
 * disk and the texts on screen. Intents are read with getNextStartedActivity, which returns
 * started intents one at a time in start order. Each assertion on an intent must therefore follow
 * the tap that caused it and come before the next such tap.
 */
package com.lorbeto.file.manager.explorer.browse;

import static com.lorbeto.file.manager.explorer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.AboutActivity;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.lorbeto.file.manager.explorer.activities.SettingsActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Search, the folder browser, Settings and About, each reached from the launcher as a user
 * reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class BrowseTest {

    /**
     * Both the file "Annual Report.txt" and the folder "Reports" contain the typed "REPORT" only
     * when letter case is ignored, so getting both as hits shows that the search ignores case. The
     * folder hit is also opened, to check that a folder result leads to a browser of that folder
     * rather than to a view intent.
     */
    @Test
    public void searchFromTheSharePageListsHitsAndOpensThem() throws Exception {
        // Kept so the view intent's data can be compared with this exact file's Uri.
        File report = make("Docs/Annual Report.txt", DAY);
        make("Reports/inside.bin", DAY);
        AppCompatActivity home = launch();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(home).clickMenuItem(R.id.searchView);
        EditText edit = (EditText) dialogView().findViewById(R.id.edt_tool_search);
        edit.setText("REPORT");
        // The query is submitted by an Enter key-down sent to the field, as a soft keyboard's
        // action would send it; no button is tapped.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        FileSearchActivity search = follow(home, FileSearchActivity.class);
        View hits = search.findViewById(R.id.search_recycler);
        // Each name is awaited in turn; the order of these two waits says nothing about the order
        // of the rows.
        waitForText(hits, "Reports");
        waitForText(hits, "Annual Report.txt");

        row(hits, "Annual Report.txt").performClick();
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(report), view.getData());
        // text/plain matches the .txt extension of the tapped file.
        assertEquals("text/plain", view.getType());
        row(hits, "Reports").performClick();
        // Tapping the folder hit opens the browser on that folder, shown by inside.bin, which only
        // Reports holds.
        waitForText(follow(search, StartFileManagerActivity.class).findViewById(R.id.base), "inside.bin");

        // The ImageButton found in the toolbar is tapped as the way home: it must start the
        // browser screen and also finish the search screen, which isFinishing confirms.
        find(search.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertEquals(StartFileManagerActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    /**
     * Takes one browser instance in the Download folder through navigation, opening, multi-select
     * sharing, deletion and renaming. The selection is emptied between steps so each step starts
     * from a known state.
     */
    @Test
    public void downloadsFromTheDrawerBrowseOpenSelectDeleteAndRename() throws Exception {
        make("Download/Sub/inner.txt", DAY);
        File y = make("Download/y.txt", DAY);
        File readme = make("Download/README", DAY);
        File license = make("Download/LICENSE", DAY);
        // The drawer's Downloads item opens the browser on the Download folder, where all four
        // entries were made.
        StartFileManagerActivity browser = fromDrawer(R.id.downloads, StartFileManagerActivity.class).get();
        View list = browser.findViewById(R.id.base);
        waitForText(list, "y.txt");

        row(list, "Sub").performClick();
        waitForText(list, "inner.txt");
        // Only the end of the path label is compared, which leaves the storage root out of the
        // check.
        assertTrue(((TextView) list.findViewById(R.id.current_path)).getText().toString().endsWith("Download/Sub"));
        // Back inside a subfolder returns to the parent listing instead of closing the screen; the
        // final back press, at the Download folder, is the one that finishes it.
        browser.onBackPressed();
        waitForText(list, "y.txt");

        row(list, "y.txt").performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Uri.fromFile(y), view.getData());
        assertEquals("text/plain", view.getType());

        // Ticking check boxes selects files without opening them, whereas tapping a row, as with
        // y.txt above, opens the file.
        row(list, "README").findViewById(R.id.check).performClick();
        row(list, "LICENSE").findViewById(R.id.check).performClick();
        browser.findViewById(R.id.send).performClick();
        popupClick(browser.getString(R.string.share_via));
        Intent apps = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, apps.getAction());
        assertEquals("*/*", apps.getType());
        // Streams are compared as sets, so the test holds whatever order the two selected files
        // are put in.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(readme), Uri.fromFile(license))),
                new HashSet<>(apps.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        // Unticking both clears the selection, so the delete below acts on y.txt alone and README
        // and LICENSE survive.
        row(list, "README").findViewById(R.id.check).performClick();
        row(list, "LICENSE").findViewById(R.id.check).performClick();

        row(list, "y.txt").findViewById(R.id.check).performClick();
        // Selecting a file shows the action menu that holds the delete button.
        assertTrue(browser.findViewById(R.id.menu).isShown());
        browser.findViewById(R.id.delete).performClick();
        // Deletion happens only after the confirmation dialog's positive button; the file must
        // then be gone from disk and its row gone from the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(y.exists());
        assertNull(byText(list, "y.txt"));

        // A long press opens a menu dialog; its rename entry leads to a second dialog holding the
        // name field.
        row(list, "Sub").performLongClick();
        menuClick(dialogView(), browser.getString(R.string.rename));
        find(dialogView(), EditText.class).setText("Renamed");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(browser.getString(R.string.success_rename), ShadowToast.getTextOfLatestToast());
        waitForText(list, "Renamed");
        // The rename carries the folder's contents along: inner.txt now sits under
        // Download/Renamed, since y's parent is the Download folder.
        assertTrue(new File(y.getParentFile(), "Renamed/inner.txt").exists());

        // Back at the folder the browser was opened on finishes the activity instead of navigating
        // further up.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    /**
     * Changes four settings through their own widgets and checks both the saved preference values
     * and the labels shown. It then opens a new browser on the same folder to see the listing
     * follow those settings, and ends with the mail and about entries.
     */
    @Test
    public void settingsFromTheDrawerAreSavedAndTheListingFollowsThem() throws Exception {
        make("Files/small.txt", DAY);
        File big = make("Files/big.txt", DAY);
        // Gives big.txt a 34-character body, so that it is the larger file when sorting by size.
        Util.writeToFile(big, "a much longer text than the others");
        // A dot-named file, expected to drop out of the listing once hidden files are turned off
        // below.
        make("Files/.hidden.txt", DAY);
        SettingsActivity settings = fromDrawer(R.id.settings, SettingsActivity.class).get();
        View screen = settings.findViewById(R.id.toolbar).getRootView();
        // Before any change, the first text of the sort-by row must read Name and the first text
        // of the order row must read None.
        assertEquals(Arrays.asList(settings.getString(R.string.name), settings.getString(R.string.none)),
                Arrays.asList(texts(settings.findViewById(R.id.by)).get(0), texts(settings.findViewById(R.id.order)).get(0)));

        // Each click flips a stored flag. The asserts below read the flags with a default of true,
        // so getting false proves that false was written.
        settings.findViewById(R.id.check_hidden).performClick();
        settings.findViewById(R.id.check_case_sensitive).performClick();
        settings.findViewById(R.id.sort_by).performClick();
        // Index 1 in the sort-by dialog picks Size and index 2 in the order dialog picks
        // Descending, as the labels checked next confirm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settings.findViewById(R.id.sort_order).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(byText(screen, settings.getString(R.string.size)) != null);
        assertTrue(byText(screen, settings.getString(R.string.descending)) != null);
        assertFalse(PrefsHelper.getInstance(settings).getBooleanPrefs("enable_hidden_file", true));
        assertFalse(PrefsHelper.getInstance(settings).getBooleanPrefs("CASE_SENSITIVITY", true));

        // A fresh browser built with the folder as its path extra shows the settings applied: by
        // size and descending, so big.txt precedes small.txt, and .hidden.txt is absent.
        StartFileManagerActivity browser = Robolectric.buildActivity(StartFileManagerActivity.class,
                new Intent().putExtra("path", big.getParent())).setup().get();
        assertEquals(Arrays.asList("big.txt", "small.txt"), texts(browser.findViewById(R.id.recycler), R.id.title));

        settings.findViewById(R.id.launch_mail).performClick();
        // The mail entry starts a chooser that wraps an intent of type message/rfc822, the
        // standard type for mail.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        settings.findViewById(R.id.cv_about_us).performClick();
        // The about card must lead to AboutActivity.
        follow(settings, AboutActivity.class);
    }

    @Test
    public void aboutFromTheDrawerShowsNameAndVersion() throws Exception {
        AboutActivity about = fromDrawer(R.id.info, AboutActivity.class).get();
        // The texts gathered from the screen's root must be exactly these three, in this order:
        // the toolbar title, the app name and the version line.
        assertEquals(Arrays.asList(about.getString(R.string.about), about.getString(R.string.app_name), "Version 1.0"),
                texts(about.findViewById(R.id.toolbar).getRootView()));
    }
}
