/*
 * Helpers the category tests use to read a category screen. Before each read they idle the main
 * looper and force a layout, since a RecyclerView only has child views for rows that have been
 * laid out. They flatten the cards into comparable strings, reach each card's nested cell list and
 * pick bottom sheet items by menu id. age turns a fixed local time into a file age, so the dates
 * on screen do not depend on when the tests run.
 */
package com.lorbeto.file.manager.explorer.category;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.Ui;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * What a user sees and taps on a category screen: its cards of files grouped by day and folder,
 * the cells of a card, and its bottom sheet; also the file times the cards are grouped by.
 */
final class Cards {

    /** The age now of a file last changed on the given day of March 2024 at the hour, local time. */
    static long age(int day, int hour) {
        // clear() zeroes every field first, so the instant falls exactly on the hour, with no
        // seconds or milliseconds carried over from now.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, 0);
        // The result grows as time passes and is positive for a time in the past, so it is worked
        // out right before the file it dates is made.
        return System.currentTimeMillis() - c.getTimeInMillis();
    }

    /** Lays the screen out at phone size and returns its list of cards. */
    static RecyclerView cards(Activity activity) {
        // Runs pending main-thread work, such as posted adapter updates, before laying out, so the
        // children counted reflect the latest data.
        ShadowLooper.idleMainLooper();
        Ui.layout(activity.getWindow().getDecorView(), 1280);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Waits until the list shows the number of cards. */
    static RecyclerView cards(final Activity activity, final int count) throws Exception {
        // The wait needs exactly count cards, not at least count, and each check idles the looper
        // and lays out the screen again.
        Ui.waitFor(() -> cards(activity).getChildCount() == count);
        return cards(activity);
    }

    static RecyclerView cells(RecyclerView cards, int card) {
        // Each card holds its own RecyclerView of cells; card is an index among the laid-out
        // children, not an adapter position.
        return (RecyclerView) cards.getChildAt(card).findViewById(R.id.childs_list);
    }

    /** Each card's header and the titles of its cells, as "folder date: a, b". */
    static List<String> shown(RecyclerView cards) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            StringBuilder s = new StringBuilder(Ui.text(card, R.id.folder));
            // The date is added only when the duration view is visible, so a card with that view
            // hidden, such as the empty APK files group, reads as its folder name alone.
            if (card.findViewById(R.id.duration).getVisibility() == View.VISIBLE) s.append(" ").append(Ui.text(card, R.id.duration));
            RecyclerView cells = cells(cards, i);
            for (int j = 0; j < cells.getChildCount(); j++) {
                // The first cell follows ": " and each later one ", ", so cells b.png and c.png
                // under Pictures give "Pictures <date>: b.png, c.png"; a card with no cells gets
                // no colon.
                s.append(j == 0 ? ": " : ", ").append(Ui.text(cells.getChildAt(j), R.id.title));
            }
            shown.add(s.toString());
        }
        return shown;
    }

    /** Picks the item of the bottom sheet that is showing. */
    static void sheet(int item) {
        AdapterView<?> grid = (AdapterView<?>) Ui.dialogView().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by position, so the order of the sheet's
            // grid does not matter.
            if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == item) {
                // The click carries no view, only the position and the menu id as its row id.
                grid.performItemClick(null, i, item);
                return;
            }
        }
        // Reached only when no item has the id, and fails the test naming that id.
        fail("no sheet item " + item);
    }
}
