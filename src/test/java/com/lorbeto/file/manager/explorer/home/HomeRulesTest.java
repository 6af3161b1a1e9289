/*
 * Checks the rules under the home screen's work in Robolectric: how recently made files are
 * grouped into rows by type, age bucket and folder, how cached groups come back from
 * FileJsonHelper, and how copy, move, delete and details behave. Each test makes files of a given
 * age with make, starts the home with launch and reads the shown texts through the static Ui
 * helpers. The operation tests call FileHandler.selectTargetAndPerformOperation directly and
 * answer its dialogs with choose or press, while the shared listener records every callback in
 * resets.
 */
package com.lorbeto.file.manager.explorer.home;

import static com.lorbeto.file.manager.explorer.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.fragments.FileJsonHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.model.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The rules under the home's jobs: how recent files are grouped and ordered, the cache of the
 * groups, copy and move into a chosen folder, delete after confirmation, details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp-xhdpi")
public class HomeRulesTest {

    /**
     * One "reset" entry per FileHandler callback, so a test can count finished operations or check
     * that none ran. JUnit builds a new instance per test, so the list starts empty every time.
     */
    private final List<String> resets = new ArrayList<>();
    private final FileHandler.FileHandleListener listener = () -> resets.add("reset");

    @Test
    public void recentFilesGroupByTypeAgeAndFolderNewestBucketFirst() throws Exception {
        // The setup covers each splitting rule: a.jpg, c.jpg and d.mp3 are a minute apart but
        // differ in folder or type, b.jpg shares DCIM with a.jpg but falls in a later age bucket,
        // and old.jpg is far past every bucket.
        make("DCIM/a.jpg", MINUTE);
        make("Camera/c.jpg", 2 * MINUTE);
        make("DCIM/d.mp3", 3 * MINUTE);
        for (int i = 0; i < 10; i++) make("Many/m" + i + ".jpg", (4 + i) * MINUTE);
        make("DCIM/b.jpg", 20 * MINUTE);
        make("Docs/e.pdf", 3 * HOUR);
        make("Docs/f.zip", MINUTE);
        make("DCIM/old.jpg", 20 * DAY);
        // e.pdf is the row of the oldest expected bucket, so waiting for it means the list has
        // filled before it is read.
        View list = launch().findViewById(R.id.recycler);
        waitForText(list, "e.pdf");

        // Groups within one bucket follow their newest file: a (1 min), c (2 min), d (3 min), then
        // Many (4 min). The 20-minute b.jpg and the 3-hour e.pdf each open a later bucket. No row
        // shows f.zip or old.jpg.
        assertEquals(Arrays.asList("DCIM", "Camera", "DCIM", "Many", "DCIM", "Docs"), texts(list, R.id.folder));
        // Durations are compared as the PrettyTime phrase label builds for the bucket's length, so
        // the 1 to 13 minute groups all show the 15-minute phrase.
        String quarter = HomeTest.label(15 * MINUTE);
        assertEquals(Arrays.asList(quarter, quarter, quarter, quarter, HomeTest.label(30 * MINUTE), HomeTest.label(4 * HOUR)),
                texts(list, R.id.duration));
        // The Many group has ten files, but only m0 to m8 appear among the titles.
        assertEquals(Arrays.asList("a.jpg", "c.jpg", "d.mp3", "m0.jpg", "m1.jpg", "m2.jpg", "m3.jpg", "m4.jpg",
                "m5.jpg", "m6.jpg", "m7.jpg", "m8.jpg", "b.jpg", "e.pdf"), texts(list, R.id.title));
    }

    @Test
    public void theCacheGivesBackTheGroupsSortedAndDropsAFileItCannotRead() throws Exception {
        // Starts from an empty cache so only the two groups added below are stored.
        FileJsonHelper.clear();
        Type late = group(1, AppConfig.FileType.AUDIO, 4 * HOUR, "Music", "/s/Music/b.mp3");
        Type early = group(0, AppConfig.FileType.IMAGE, 15 * MINUTE, "DCIM", "/s/DCIM/a.jpg", "/s/DCIM/b.jpg");
        // The later group is added first, so the order getList returns must come from sorting and
        // not from insertion. The lists are compared by toString.
        FileJsonHelper.addEntryToJsonFile(late);
        FileJsonHelper.addEntryToJsonFile(early);

        assertEquals(Arrays.asList(early, late).toString(), FileJsonHelper.getList().toString());

        // Overwrites the data file with one entry that has only an _id. getList then returns
        // nothing, and the file is gone afterwards.
        Util.writeToFile(FileApp.FILE_DATA_FILE, "{\"0\": {\"_id\": 0}}");
        assertTrue(FileJsonHelper.getList().isEmpty());
        assertFalse(FileApp.FILE_DATA_FILE.exists());
    }

