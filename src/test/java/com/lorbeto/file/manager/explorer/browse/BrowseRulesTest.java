/*
 * Checks browsing rules, some through the screens and some on single classes. Files are made under
 * external storage first, and TestHost.setUp runs before any activity is built so the media
 * provider sees them. Search runs in FileSearchActivity and is awaited by its text. The listing
 * order is read straight from CoreFileManager while preferences change between calls, each change
 * adding to the ones before. Selection is checked on DisplayFragmentAdapter alone, and rename goes
 * through the long-press menu, the rename dialog and its OK button.
 */
package com.lorbeto.file.manager.explorer.browse;

import static com.lorbeto.file.manager.explorer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.adapters.DisplayFragmentAdapter;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The rules under search and the folder browser: which names a search finds, the listing's order
 * and filter under each setting, rename onto a name that is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class BrowseRulesTest {

    @Test
    public void searchMatchesAnyCaseSkipsHiddenEntriesAndSaysWhenNothingMatches() throws Exception {
        // The search for mAtCh should find MATCH.txt, the folder Match Folder and match3.txt
        // inside it. .match.txt is hidden itself, match2.txt sits in a hidden folder, and
        // other.txt and inside.txt do not contain the term.
        make("Top/MATCH.txt", DAY);
        make("Top/other.txt", DAY);
        make("Top/.match.txt", DAY);
        make(".hid/match2.txt", DAY);
        make("Match Folder/inside.txt", DAY);
        make("Match Folder/match3.txt", DAY);
        TestHost.setUp();
        FileSearchActivity search = Robolectric.buildActivity(FileSearchActivity.class,
                new Intent().putExtra("search", "mAtCh")).setup().get();
        View hits = search.findViewById(R.id.search_recycler);
        waitForText(hits, "match3.txt");

        List<String> names = texts(hits, R.id.title);
        // The set check ignores order, the size check rules out duplicates, and the folder must
        // come before its own file.
        assertEquals(new HashSet<>(Arrays.asList("MATCH.txt", "Match Folder", "match3.txt")), new HashSet<>(names));
        assertEquals(3, names.size());
        assertTrue(names.indexOf("Match Folder") < names.indexOf("match3.txt"));

        FileSearchActivity none = Robolectric.buildActivity(FileSearchActivity.class,
                new Intent().putExtra("search", "holiday")).setup().get();
        // The no-results text is looked for from the root of the empty view's tree.
        waitForText(none.findViewById(R.id.empty).getRootView(), none.getString(R.string.no_results));
    }

    @Test
    public void theListingFollowsEachSetting() throws Exception {
        // The sizes differ on purpose: a.txt holds 18 bytes, B.txt holds 15 ("data of L/B.txt")
        // and c.txt holds 8.
        File dir = make("L/B.txt", DAY).getParentFile();
        Util.writeToFile(new File(dir, "a.txt"), "a much longer text");
        Util.writeToFile(new File(dir, "c.txt"), "mid text");
        make("L/.h.txt", DAY);
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        CoreFileManager manager = new CoreFileManager();

        // The default settings show the hidden .h.txt. The order is not checked here, so the names
        // are sorted first.
        List<String> asListed = names(manager, dir);
        Collections.sort(asListed);
        assertEquals(Arrays.asList(".h.txt", "B.txt", "a.txt", "c.txt"), asListed);
        prefs.setBooleanPrefs("enable_hidden_file", false);
        prefs.setIntPrefs("SORT_ORDER", CoreFileManager.SORT_ORDER_ASCENDING);
        // Sorting is case-sensitive by default, so B.txt comes before a.txt, because 'B' precedes
        // 'a' in character order.
        assertEquals(Arrays.asList("B.txt", "a.txt", "c.txt"), names(manager, dir));
        prefs.setBooleanPrefs("CASE_SENSITIVITY", false);
        // Ignoring case gives a, B, c.
        assertEquals(Arrays.asList("a.txt", "B.txt", "c.txt"), names(manager, dir));
        prefs.setIntPrefs("SORT_ORDER", CoreFileManager.SORT_ORDER_DESCENDING);
        assertEquals(Arrays.asList("c.txt", "B.txt", "a.txt"), names(manager, dir));
        // By size and descending, 18, 15 and 8 bytes give a, B, c; ascending reverses that order.
        prefs.setIntPrefs("SORT_BY", CoreFileManager.SORT_BY_SIZE);
        assertEquals(Arrays.asList("a.txt", "B.txt", "c.txt"), names(manager, dir));
        prefs.setIntPrefs("SORT_ORDER", CoreFileManager.SORT_ORDER_ASCENDING);
        assertEquals(Arrays.asList("c.txt", "B.txt", "a.txt"), names(manager, dir));
    }

    @Test
    public void deletingTheSelectedFilesFromTheListLeavesNothingSelected() throws Exception {
        ArrayList<Object> files = new ArrayList<>(Arrays.asList(make("D/a.txt", DAY), make("D/b.txt", DAY)));
        DisplayFragmentAdapter adapter = new DisplayFragmentAdapter(files, null, Robolectric.buildActivity(Activity.class).get(), 0);
        // Selects the second file, b.txt.
        adapter.select(1);
        adapter.deleteSelectedItemsFromList();
        // After the selected rows are removed, the adapter must report no selection, both by count
        // and by list.
        assertEquals(0, adapter.getSelectedItemsCount());
        assertTrue(adapter.getSelectedItems().isEmpty());
    }

    private static List<String> names(CoreFileManager manager, File dir) {
        List<String> names = new ArrayList<>();
        for (File file : manager.getFilesAndFolders(dir)) names.add(file.getName());
        return names;
    }

    @Test
    public void renameOntoATakenNameFailsAndKeepsBoth() throws Exception {
        File a = make("R/a.txt", DAY);
        File b = make("R/b.txt", DAY);
        TestHost.setUp();
        // The path extra opens the browser on folder R.
        StartFileManagerActivity browser = Robolectric.buildActivity(StartFileManagerActivity.class,
                new Intent().putExtra("path", a.getParent())).setup().get();
        View list = browser.findViewById(R.id.base);

        // The long press opens an item menu as a dialog; the rename dialog then takes its place as
        // the latest dialog.
        row(list, "a.txt").performLongClick();
        menuClick(dialogView(), browser.getString(R.string.rename));
        find(dialogView(), EditText.class).setText("b.txt");
        // Confirming the taken name b.txt must show the rename error toast and leave both files,
        // checked by their content, and both rows.
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(browser.getString(R.string.error_rename), ShadowToast.getTextOfLatestToast());
        assertEquals("data of R/a.txt", Util.readFromFile(a));
        assertEquals("data of R/b.txt", Util.readFromFile(b));
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), new HashSet<>(texts(list, R.id.title)));
    }
}
