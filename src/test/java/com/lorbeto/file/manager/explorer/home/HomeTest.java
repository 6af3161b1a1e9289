/*
 * Drives the home dashboard end to end in Robolectric, as the launcher starts it: category count
 * tiles, recent-file groups and their cache, opening files and folders, selecting files to copy or
 * share, and search. Files are made with an age through make, the home is started with launch, and
 * screens it opens are taken over with follow and checked with waitForText. Some tests swap parts
 * of the environment: a counting MediaStore provider, RxJava's IO scheduler through RxJavaHooks,
 * and Robolectric's activity resolution check. tearDown resets the Rx hooks so a replaced
 * scheduler never reaches the next test.
 */
package com.lorbeto.file.manager.explorer.home;

import static com.lorbeto.file.manager.explorer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenrito.filehandler.activities.CropperActivity;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.MediaStoreProvider;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.ocpsoft.pretty.time.PrettyTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The home dashboard's jobs, from the launcher: category counts, recent files, opening a file,
 * selecting files and acting on them, search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
public class HomeTest {

    @After
    public void tearDown() {
        // Undoes setOnIOScheduler from the cache test, whichever way that test ended.
        RxJavaHooks.reset();
    }

    static String label(long bucket) {
        // Formats the moment that lies the bucket's length before now with PrettyTime in the
        // default locale, giving the phrase a group of that bucket shows, for example label(15 *
        // MINUTE) for the quarter-hour bucket.
        return new PrettyTime(Locale.getDefault()).format(new Date(System.currentTimeMillis() - bucket));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void countTilesShowEachCategoryAndOpenIt() throws Exception {
        for (String name : new String[]{"DCIM/a.jpg", "DCIM/b.png", "Music/c.mp3", "Movies/d.mp4", "e.apk",
                "Documents/f.pdf", "g.zip", "Download/h.bin"}) {
            // All files are a minute old, so they count as recent. Download/h.bin is meant to
            // count only under Downloads.
            make(name, MINUTE);
        }
        AppCompatActivity home = launch();
        View list = home.findViewById(R.id.recycler);
        waitForText(list, "Downloads");
        // Tile texts come in count, name pairs. The jpg and png make Images 2, and each other
        // category holds one file.
        List<String> tiles = texts(list.findViewById(R.id.counts_list));
        assertEquals(Arrays.asList("2", "Images", "1", "Audio", "1", "Videos", "1", "Apps", "1", "Documents",
                "1", "Archives", "1", "Downloads"), tiles);

        // up climbs from the tile's label to its tile_card, the view that handles the click.
        up(byText(list, "Images"), R.id.tile_card).performClick();
        Intent images = shadowOf(home).getNextStartedActivity();
        assertEquals(FileTypeActivity.class.getName(), images.getComponent().getClassName());
        // Images opens FileTypeActivity with the category's value in the "type" extra. Downloads
        // instead opens a file browser that lists h.bin.
        assertEquals(AppConfig.FileType.IMAGE.getValue(), images.getIntExtra("type", -1));

        up(byText(list, "Downloads"), R.id.tile_card).performClick();
        StartFileManagerActivity downloads = follow(home, StartFileManagerActivity.class);
        waitForText(downloads.findViewById(R.id.base), "h.bin");
    }

    @Test
    public void recentFilesAreGroupedCachedAndReloadedOnPull() throws Exception {
        File a = make("DCIM/a.jpg", MINUTE);
        make("Music/b.mp3", 3 * HOUR);
        make("DCIM/old.jpg", 20 * DAY);
        AppCompatActivity home = launch();
        View list = home.findViewById(R.id.recycler);
        waitForText(list, "b.mp3");
        assertEquals(Arrays.asList("DCIM", "Music"), texts(list, R.id.folder));
        assertEquals(Arrays.asList(label(15 * MINUTE), label(4 * HOUR)), texts(list, R.id.duration));
        // The 20-day-old file falls outside every recent bucket and gets no row.
        assertNull(byText(list, "old.jpg"));

        File c = make("Movies/c.mp4", MINUTE);
        // c.mp4 is made after the first load, so it can only appear through the pull-to-refresh
        // reload.
        pull(home.findViewById(R.id.swipeRefreshLayout));
        waitForText(list, "c.mp4");
        // One change in MediaStore runs the query once, however often the list was reloaded.
        Robolectric.setupContentProvider(CountingStore.class, "media");
        home.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        // After the first counted query, the sleep and the idle main looper give any further
        // queries time to run. The count must still be exactly 1.
        waitFor(() -> CountingStore.recent.get() > 0);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, CountingStore.recent.get());
        // The reloaded groups were also written to the cache file.
        assertTrue(Util.readFromFile(FileApp.FILE_DATA_FILE).contains(c.getName()));

        // The next start shows the cached groups at once, then the query's.
        assertTrue(a.delete());
        // The TestScheduler holds all IO work until triggerActions. Until then the new home can
        // only show the cache, which still lists the deleted a.jpg.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        AppCompatActivity next = Robolectric.buildActivity(StartFileManagerActivity.class).setup().get();
        View nextList = next.findViewById(R.id.recycler);
        waitForText(nextList, "a.jpg");
        // Running the held query replaces the cached groups: a.jpg disappears and c.mp4 stays.
        io.triggerActions();
        waitFor(() -> byText(nextList, "a.jpg") == null && byText(nextList, "c.mp4") != null);
    }

