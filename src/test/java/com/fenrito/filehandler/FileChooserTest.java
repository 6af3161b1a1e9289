/*
 * Tests the file picker reached through a GET_CONTENT intent for any openable type. Each test
 * writes two files at the storage root and one in a subfolder. It reads the grid's entries by
 * building every adapter view and taking its name label, and taps entries by clicking those views.
 * The picker must list, descend into the folder, return the picked file's Uri, and climb back up
 * on back.
 */
package com.fenrito.filehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

    private File picked;

    private Activity openChooser() throws Exception {
        // b.txt is written before a.txt, so the alphabetical order checked below comes from the
        // picker, not from creation order.
        Handlers.file("b.txt", new byte[1]);
        Handlers.file("a.txt", new byte[1]);
        picked = Handlers.file("Docs/inner.txt", new byte[1]);
        return Handlers.open(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)).get();
    }

    private static List<String> names(Activity chooser) {
        GridView grid = (GridView) chooser.findViewById(R.id.docs_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static void tap(Activity chooser, String name) {
        GridView grid = (GridView) chooser.findViewById(R.id.docs_recycler_view);
        // The click goes to a view that the adapter built and that is never attached, so this only
        // works if each cell carries its own click listener.
        grid.getAdapter().getView(names(chooser).indexOf(name), null, grid).performClick();
    }

    @Test
    public void picksAFileFromTheStorageFolders() throws Exception {
        Activity chooser = openChooser();
        // The folder comes first, then the files by name.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), names(chooser));
        tap(chooser, "Docs");
        assertEquals(Arrays.asList("inner.txt"), names(chooser));
        tap(chooser, "inner.txt");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result is a file Uri for the chosen file.
        assertEquals(Uri.fromFile(picked), shadowOf(chooser).getResultIntent().getData());
    }

    @Test
    public void backClimbsUpThenCancelsAtTheTop() throws Exception {
        Activity chooser = openChooser();
        tap(chooser, "Docs");
        chooser.onBackPressed();
        assertFalse(chooser.isFinishing());
        // Back from a subfolder lists the parent again rather than leaving.
        assertEquals(Arrays.asList("Docs", "a.txt", "b.txt"), names(chooser));
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }
}
