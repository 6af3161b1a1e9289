/*
 * Tests the Apps screen and the drawer's other items against a shadowed package manager. Each test
 * installs apps into it and registers APK archive info for files it creates. The helpers wait for
 * the apps screen's loads to finish, read the cards through Cards, and find a card's cells by its
 * folder title. They also press the ripple share button and decode the started intent back into
 * SendItem names. The drawer test resolves intents with activity checking turned on, so which
 * intents have a registered handler decides what the rate item starts.
 */
package com.lorbeto.file.manager.explorer.category;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.AboutActivity;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.activities.SettingsActivity;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.activities.ShareHistoryActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.model.SendItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Apps screen (FileTypeActivity with an AppsFragment) and the drawer's other items, started
 * from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppsAndDrawerTest {

    /**
     * Shadow of the application's package manager, taken after TestHost.setUp; the apps installed
     * on it are what the Apps screen lists.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /**
     * Builds a minimal package record. The label goes into nonLocalizedLabel, which the platform
     * returns as the label without a resource lookup. flags carries FLAG_SYSTEM when the app
     * should count as a system app, and sourceDir gives each app its own APK path under /data/app.
     */
    private static PackageInfo app(String name, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        return info;
    }

    /** Opens Apps from the drawer and waits until both groups are listed and every load is over. */
    private static RecyclerView apps(final Activity activity) throws Exception {
        // The fragment is fetched once, so the wait can ask its loader manager whether any load is
        // still running.
        final Fragment fragment = ((FileTypeActivity) activity).getSupportFragmentManager().findFragmentById(R.id.base);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // All three conditions are needed. Two cards mean both the Apps and the APK files groups
        // are bound. A finished refresh and no running loaders mean no later load will change the
        // cells read next.
        Ui.waitFor(() -> Cards.cards(activity).getChildCount() >= 2 && !swipe.isRefreshing()
                && !fragment.getLoaderManager().hasRunningLoaders());
        return Cards.cards(activity);
    }

    /** The cards shown, in an order of their own: the two groups load side by side. */
    private static List<String> shown(Activity activity) {
        List<String> shown = Cards.shown(Cards.cards(activity));
        // Sorting fixes the order: uppercase sorts before lowercase, so "APK files…" (P) comes
        // ahead of "Apps…" (p).
        Collections.sort(shown);
        return shown;
    }

    private static RecyclerView cellsOf(RecyclerView cards, String title) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Cards are matched on the folder header text, such as "Apps" or "APK files", and the
            // first match wins.
            if (Ui.text(cards.getChildAt(i), R.id.folder).equals(title)) return Cards.cells(cards, i);
        }
        throw new AssertionError("no card " + title);
    }

    /** Taps the share button: its action runs once the ripple has been drawn to its end. */
    private static void share(Activity activity) {
        Ui.tap((RippleView) activity.findViewById(R.id.ripple_share_layout));
    }

    /** The apps of the started intent, as the receiving screen reads them after the hand-over. */
    private static List<String> shared(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareChatConnectActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is written to a parcel and read back, so each SendItem is rebuilt through its
        // own parcel code, as in a hand-over between processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required: writing leaves the position at the end, and reading
        // from there would find no data.
        parcel.setDataPosition(0);
        List<String> names = new ArrayList<>();
        // The names keep the order of the START_FILE_SENDER_FILES list, so callers compare them as
        // an ordered list.
        for (SendItem item : Intent.CREATOR.createFromParcel(parcel).<SendItem>getParcelableArrayListExtra("START_FILE_SENDER_FILES")) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * One installed app and one APK file on storage give one cell in each group. The APK's
     * PackageInfo is registered for its path, so the package manager reports the Game label for
     * that archive.
     */
    @Test
    public void shareSelectedAppsFromTheDrawer() throws Exception {
        packages.installPackage(app("com.example.notes", "Notes", 0));
        File apk = Ui.make("Download/game.apk", Cards.age(10, 10));
        packages.setPackageArchiveInfo(apk.getPath(), app("com.example.game", "Game", 0));
        FileTypeActivity activity = Ui.fromDrawer(R.id.apps, FileTypeActivity.class).get();
        RecyclerView cards = apps(activity);
        assertEquals(asList("APK files: Game", "Apps: Notes"), shown(activity));

        // Sharing with nothing selected shows the select-one prompt in a snackbar.
        share(activity);
        // Called for its side effect: it idles the main looper and lays out the window, so the
        // snackbar's text view exists before it is read.
        Cards.cards(activity);
        assertEquals(activity.getString(R.string.prompt_select_one), Ui.text(activity.getWindow().getDecorView(), R.id.snackbar_text));

        // One cell is picked in each group, Notes first and then Game; the shared list is expected
        // in exactly that order.
        cellsOf(cards, "Apps").getChildAt(0).performClick();
        cellsOf(cards, "APK files").getChildAt(0).performClick();
        Cards.cards(activity);
        // With a selection made, the share ripple must be on screen.
        assertTrue(activity.findViewById(R.id.ripple_share_layout).isShown());
        share(activity);
        assertEquals(asList("Notes", "Game"), shared(activity));
    }

    /**
     * Checks that a FLAG_SYSTEM app is not listed. It then checks that coming back to the screen
     * reloads both groups with the apps and archives added in between, while keeping the earlier
     * selection.
     */
    @Test
    public void appsLeaveOutSystemAppsAndThisAppAndKeepTheirSelectionWhenComingBack() throws Exception {
        packages.installPackage(app("com.example.notes", "Notes", 0));
        packages.installPackage(app("com.example.calc", "Calc", ApplicationInfo.FLAG_SYSTEM));
        ActivityController<FileTypeActivity> screen = Ui.fromDrawer(R.id.apps, FileTypeActivity.class);
        FileTypeActivity activity = screen.get();
        apps(activity);
        // Calc is left out as a system app. The APK files card has no cells, so its entry is the
        // header alone, with no colon.
        assertEquals(asList("APK files", "Apps: Notes"), shown(activity));

        cellsOf(Cards.cards(activity), "Apps").getChildAt(0).performClick();
        share(activity);
        assertEquals(asList("Notes"), shared(activity));

        // back from the share screen: the lists reload, with what came meanwhile
        packages.installPackage(app("com.example.maps", "Maps", 0));
        File apk = Ui.make("Download/game.apk", Cards.age(10, 10));
        packages.setPackageArchiveInfo(apk.getPath(), app("com.example.game", "Game", 0));
        // Pause, stop, restart, start and resume replay a return from the share screen on the same
        // activity instance.
        screen.pause().stop().restart().start().resume();
        RecyclerView cards = apps(activity);
        // Maps joins Apps after Notes, and Game fills the APK group, so the reload picked up both
        // additions.
        assertEquals(asList("APK files: Game", "Apps: Notes, Maps"), shown(activity));
        ImageView check = (ImageView) cellsOf(cards, "Apps").getChildAt(0).findViewById(R.id.check);
        // The check image of the first Apps cell, Notes, still comes from ic_check, so the
        // selection survived the reload.
        assertEquals(R.drawable.ic_check, shadowOf(check.getDrawable()).getCreatedFromResId());
        share(activity);
        // Only Notes is shared, because Maps and Game arrived unselected.
        assertEquals(asList("Notes"), shared(activity));
    }

    /**
     * Checks the intents of the drawer items: the share text, and the rate item's choice between
     * the market and the web link. It also checks that each screen item starts its activity, and
     * that the activity sets up without finishing.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity home = Ui.launch();
        String id = home.getPackageName();
        Intent share = Ui.drawer(home, R.id.share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text is the share_desc string, a space, and a store link carrying this
        // package's name with an English language parameter.
        assertEquals(home.getString(R.string.share_desc) + " https://play.google.com/store/apps/details?id=" + id + "&hl=en",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, starting an intent that no registered activity resolves
        // throws, so the rate item's result depends on which handlers are added below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=" + id);
        Uri market = Uri.parse("market://details?id=" + id);
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), handler("browser"));
        // With only a web handler registered, the rate item falls back to the web link.
        assertEquals(web, Ui.drawer(home, R.id.rate).getData());
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), handler("store"));
        // Once a handler for the market scheme is registered, the rate item starts the market link
        // instead.
        assertEquals(market, Ui.drawer(home, R.id.rate).getData());

        int[] items = {R.id.downloads, R.id.fast_share, R.id.web_share, R.id.history, R.id.settings, R.id.info};
        List<Class<? extends Activity>> screens = asList(StartFileManagerActivity.class, SendReceiveActivity.class,
                InviteActivity.class, ShareHistoryActivity.class, SettingsActivity.class, AboutActivity.class);
        for (int i = 0; i < items.length; i++) {
            Intent intent = Ui.drawer(home, items[i]);
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // Each started intent is fed to a real build of its screen, which must still be
            // running after setup; the screen is then paused, stopped and destroyed before the
            // next item.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(screens.get(i), intent).setup();
            assertFalse(screen.get().isFinishing());
            screen.pause().stop().destroy();
        }
        // The Downloads item passes the public Downloads directory, as an absolute path, in its
        // path extra.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                Ui.drawer(home, R.id.downloads).getStringExtra("path"));
    }

    /**
     * Builds a resolve entry for a made-up activity named after the handler, which is enough for
     * the registered intent to count as resolvable.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        return info;
    }
}
