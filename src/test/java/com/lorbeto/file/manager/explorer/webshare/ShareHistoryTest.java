/*
 * Robolectric tests that write chat and transfer rows straight into the app's SQLite table and
 * then check what the history list and the share page show. Each test builds
 * StartFileManagerActivity first. Later screens start from an intent the home produces, or from a
 * fragment the home hosts. Because store writes through its own DbOpenHelper, the UI sees new rows
 * only when it queries again. So both tests pause the screen, insert, fire Sharing.trigger and
 * check that the old data is still shown, then resume and wait for the new rows.
 */
package com.lorbeto.file.manager.explorer.webshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.andexert.library.RippleView;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.ShareHistoryActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.adapters.ShareSendReceiveAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.fragments.StartShareFragment;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.ShareType;
import com.lorbeto.file.manager.explorer.sharing.Sharing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stored chat and transfer rows: the history screen lists them, and the share page (the
 * home's second page) counts the sent files by kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHistoryTest {

    /**
     * Each store call takes this value and then bumps it, so rows get 1000, 1001, 1002 in the
     * order they are inserted. JUnit makes a new instance for every test, so each test starts
     * again at 1000.
     */
    long timestamp = 1000;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * The history list shows the rows stored before it opens, and picks up a row added while it
     * was paused only after it resumes.
     */
    @Test
    public void drawerHistoryListsStoredRowsAndFollowsNewOnes() throws Exception {
        // Both rows exist before any activity is built: a sent image file (received is false) and
        // a received text message (fileType is null, as for every message).
        store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false, "beach.png");
        store(AppConfig.ShareChatItemType.MESSAGE, null, true, "hello there");
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup()) {
            // History is started from the intent that the home's history drawer item gives, so
            // this also checks that the drawer item leads to ShareHistoryActivity.
            try (ActivityController<ShareHistoryActivity> history = Robolectric.buildActivity(ShareHistoryActivity.class,
                    Ui.drawer(home.get(), R.id.history)).setup()) {
                RecyclerView list = (RecyclerView) history.get().findViewById(R.id.recycler);
                // Waits until the adapter count and the laid-out child count are both 2, so the
                // texts read come from bound rows and not from a frame that has not been filled
                // yet.
                List<String> texts = textsOnceShown(history.get(), list, 2);
                // Passing the texts as the message prints every bound text if either name is
                // missing.
                assertTrue(texts.toString(), texts.contains("beach.png") && texts.contains("hello there"));

                // The screen is paused before the third row goes in, so the check below is made
                // against a paused list.
                history.pause();
                store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.DOC, true, "notes.txt");
                Sharing.trigger(history.get());
                // While the list is paused, the trigger must not reload it: the count is still the
                // 2 rows from before.
                assertEquals(2, list.getAdapter().getItemCount());
                history.resume();
                // After resume, the wait needs 3 adapter items and 3 laid-out children before it
                // reads the texts.
                assertTrue(textsOnceShown(history.get(), list, 3).contains("notes.txt"));
            }
        }
    }

    /**
     * The share page counts only sent files, by kind; its cards open the invite, web share,
     * history and inbox screens.
     */
    @Test
    public void sharePageCountsFollowTheTableAndCardsOpenTheirScreens() throws Exception {
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup()) {
            // The home is recreated before use, so the page checked is the one built after
            // recreation. Then the pager moves to index 1, the second page.
            home.recreate();
            ((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(1);
            Fragment page = null;
            // If several StartShareFragment instances are present, the last one in the list wins.
            // If there are none, page stays null and the next line throws.
            for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof StartShareFragment) page = fragment;
            }
            final RecyclerView cards = (RecyclerView) page.getView().findViewById(R.id.recyclerView);
            // With an empty table the page shows 4 cards.
            assertEquals(4, cards.getAdapter().getItemCount());

            // Six rows go in while the home is paused: 2 sent images, 1 sent video, 1 sent APK, 1
            // received image and 1 message. Only sent files are expected in the counts: image 2,
            // video 1, apk 1, music 0. received.png and "hi" count for nothing there.
            home.pause();
            store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false, "a.png");
            store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false, "b.png");
            store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.VIDEO, false, "c.mp4");
            store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.APK, false, "d.apk");
            store(AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, true, "received.png");
            store(AppConfig.ShareChatItemType.MESSAGE, null, false, "hi");
            final Activity activity = home.get();
            // The trigger is fired at the page itself. The layout just after it must still read
            // image count 0, so the counts are expected to refresh only after the home resumes.
            Sharing.trigger(page);
            Ui.layout(activity.getWindow().getDecorView(), 1280);
            assertEquals("0", Ui.text(cards, R.id.image_count));
            home.resume();
            // Each poll lays the window out again before it reads, so the text compared is the one
            // bound last; it stops once images read 2.
            Ui.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Ui.layout(activity.getWindow().getDecorView(), 1280);
                    return "2".equals(Ui.text(cards, R.id.image_count));
                }
            });
            assertEquals("1", Ui.text(cards, R.id.video_count));
            assertEquals("1", Ui.text(cards, R.id.apk_count));
            assertEquals("0", Ui.text(cards, R.id.music_count));

            // getNextStartedActivity hands back the started intents in order, one per call, so
            // each check reads the intent started by the tap just before it.
            Ui.tap((RippleView) cards.findViewById(R.id.ripple_invite));
            Intent invite = shadowOf(activity).getNextStartedActivity();
            assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
            // The invite card must not carry START_FILE_SENDER. The web share card must carry
            // START_FILE_SENDER_FILES as an empty list, as checked next.
            assertFalse(invite.hasExtra("START_FILE_SENDER"));
            Ui.tap((RippleView) cards.findViewById(R.id.ripple_web_share));
            Intent webShare = shadowOf(activity).getNextStartedActivity();
            assertEquals(InviteActivity.class.getName(), webShare.getComponent().getClassName());
            assertTrue(webShare.getParcelableArrayListExtra("START_FILE_SENDER_FILES").isEmpty());
            cards.findViewById(R.id.share).performClick();
            assertEquals(ShareHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Inbox counts the received files: received.png is the only row with is_other true,
            // hence 1.
            assertEquals("1", Ui.text(cards, R.id.inbox_count));
            cards.findViewById(R.id.inbox).performClick();
            // The inbox card opens a screen whose "path" extra is the app's current directory.
            assertEquals(FileApp.getCurrentDirectory(activity), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));

            // Builds a ShareSendReceiveAdapter by hand, with an invite item at position 0 and an
            // ads manager at position 1. It binds both positions, and there is no assertion, so
            // the test only needs binding either kind of item not to throw.
            ShareType inviteSendReceive = new ShareType();
            inviteSendReceive.type = AppConfig.ShareType.INVITE_SEND_RECEIVE;
            ShareSendReceiveAdapter more = new ShareSendReceiveAdapter(new ArrayList<Object>(Arrays.asList(inviteSendReceive, new NativeAdsManager(activity, "id", 4))), activity);
            Sharing.bind(more, activity, 0);
            Sharing.bind(more, activity, 1);
        }
    }

    /**
     * Fills a complete ShareChatItem with a fixed user, a size of 2048 and a progress of 100, and
     * inserts item.build() as a row. A fresh helper is opened and closed for each row, so no
     * database handle stays open between inserts.
     */
    private void store(AppConfig.ShareChatItemType type, AppConfig.FileType fileType, boolean received, String msg) {
        ShareChatItem item = new ShareChatItem();
        item.timestamp = timestamp++;
        item.type = type;
        item.fileType = fileType;
        item.is_other = received;
        item.msg = msg;
        item.username = "Ann";
        item.size = 2048;
        item.progress = 100;
        DbOpenHelper helper = new DbOpenHelper(RuntimeEnvironment.getApplication());
        helper.getWritableDatabase().insert(DbOpenHelper.TABLE, null, item.build());
        helper.close();
    }

    /**
     * Polls through Ui.waitFor until the adapter count and the on-screen child count both equal
     * rows. Only then does it read the visible texts of the list.
     */
    private static List<String> textsOnceShown(final Activity activity, final RecyclerView list, final int rows) throws Exception {
        Ui.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Ui.layout(activity.getWindow().getDecorView(), 1280);
                return list.getAdapter().getItemCount() == rows && list.getChildCount() == rows;
            }
        });
        return Ui.texts(list);
    }
}
