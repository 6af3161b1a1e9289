package com.lorbeto.file.manager.explorer.category;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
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

    @Test
    public void imagesFromTheDrawer() throws Exception {
        File old = Ui.file("DCIM/old.jpg", Ui.day(8, 10));
        File photo = Ui.file("DCIM/photo.jpg", Ui.day(10, 10));
        ActivityController<FileTypeActivity> screen = Ui.fromDrawer(R.id.images, FileTypeActivity.class);
        FileTypeActivity activity = screen.get();
        RecyclerView cards = Ui.cards(activity, 2);
        assertEquals(asList("DCIM 10-03-2024: photo.jpg", "DCIM 08-03-2024: old.jpg"), Ui.shown(cards));
        assertEquals(3, ((GridLayoutManager) Ui.cells(cards, 0).getLayoutManager()).getSpanCount());

        Ui.cells(cards, 1).getChildAt(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(old), open.getData());

        cards.getChildAt(0).findViewById(R.id.header).performClick();
        Intent folder = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartFileManagerActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(photo.getParent(), folder.getStringExtra("path"));

        Ui.file("Pictures/new.png", Ui.day(10, 12));
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        assertEquals("Pictures 10-03-2024: new.png", Ui.shown(Ui.cards(activity, 3)).get(0));

        // back from the file's viewer: the screen still lists the files
        screen.pause().stop().restart().start().resume();
        assertEquals("Pictures 10-03-2024: new.png", Ui.shown(Ui.cards(activity, 3)).get(0));
    }

    @Test
    public void actOnFilesOfTheCategory() throws Exception {
        File photo = Ui.file("DCIM/photo.jpg", Ui.day(10, 10));
        File b = Ui.file("Pictures/b.png", Ui.day(10, 9));
        File c = Ui.file("Pictures/c.png", Ui.day(10, 8));
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        backup.mkdirs();
        FileTypeActivity activity = Ui.fromDrawer(R.id.images, FileTypeActivity.class).get();
        RecyclerView cards = Ui.cards(activity, 2);

        Ui.cells(cards, 0).getChildAt(0).performLongClick();
        Ui.sheet(R.id.rename);
        Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("beach.jpg");
        Ui.button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        TestHost.mediaScanned();
        Ui.waitFor(() -> Ui.shown(Ui.cards(activity)).get(0).equals("DCIM 10-03-2024: beach.jpg"));

        Ui.cells(cards, 1).getChildAt(0).findViewById(R.id.check).performClick();
        Ui.cells(cards, 1).getChildAt(1).findViewById(R.id.check).performClick();
        assertTrue(activity.findViewById(R.id.menu).isShown());
        activity.findViewById(R.id.cut).performClick();
        Ui.chooseFolder(activity, "Backup");
        assertTrue(new File(backup, "b.png").exists() && new File(backup, "c.png").exists());
        Ui.waitFor(() -> Ui.shown(Ui.cards(activity)).equals(asList("DCIM 10-03-2024: beach.jpg", "Backup 10-03-2024: b.png, c.png")));
        assertFalse(activity.findViewById(R.id.menu).isShown());

        Ui.cells(cards, 1).getChildAt(1).findViewById(R.id.check).performClick();
        activity.findViewById(R.id.details).performClick();
        assertEquals("c.png", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detail_name)).getText().toString());
    }

    @Test
    public void documentsGroupByDayAndFolderInOneColumn() throws Exception {
        Ui.file("Docs/a.pdf", Ui.day(8, 10));
        Ui.file("Docs/b.txt", Ui.day(10, 9));
        Ui.file("Work/c.doc", Ui.day(10, 10));
        Ui.file("Docs/d.pdf", Ui.day(10, 11));
        Ui.file("Docs/e.jpg", Ui.day(10, 11));
        FileTypeActivity activity = Ui.fromDrawer(R.id.docs, FileTypeActivity.class).get();
        RecyclerView cards = Ui.cards(activity, 3);
        // a group's place follows its first file in date order; inside it, the newest file comes first
        assertEquals(asList("Work 10-03-2024: c.doc", "Docs 10-03-2024: d.pdf, b.txt", "Docs 08-03-2024: a.pdf"), Ui.shown(cards));
        assertEquals(1, ((GridLayoutManager) Ui.cells(cards, 1).getLayoutManager()).getSpanCount());
    }

    @Test
    public void longPressInTheSecondGroupActsOnThePressedFile() throws Exception {
        File a = Ui.file("DCIM/a.jpg", Ui.day(10, 10));
        File b = Ui.file("Pictures/b.png", Ui.day(10, 9));
        File c = Ui.file("Pictures/c.png", Ui.day(10, 8));
        Ui.file("Pictures/d.png", Ui.day(10, 7));
        FileTypeActivity activity = Ui.fromDrawer(R.id.images, FileTypeActivity.class).get();
        RecyclerView cards = Ui.cards(activity, 2);
        assertEquals(asList("DCIM 10-03-2024: a.jpg", "Pictures 10-03-2024: b.png, c.png, d.png"), Ui.shown(cards));

        Ui.cells(cards, 1).getChildAt(0).performLongClick();
        assertEquals("b.png", Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.bottom_sheet_title));
        Ui.sheet(R.id.open);
        assertEquals(Uri.fromFile(b), shadowOf(activity).getNextStartedActivity().getData());

        Ui.cells(cards, 1).getChildAt(0).performLongClick();
        Ui.sheet(R.id.send);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(b), share.getParcelableExtra(Intent.EXTRA_STREAM));

        Ui.cells(cards, 1).getChildAt(0).performLongClick();
        Ui.sheet(R.id.remove);
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        Ui.waitFor(() -> Ui.shown(Ui.cards(activity)).get(1).equals("Pictures 10-03-2024: c.png, d.png"));

        Ui.cells(cards, 1).getChildAt(1).performLongClick();
        Ui.sheet(R.id.copy);
        Ui.chooseFolder(activity, "DCIM");
        String[] dcim = a.getParentFile().list();
        Arrays.sort(dcim);
        assertEquals(asList("a.jpg", "d.png"), asList(dcim));
    }
}
