/*
 * Exercises the text editor opened on a small notes file. The tests cover search highlighting and
 * stepping between matches, the text size buttons, saving, settings that apply on resume,
 * unreadable sources, and the save prompt on leaving. Each test writes the file afresh through
 * Handlers and opens it with a VIEW intent, so every test and every loop round starts from the
 * same content. Sizes are compared in pixels, as a size in sp times scaledDensity.
 */
package com.fenrito.filehandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

// A phone's density, where a text size in pixels is not the same number in sp.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class EditorTest {

    /**
     * The word one sits at offsets 0, 8 and 18, the positions that the search and stepping checks
     * expect.
     */
    private static final String TEXT = "one two one three one";

    private File file;

    private ActivityController<Activity> openNotes() throws Exception {
        // Writing the file overwrites any earlier content, so each opening starts from TEXT.
        file = Handlers.file("Documents/notes.txt", TEXT.getBytes(Charset.defaultCharset()));
        return Handlers.open(Handlers.view(file, "text/plain"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    private static EditText editor(Activity activity) {
        return (EditText) activity.findViewById(R.id.rich_edit_text);
    }

    private static void search(Activity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search view is expanded first, then the query is set without submitting, as typing
        // would do.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        // Idling the main looper runs any work the query change posted, so the highlights exist
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void editsSearchesResizesAndSavesATextFile() throws Exception {
        ActivityController<Activity> controller = openNotes();
        Activity activity = controller.get();
        EditText text = editor(activity);
        assertEquals(TEXT, text.getText().toString());

        search(activity, "one");
        BackgroundColorSpan[] marks = text.getText().getSpans(0, text.length(), BackgroundColorSpan.class);
        // One highlight span for each match of one.
        assertEquals(3, marks.length);
        assertEquals(8, text.getText().getSpanStart(marks[1]));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_forward).getVisibility());
        search(activity, "");
        // An empty query clears every highlight.
        assertEquals(0, text.getText().getSpans(0, text.length(), BackgroundColorSpan.class).length);

        float density = activity.getResources().getDisplayMetrics().scaledDensity;
        click(activity, R.id.text_size_up);
        // One step up from the starting size gives 16 sp, and two steps down give 12, so each
        // press moves the size by 2 sp.
        assertEquals(16 * density, text.getTextSize(), 0.01);
        click(activity, R.id.text_size_down);
        click(activity, R.id.text_size_down);
        assertEquals(12 * density, text.getTextSize(), 0.01);

        text.getText().append(" four");
        click(activity, R.id.text_save);
        // The saved file holds exactly the edited text, with nothing added.
        assertEquals(TEXT + " four", read(file));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The editor starts the settings screen; here it is opened from the intent that the editor
        // sent.
        Activity settings = Handlers.open(shadowOf(activity).getNextStartedActivity()).get();
        ((CheckBox) settings.findViewById(R.id.text_bold)).performClick();
        ((Spinner) settings.findViewById(R.id.text_size)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();
        // Pausing and resuming the editor is what makes it pick up the changed settings.
        controller.pause().resume();
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        // Spinner position 5 is expected to give 20 sp, and the step buttons then work from that
        // size.
        assertEquals(20 * density, text.getTextSize(), 0.01);
        click(activity, R.id.text_size_up);
        assertEquals(22 * density, text.getTextSize(), 0.01);
    }

    @Test
    public void forwardAndBackwardCycleThroughTheMatches() throws Exception {
        Activity activity = openNotes().get();
        search(activity, "one");
        int[] forward = new int[4];
        for (int i = 0; i < forward.length; i++) {
            click(activity, R.id.text_forward);
            forward[i] = editor(activity).getSelectionStart();
        }
        // Forward visits 0, 8 and 18, then wraps back to the first match.
        assertArrayEquals(new int[]{0, 8, 18, 0}, forward);
        int[] backward = new int[3];
        for (int i = 0; i < backward.length; i++) {
            click(activity, R.id.text_backward);
            backward[i] = editor(activity).getSelectionStart();
        }
        // Backward from the first match wraps to the last one and walks down.
        assertArrayEquals(new int[]{18, 8, 0}, backward);
        search(activity, "t");
        click(activity, R.id.text_forward);
        // A new query restarts stepping: the first t is in two, at offset 4, not in three.
        assertEquals(4, editor(activity).getSelectionStart());
    }

    @Test
    public void aFileThatCannotBeReadIsSaidAndNotWritten() throws Exception {
        File gone = new File(Environment.getExternalStorageDirectory(), "Documents/gone.txt");
        // The file was never written, so the editor cannot read it.
        Activity activity = Handlers.open(Handlers.view(gone, "text/plain")).get();
        assertEquals("This file cannot be read", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.text_save);
        // Saving after a failed read must not create the file.
        assertFalse(gone.exists());
        // another app's content Uri with no file behind it
        activity = Handlers.open(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://other/notes.txt"), "text/plain")).get();
        // With no file to read from, the editor closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWithChangesAsksWhetherToSave() throws Exception {
        // Both dialog answers are tried in turn, each on a freshly written file.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Activity activity = openNotes().get();
            editor(activity).getText().append(" four");
            activity.onBackPressed();
            // With unsaved changes, back shows a prompt instead of closing.
            assertFalse(activity.isFinishing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // The positive answer saves the appended text and the negative one leaves the file as
            // written; both close the editor.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? TEXT + " four" : TEXT, read(file));
        }
    }
}
