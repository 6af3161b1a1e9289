package com.lorbeto.file.manager.explorer.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.fragments.DirectoryChooserFragment;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a user does in these tests: files under the external storage, the launcher's drawer,
 * waiting for a screen's loads, and taps on its cards, cells, bottom sheet and dialogs.
 */
final class Ui {

    /** A time on the given day of March 2024, local time. */
    static long day(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        return c.getTimeInMillis();
    }

    static File file(String path, long time) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        FileUtils.writeStringToFile(file, path, "UTF-8");
        file.setLastModified(time);
        return file;
    }

    static Activity launcher() {
        return Robolectric.buildActivity(StartFileManagerActivity.class).setup().get();
    }

    /** Picks the drawer item and returns the intent it starts. */
    static Intent drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen that the launcher's drawer item opens. */
    static <T extends Activity> ActivityController<T> fromDrawer(int item, Class<T> screen) {
        Intent intent = drawer(launcher(), item);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Lays the screen out at phone size and returns its list of cards. */
    static RecyclerView cards(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Waits until the list shows the number of cards. */
    static RecyclerView cards(final Activity activity, final int count) throws Exception {
        waitFor(() -> cards(activity).getChildCount() == count);
        return cards(activity);
    }

    static RecyclerView cells(RecyclerView cards, int card) {
        return (RecyclerView) cards.getChildAt(card).findViewById(R.id.childs_list);
    }

    /** Each card's header and the titles of its cells, as "folder date: a, b". */
    static List<String> shown(RecyclerView cards) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            StringBuilder s = new StringBuilder(text(card, R.id.folder));
            if (card.findViewById(R.id.duration).getVisibility() == View.VISIBLE) s.append(" ").append(text(card, R.id.duration));
            RecyclerView cells = cells(cards, i);
            for (int j = 0; j < cells.getChildCount(); j++) {
                s.append(j == 0 ? ": " : ", ").append(text(cells.getChildAt(j), R.id.title));
            }
            shown.add(s.toString());
        }
        return shown;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks the item of the bottom sheet that is showing. */
    static void sheet(int item) {
        AdapterView<?> grid = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == item) {
                grid.performItemClick(null, i, item);
                return;
            }
        }
        fail("no sheet item " + item);
    }

    /** Presses a button of the dialog that is showing. */
    static void button(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** In the folder chooser that copy and move open, walks into the folder and picks it. */
    static void chooseFolder(AppCompatActivity activity, String name) {
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DirectoryChooserFragment) {
                ListView list = (ListView) fragment.getView().findViewById(R.id.chooser_list);
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (name.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
                }
                fragment.getView().findViewById(R.id.chooser_select).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no folder chooser");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
