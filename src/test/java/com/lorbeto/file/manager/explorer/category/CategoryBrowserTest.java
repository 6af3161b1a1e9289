/*
 * Starts the category screen from the drawer with files whose times are set through Cards.age. It
 * then checks how the cards are grouped and ordered and how many columns the cells use. It also
 * checks the open, folder, refresh, rename, move, remove, copy, send and details actions. Several
 * items are selected through check boxes, while single-file actions go through the long-press
 * bottom sheet. After a change to the files, the test waits and re-reads the cards until they
 * match.
 */
package com.lorbeto.file.manager.explorer.category;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.fragments.FileTypeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/**
 * The category browser (FileTypeActivity with a FileTypeFragment), started from the launcher's
 * drawer: its cards of files grouped by day and folder, and the actions on the files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoryBrowserTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * Two images on different days give two cards, the later day first. A third image, later on
     * the same day, appears only after a pull to refresh and must survive a trip through the
     * lifecycle.
     */
    @Test
    public void imagesFromTheDrawer() throws Exception {
        File old = Ui.make("DCIM/old.jpg", Cards.age(8, 10));
        File photo = Ui.make("DCIM/photo.jpg", Cards.age(10, 10));
        ActivityController<FileTypeActivity> screen = Ui.fromDrawer(R.id.images, FileTypeActivity.class);
        FileTypeActivity activity = screen.get();
        RecyclerView cards = Cards.cards(activity, 2);
        assertEquals(asList("DCIM 10-03-2024: photo.jpg", "DCIM 08-03-2024: old.jpg"), Cards.shown(cards));
        // Image cells are laid out in three columns.
        assertEquals(3, ((GridLayoutManager) Cards.cells(cards, 0).getLayoutManager()).getSpanCount());

        // Card 1 holds old.jpg, the day-8 image, so a tap on its only cell views that file.
        Cards.cells(cards, 1).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(old), open.getData());

        // Tapping a card's header opens the browser on that card's folder, here DCIM.
        cards.getChildAt(0).findViewById(R.id.header).performClick();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartFileManagerActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(photo.getParent(), folder.getStringExtra("path"));

        // new.png, at hour 12 on day 10, is the newest file, and being in another folder it forms
        // a third card that comes first.
        Ui.make("Pictures/new.png", Cards.age(10, 12));
        Ui.pull(activity.findViewById(R.id.swipeRefreshLayout));
        assertEquals("Pictures 10-03-2024: new.png", Cards.shown(Cards.cards(activity, 3)).get(0));

        // back from the file's viewer: the screen still lists the files
        screen.pause().stop().restart().start().resume();
        // After the return from the background the same first card is shown, so the listing was
        // neither lost nor emptied.
        assertEquals("Pictures 10-03-2024: new.png", Cards.shown(Cards.cards(activity, 3)).get(0));
    }

    /**
     * Renames a single file through the bottom sheet and moves two selected files with cut. The
     * Backup folder is created empty beforehand so it can be chosen as the target.
     */
    @Test
    public void actOnFilesOfTheCategory() throws Exception {
        File photo = Ui.make("DCIM/photo.jpg", Cards.age(10, 10));
        File b = Ui.make("Pictures/b.png", Cards.age(10, 9));
        File c = Ui.make("Pictures/c.png", Cards.age(10, 8));
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();
        FileTypeActivity activity = Ui.fromDrawer(R.id.images, FileTypeActivity.class).get();
        // photo.jpg at hour 10 puts DCIM first, and b.png and c.png share the Pictures card.
        RecyclerView cards = Cards.cards(activity, 2);

        Cards.cells(cards, 0).getChildAt(0).performLongClick();
        Cards.sheet(R.id.rename);
        Ui.find(Ui.dialogView(), EditText.class).setText("beach.jpg");
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        TestHost.mediaScanned();
        Ui.waitFor(() -> Cards.shown(Cards.cards(activity)).get(0).equals("DCIM 10-03-2024: beach.jpg"));

        // Checking both cells of the Pictures card brings up the action menu.
        Cards.cells(cards, 1).getChildAt(0).findViewById(R.id.check).performClick();
        Cards.cells(cards, 1).getChildAt(1).findViewById(R.id.check).performClick();
        assertTrue(activity.findViewById(R.id.menu).isShown());
        activity.findViewById(R.id.cut).performClick();
        // Cut then asks for a destination, which is chosen by folder name.
        Ui.choose(activity, "Backup");
        assertTrue(new File(backup, "b.png").exists() && new File(backup, "c.png").exists());
        // The moved files now group under Backup on the same day, so they kept their modification
        // times. The selection menu hides once the move is done.
        Ui.waitFor(() -> Cards.shown(Cards.cards(activity)).equals(asList("DCIM 10-03-2024: beach.jpg", "Backup 10-03-2024: b.png, c.png")));
        assertFalse(activity.findViewById(R.id.menu).isShown());

        // Child 1 of the Backup card is c.png; selecting it alone makes details describe that
        // file.
        Cards.cells(cards, 1).getChildAt(1).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.details).performClick();
        assertEquals("c.png", Ui.text(Ui.dialogView(), R.id.detail_name));
    }

    /**
     * Checks the order of the day-and-folder groups and the single column used for documents.
     */
    @Test
    public void documentsGroupByDayAndFolderInOneColumn() throws Exception {
        Ui.make("Docs/a.pdf", Cards.age(8, 10));
        Ui.make("Docs/b.txt", Cards.age(10, 9));
        Ui.make("Work/c.doc", Cards.age(10, 10));
        Ui.make("Docs/d.pdf", Cards.age(10, 11));
        // e.jpg is not a document, so no card lists it.
        Ui.make("Docs/e.jpg", Cards.age(10, 11));
        FileTypeActivity activity = Ui.fromDrawer(R.id.docs, FileTypeActivity.class).get();
        RecyclerView cards = Cards.cards(activity, 3);
        // a group's place follows its first file in date order; inside it, the newest file comes first
        assertEquals(asList("Work 10-03-2024: c.doc", "Docs 10-03-2024: d.pdf, b.txt", "Docs 08-03-2024: a.pdf"), Cards.shown(cards));
        // Document cells are laid out in one column.
        assertEquals(1, ((GridLayoutManager) Cards.cells(cards, 1).getLayoutManager()).getSpanCount());
    }

    @Test
    public void apkFilesGroupByDayAndFolder() throws Exception {
        Ui.make("Download/game.apk", Cards.age(10, 10));
        // The screen is opened on documents, and its fragment is then swapped for one whose type
        // argument holds the APK file type's value.
        FileTypeActivity activity = Ui.fromDrawer(R.id.docs, FileTypeActivity.class).get();
        Fragment apks = new FileTypeFragment();
        apks.setArguments(new Bundle());
        apks.getArguments().putInt("type", AppConfig.FileType.APK.getValue());
        // commitNow applies the replacement at once, so the APK fragment's views are in place
        // before the cards are read.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.base, apks).commitNow();
        assertEquals(asList("Download 10-03-2024: game.apk"), Cards.shown(Cards.cards(activity, 1)));
        // The refresh indicator must be off once the single APK card is shown.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    /**
     * With four files in two cards, a long press on the first cell of the second card must act on
     * b.png, not on a.jpg at the same cell index in card 0.
     */
    @Test
    public void longPressInTheSecondGroupActsOnThePressedFile() throws Exception {
        File a = Ui.make("DCIM/a.jpg", Cards.age(10, 10));
        File b = Ui.make("Pictures/b.png", Cards.age(10, 9));
        File c = Ui.make("Pictures/c.png", Cards.age(10, 8));
        Ui.make("Pictures/d.png", Cards.age(10, 7));
        FileTypeActivity activity = Ui.fromDrawer(R.id.images, FileTypeActivity.class).get();
        RecyclerView cards = Cards.cards(activity, 2);
        assertEquals(asList("DCIM 10-03-2024: a.jpg", "Pictures 10-03-2024: b.png, c.png, d.png"), Cards.shown(cards));

        Cards.cells(cards, 1).getChildAt(0).performLongClick();
        assertEquals("b.png", Ui.text(Ui.dialogView(), R.id.bottom_sheet_title));
        Cards.sheet(R.id.open);
        assertEquals(Uri.fromFile(b), shadowOf(activity).getNextStartedActivity().getData());

        Cards.cells(cards, 1).getChildAt(0).performLongClick();
        Cards.sheet(R.id.send);
        // send starts a chooser, and the file's Uri is in the EXTRA_STREAM of the wrapped intent.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));

        Cards.cells(cards, 1).getChildAt(0).performLongClick();
        Cards.sheet(R.id.remove);
        // Only the pressed file is deleted.
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        Ui.waitFor(() -> Cards.shown(Cards.cards(activity)).get(1).equals("Pictures 10-03-2024: c.png, d.png"));

        // After the removal the Pictures card holds c.png and d.png, so child 1 is d.png.
        Cards.cells(cards, 1).getChildAt(1).performLongClick();
        Cards.sheet(R.id.copy);
        Ui.choose(activity, "DCIM");
        // File.list gives no set order, so the names are sorted before comparing.
        String[] dcim = a.getParentFile().list();
        Arrays.sort(dcim);
        assertEquals(asList("a.jpg", "d.png"), asList(dcim));
    }
}