    /** The MediaStore stand-in, counting the queries for recent files. */
    public static class CountingStore extends MediaStoreProvider {
        /**
         * Static so the test can read the count without a reference to the provider instance the
         * resolver created.
         */
        static final AtomicInteger recent = new AtomicInteger();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only queries whose selection mentions DATE_ADDED count as recent-file queries. All
            // others pass through uncounted.
            if (selection != null && selection.contains(MediaStore.Files.FileColumns.DATE_ADDED)) recent.incrementAndGet();
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void tappingARecentFileOpensItAndItsFolderHeaderTheFolder() throws Exception {
        File a = make("DCIM/a.jpg", MINUTE);
        make("Movies/c.mp4", MINUTE);
        AppCompatActivity home = launch();
        View list = home.findViewById(R.id.recycler);
        waitForText(list, "c.mp4");

        row(list, "a.jpg").performClick();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening a recent file sends ACTION_VIEW with the file's Uri and its MIME type from the
        // extension. The image resolves to CropperActivity.
        assertEquals(Uri.fromFile(a), view.getData());
        assertEquals("image/jpeg", view.getType());
        assertEquals(CropperActivity.class.getName(), home.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // With activity checks on, Robolectric fails startActivity when nothing resolves. No
        // handler exists for the video, so the home has to catch that and show the
        // activity_not_found toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(list, "c.mp4").performClick();
        assertEquals(home.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());

        // The header of the Movies group opens that folder in a file browser that lists c.mp4.
        up(byText(list, "Movies"), R.id.header).performClick();
        waitForText(follow(home, StartFileManagerActivity.class).findViewById(R.id.base), "c.mp4");
    }

    @Test
    public void selectedFilesAreCopiedAndTheHomeShowsIt() throws Exception {
        File a = make("DCIM/a.jpg", MINUTE);
        // The copy target is a folder at the storage root, next to DCIM.
        new File(Environment.getExternalStorageDirectory(), "Backup").mkdir();
        AppCompatActivity home = launch();
        View decor = home.getWindow().getDecorView();
        View list = home.findViewById(R.id.recycler);
        waitForText(list, "a.jpg");

        row(list, "a.jpg").findViewById(R.id.check).performClick();
        // Checking one row shows the count "1", two spaces and the selected-items text, and brings
        // up the action menu.
        waitForText(decor, "1  " + home.getString(R.string.info_items_selected));
        assertTrue(home.findViewById(R.id.menu).isShown());
        home.findViewById(R.id.copy).performClick();
        choose(home, "Backup");

        assertTrue(a.exists());
        assertTrue(new File(a.getParentFile().getParentFile(), "Backup/a.jpg").exists());
        waitForText(list, "Backup");
        // Each count directly precedes its label in the tile texts, so "2" just before "Images"
        // means the copy raised the Images count.
        waitFor(() -> texts(list).indexOf("2") == texts(list).indexOf("Images") - 1);
        // After the operation the selection is cleared: the menu hides and the selected-count text
        // is gone.
        assertFalse(home.findViewById(R.id.menu).isShown());
        assertNull(byText(decor, "1  " + home.getString(R.string.info_items_selected)));
    }

    @Test
    public void selectedFilesAreSharedThroughAppsFastShareOrWebShare() throws Exception {
        File a = make("DCIM/a.jpg", MINUTE);
        File b = make("DCIM/b.png", MINUTE);
        AppCompatActivity home = launch();
        View list = home.findViewById(R.id.recycler);
        waitForText(list, "b.png");
        row(list, "a.jpg").findViewById(R.id.check).performClick();
        row(list, "b.png").findViewById(R.id.check).performClick();

        View send = home.findViewById(R.id.send);
        send.performClick();
        popupClick(home.getString(R.string.share_via));
        Intent apps = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, apps.getAction());
        assertEquals("image/*", apps.getType());
        assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)), apps.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        send.performClick();
        popupClick(home.getString(R.string.send_receive));
        Intent fast = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareChatConnectActivity.class.getName(), fast.getComponent().getClassName());
        // Fast share opens ShareChatConnectActivity as a sender, with SendItems whose paths follow
        // the selection order.
        assertTrue(fast.getBooleanExtra("START_FILE_SENDER", false));
        List<String> paths = new ArrayList<>();
        for (Object item : (ArrayList<?>) fast.getSerializableExtra("START_FILE_SENDER_FILES")) {
            paths.add(((SendItem) item).getPath());
        }
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), paths);

        send.performClick();
        popupClick(home.getString(R.string.web_share));
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), web.getComponent().getClassName());
        // Web share opens InviteActivity with the same two items.
        assertEquals(2, ((ArrayList<?>) web.getSerializableExtra("START_FILE_SENDER_FILES")).size());
    }

    @Test
    public void searchFromTheHomeStartsTheSearchWithTheQuery() throws Exception {
        make("Docs/Report.txt", DAY);
        AppCompatActivity home = launch();
        // The search menu item opens a dialog whose edit field takes the query, and Enter submits
        // it.
        shadowOf(home).clickMenuItem(R.id.searchView);
        EditText edit = (EditText) dialogView().findViewById(R.id.edt_tool_search);
        edit.setText("report");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        FileSearchActivity search = follow(home, FileSearchActivity.class);
        assertEquals("report", search.getIntent().getStringExtra("search"));
        // The lower-case query finds "Report.txt", so matching ignores case.
        waitForText(search.findViewById(R.id.search_recycler), "Report.txt");
    }
}
