/*
 * Helpers shared by the app's tests, all working on the main looper of Robolectric's single
 * application. Files are written under external storage before the app is launched, and launch
 * sets up the host first. The navigation helpers consume the next started-activity intent and
 * build that screen, asserting its class. View lookups walk the tree depth-first in child order
 * and, where text matters, count only shown views. Helpers that click dialogs, menus or choosers
 * idle the main looper afterwards, so posted work has run before the test checks results.
 */
package com.lorbeto.file.manager.explorer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.helper.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a user does and sees in the app's tests: files made under the external storage, the app
 * started from its launcher and its drawer, the intents it starts followed, views found by their
 * text or class, dialogs answered, and the background work (loaders, Rx, AsyncTask, the
 * FileServer's threads) waited for by polling the main looper.
 */
public class Ui {

    /**
     * These are milliseconds, used for file ages: HOUR is 3600000 and DAY is 86400000.
     */
    public static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** A file under the external storage (rel is its path there) that holds the text. */
    public static File file(String rel, String text) {
        File file = new File(Environment.getExternalStorageDirectory(), rel);
        // Creates any missing parent folders; folders that already exist are fine.
        file.getParentFile().mkdirs();
        Util.writeToFile(file, text);
        return file;
    }

    /** A file under the external storage (rel is its path there), ageMs old. */
    public static File make(String rel, long ageMs) {
        // The content names the path. For example, make("R/a.txt", DAY) writes "data of R/a.txt",
        // which tests read back to tell files apart.
        File file = file(rel, "data of " + rel);
        // Sets the file's age to ageMs before now; for example, DAY makes it one day old.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    /** Sets up the host and starts the app as its launcher does. */
    public static AppCompatActivity launch() throws Exception {
        TestHost.setUp();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class comes from the launch intent, so whichever activity the manifest marks as the
        // launcher is built and set up.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (AppCompatActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Picks the item of the activity's navigation drawer and returns the intent it starts. */
    public static Intent drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        // Consumes the started intent from the shadow's queue, giving null when the item started
        // nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app as its launcher does and, from its drawer, the screen that the item opens. */
    public static <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> screen) throws Exception {
        // launch also runs TestHost.setUp.
        return start(drawer(launch(), item), screen);
    }

    /** The activity the given one started last, started in turn. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        return start(shadowOf(from).getNextStartedActivity(), expected).get();
    }

    /** The screen that the intent opens, which must be the expected one, set up. */
    private static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> expected) {
        assertNotNull("nothing started", intent);
        // The intent is compared by class name, so an intent for any other screen fails with that
        // intent in the message.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent);
        }
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s deadline is in wall-clock time, because background threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles first, so results posted from background threads reach the UI before the
            // condition is checked. The condition is tested before the deadline in each round, so
            // one that holds on the last round still passes.
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Sleeps 10 ms between rounds to let other threads run.
            Thread.sleep(10);
        }
    }

    /** Waits until the view tree shows the text. */
    public static View waitForText(final View root, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return byText(root, text) != null;
            }
        });
        // The view is looked up again, so the one returned is whichever view shows the text now.
        return byText(root, text);
    }

    public static View byText(View view, String text) {
        // Matches the whole text exactly and case-sensitively, and only on a shown view; the first
        // match in depth-first child order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The file row (R.id.base) that shows the name. */
    public static View row(View root, String name) {
        // When no shown view has the name, up gets null and fails with its message.
        return up(byText(root, name), R.id.base);
    }

    /** The view itself or its nearest parent with the id. */
    public static View up(View view, int id) {
        while (view != null && view.getId() != id) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        // Fails when the top of the tree is reached without finding the id.
        assertNotNull("nothing with id " + id, view);
        return view;
    }

    /** Lays the view tree out at phone width (720 px) and the height, as its window would. */
    public static void layout(View root, int height) {
        // EXACTLY specs force these sizes, whatever the views' own layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, height);
    }

    /** The text of the TextView with the id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts shown, in layout order. */
    public static List<String> texts(View view) {
        // An id of 0 collects every shown text.
        return texts(view, 0);
    }

    /** The texts shown by the views with the id (any view when 0), in layout order. */
    public static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // Empty texts are skipped, and a view's own text comes before its children's.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0
                && (id == 0 || view.getId() == id)) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    public static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog has been shown.
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
    public static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A support AlertDialog is handled first; any other dialog is cast to the framework
        // AlertDialog.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Lets the work the click posted run before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the ripple: starts it where a finger lands and draws its frames until it completes. */
    public static void tap(RippleView ripple) {
        ripple.animateRipple(1, 1);
        // The small bitmap only gives draw a surface; nothing drawn on it is read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 500; i++) ripple.draw(canvas);
        // Runs the messages the ripple posted while it was drawn.
        ShadowLooper.idleMainLooper();
    }

    /** Pulls the list down, as the swipe gesture does once it is released. */
    public static void pull(View swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field, which is read here by
        // reflection and called directly. No touch events are needed, and the refreshing indicator
        // is left as it is; swipe must be a SwipeRefreshLayout.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The first view of the class in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested before its children, in depth-first child order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the item with the title in the popup menu shown last. */
    public static void popupClick(String title) {
        // Fails when no popup window has been shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        menuClick(popup.getContentView(), title);
    }

    /** Taps the menu item with the title in the list of menu items under root. */
    public static void menuClick(View root, String title) {
        // The adapter's items are MenuItems, and the first whose title equals the given one
        // exactly is clicked.
        AbsListView list = find(root, AbsListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // The click goes through the list's item-click listener, as a tap on that row
                // would.
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no item " + title);
    }

    /** In the open folder chooser, walks down the named folders and selects the last one. */
    public static void choose(FragmentActivity activity, String... folders) {
        // Idles first, so a pending transaction that shows the chooser is committed before the
        // fragments are read.
        ShadowLooper.idleMainLooper();
        DialogFragment chooser = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The last DialogFragment in the manager's list that is added is taken as the chooser.
            if (fragment instanceof DialogFragment && fragment.isAdded()) chooser = (DialogFragment) fragment;
        }
        assertNotNull("no folder chooser", chooser);
        for (String folder : folders) {
            // The list is looked up again at each step, because clicking a folder changes what it
            // shows.
            ListView list = (ListView) chooser.getView().findViewById(R.id.chooser_list);
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Items are compared with the folder name, and position stays -1 when none
                // matches.
                if (folder.equals(list.getAdapter().getItem(i))) position = i;
            }
            shadowOf(list).performItemClick(position);
        }
        // Select confirms the folder reached, then the looper runs what follows from it.
        chooser.getView().findViewById(R.id.chooser_select).performClick();
        ShadowLooper.idleMainLooper();
    }
}