    /**
     * Builds a cached group by hand. Its date text depends on the duration, so groups differ in
     * their printed form, and the file list is a mutable copy of the arguments.
     */
    private static Type group(int id, AppConfig.FileType type, long duration, String parent, String... files) {
        Type t = new Type();
        t.id = id;
        t.type = type;
        t.duration = duration;
        t.parent = parent;
        t.date = "label " + duration;
        t.files = new ArrayList<>(Arrays.asList(files));
        return t;
    }

    @Test
    public void copyAndMoveIntoTheChosenFolderKeepANameThatIsTaken() throws Exception {
        // Target already holds a.txt and b.txt, so every copy or move into it collides with a
        // taken name. make writes "data of " plus the relative path, which the reads below use to
        // tell the files apart.
        File taken = make("Target/a.txt", DAY);
        make("Target/b.txt", DAY);
        File a = make("Src/a.txt", MINUTE);
        File b = make("Src/b.txt", MINUTE);
        AppCompatActivity home = launch();
        FileBroadCastManager files = new FileBroadCastManager();
        files.init(home, null, null);

        // Each operation is followed by choose, which picks Target in the folder choice the
        // handler shows.
        new FileHandler().selectTargetAndPerformOperation(home, listener, files, new ArrayList<>(Arrays.asList(a)), R.id.copy);
        choose(home, "Target");
        new FileHandler().selectTargetAndPerformOperation(home, listener, files, new ArrayList<>(Arrays.asList(a)), R.id.copy);
        choose(home, "Target");
        new FileHandler().selectTargetAndPerformOperation(home, listener, files, new ArrayList<>(Arrays.asList(b)), R.id.cut);
        choose(home, "Target");

        File target = taken.getParentFile();
        // The existing a.txt keeps its data. The two copies of a become "a (1).txt" and "a
        // (2).txt", the moved b becomes "b (1).txt", the copied source stays, the moved one is
        // gone, and each operation called the listener once.
        assertEquals("data of Target/a.txt", Util.readFromFile(taken));
        assertEquals("data of Src/a.txt", Util.readFromFile(new File(target, "a (1).txt")));
        assertEquals("data of Src/a.txt", Util.readFromFile(new File(target, "a (2).txt")));
        assertEquals("data of Src/b.txt", Util.readFromFile(new File(target, "b (1).txt")));
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertEquals(3, resets.size());
    }

    @Test
    public void deleteWaitsForTheConfirmation() throws Exception {
        File file = make("x.txt", MINUTE);
        // The folder to delete is Old, which holds a nested folder with a file, so delete has to
        // remove a non-empty tree.
        File folder = make("Old/inner/y.txt", MINUTE).getParentFile().getParentFile();
        AppCompatActivity home = launch();
        FileBroadCastManager files = new FileBroadCastManager();
        files.init(home, null, null);
        ArrayList<File> both = new ArrayList<>(Arrays.asList(file, folder));

        new FileHandler().selectTargetAndPerformOperation(home, listener, files, both, R.id.delete);
        // The second text of the dialog is the delete warning, shown before anything is removed.
        assertEquals(home.getString(R.string.alert_message_delete), texts(dialogView()).get(1));
        // Declining leaves both the file and the folder in place, and the listener is never
        // called.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(file.exists() && folder.exists());
        assertTrue(resets.isEmpty());

        new FileHandler().selectTargetAndPerformOperation(home, listener, files, both, R.id.delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists() || folder.exists());
        assertFalse(resets.isEmpty());
    }

    @Test
    public void detailsShowOneFileOrTheCountAndTotalSizeOfSeveral() throws Exception {
        File file = make("Docs/report.txt", HOUR);
        File one = make("Docs/Sub/one.txt", HOUR);
        File two = make("Docs/Sub/two.txt", HOUR);
        AppCompatActivity home = launch();
        // Left without init here, unlike the copy and delete tests.
        FileBroadCastManager files = new FileBroadCastManager();

        // For one file the dialog lists name, absolute path, size in bytes with a " B" suffix and
        // the modified time in the default date-time format.
        new FileHandler().selectTargetAndPerformOperation(home, listener, files, new ArrayList<>(Arrays.asList(file)), R.id.details);
        assertEquals(Arrays.asList(home.getString(R.string.details), "Name", "report.txt", "Path", file.getAbsolutePath(),
                "Size", file.length() + " B", "Modified", DateFormat.getDateTimeInstance().format(new Date(file.lastModified())), "OK"),
                texts(dialogView()));

        // For a file plus the Sub folder it shows only the item count, 2, and a size that adds
        // report.txt to both files inside Sub.
        new FileHandler().selectTargetAndPerformOperation(home, listener, files, new ArrayList<>(Arrays.asList(file, one.getParentFile())), R.id.details);
        assertEquals(Arrays.asList(home.getString(R.string.details), "Items", "2", "Size",
                (file.length() + one.length() + two.length()) + " B", "OK"), texts(dialogView()));
    }
}
