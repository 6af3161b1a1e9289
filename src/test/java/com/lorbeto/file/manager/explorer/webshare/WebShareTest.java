/*
 * Robolectric tests that start the web share from the app's UI and then request pages from its
 * server through Browser. They check the HTML page, each download, the thumbnails and the /list
 * JSON. Files are written to the emulated external storage with Ui.file. They reach the share in
 * one of two ways: through Add more, where addMore runs FileSelectActivity and feeds its result
 * back, or through the file manager's share menu in webShareFromFileManager. Every request is made
 * while the InviteActivity controller is still open. Links in the page keep raw spaces, so spaces
 * are replaced with %20 before the request.
 */
package com.lorbeto.file.manager.explorer.webshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Environment;

import com.andexert.library.RippleView;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.FileSelectActivity;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.IconizedMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web share to a browser: the app's FileServer on 127.0.0.1:8888 serves the page built from
 * assets/files/index.html, each file's download and thumbnail, and /list.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareTest {

    File dir;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // The external storage root, taken fresh after TestHost.setUp for each test. Every file
        // path the tests build starts here.
        dir = Environment.getExternalStorageDirectory();
    }

    /**
     * Opens the web share from the drawer, adds files in two rounds, and checks that the page
     * lists and serves all of them.
     */
    @Test
    public void drawerWebShareServesThePickedFiles() throws Exception {
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup()) {
            try (ActivityController<InviteActivity> invite = Robolectric.buildActivity(InviteActivity.class,
                    Ui.drawer(home.get(), R.id.web_share)).setup()) {
                assertEquals(invite.get().getString(R.string.web_share), invite.get().getSupportActionBar().getTitle());
                // The server answers as soon as the screen is set up, with a count of 0 before any
                // file is picked.
                assertTrue(Browser.get("/").text().contains("<h3> Files 0</h3>"));

                // The names hold spaces, parentheses and brackets, so the links must still
                // download. The second round must add to the first round, not replace it, which
                // gives 3 files.
                addMore(invite, Ui.file("my notes (1).txt", "hello web"), Ui.file("plain.txt", "plain"));
                addMore(invite, Ui.file("later [2].txt", "added later"));

                String page = Browser.get("/").text();
                assertTrue(page, page.contains("<h3> Files 3</h3>"));
                // The downloads come back in link order, which must match the order in which the
                // files were added.
                assertEquals(Arrays.asList("hello web", "plain", "added later"), downloads(page));
            }
        }
    }

    /** The file manager's Web share: a folder lists the files inside it, an APK its app's name. */
    @Test
    public void pageListsFolderContentsAndApksByName() throws Exception {
        // The folder holds note.txt and a nested "day 1/plan.txt". Together with the APK, the page
        // must count 3 files, so both files inside the folder are listed, the nested one too.
        File folder = new File(dir, "trip");
        Ui.file("trip/note.txt", "note");
        Ui.file("trip/day 1/plan.txt", "plan");
        File apk = new File(dir, "app.apk");
        // The APK is a copy of this app's own installed package, so its label is this app's: the
        // page shows it as File Manager.
        Util.copyFile(new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir), apk);
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup();
             ActivityController<InviteActivity> invite = webShareFromFileManager(home.get(), folder, apk)) {
            String page = Browser.get("/").text();
            assertTrue(page.contains("<h3> Files 3</h3>"));
            // The note is shown without its extension, and its 4 bytes of content show as "4 B".
            assertTrue(page.contains("<h4 class=\"ui-nowrap\">note</h4><h4 class=\"ui-nowrap\">4 B</h4>"));
            assertTrue(page.contains("<h4 class=\"ui-nowrap\">File Manager</h4>"));
            // The expected link uses the app's package name as its folder, and the label with its
            // space turned into an underscore: File Manager becomes File_Manager.apk.
            String apkLink = "file/" + invite.get().getPackageName() + "/File_Manager.apk";
            assertTrue(page.contains("<a href=\"" + apkLink + "\">"));

            Browser download = Browser.get("/" + apkLink);
            assertEquals("application/vnd.android.package-archive", download.type);
            // The bytes served must match the copied APK exactly.
            assertArrayEquals(Files.readAllBytes(apk.toPath()), download.body);
            // an app whose icon is drawn, as an adaptive or vector icon is, not a bitmap
            GradientDrawable icon = new GradientDrawable();
            icon.setSize(48, 48);
            shadowOf(home.get().getPackageManager()).setApplicationIcon(home.get().getPackageName(), icon);
            // A PNG file starts with the byte 0x89 and then the ASCII letters PNG. Reading 3 bytes
            // from offset 1 therefore checks that a PNG was encoded even though the icon has no
            // bitmap.
            assertEquals("PNG", new String(Browser.get("/thumb/" + home.get().getPackageName()).body, 1, 3, "US-ASCII"));
            // Takes the thumb link that comes at most 200 characters before the note's name
            // heading. \w+ expects the thumb id to be made only of word characters. A text file
            // must also get a PNG thumbnail.
            Matcher note = Pattern.compile("<img src=\"(thumb/\\w+)\">.{0,200}<h4 class=\"ui-nowrap\">note<").matcher(page);
            assertTrue(note.find());
            Browser thumb = Browser.get("/" + note.group(1));
            assertEquals("PNG", new String(thumb.body, 1, 3, "US-ASCII"));
            Browser text = Browser.get("/" + link(page, "note.txt"));
            assertEquals("text/plain", text.type);
            assertEquals("note", text.text());
        }
    }

    /**
     * /list returns the shared files as a JSON array, in the order they were passed, and its
     * download URLs work.
     */
    @Test
    public void listGivesTheSameFilesAsJsonWithWorkingLinks() throws Exception {
        File notes = Ui.file("my notes (1).txt", "hello web");
        File song = Ui.file("song.mp3", "la la");
        try (ActivityController<StartFileManagerActivity> home = Robolectric.buildActivity(StartFileManagerActivity.class).setup();
             ActivityController<InviteActivity> invite = webShareFromFileManager(home.get(), notes, song)) {
            // The page is requested once before /list, and its result is not used.
            Browser.get("/");
            JSONArray list = new JSONArray(Browser.get("/list").text());
            assertEquals(2, list.length());
            JSONObject first = list.getJSONObject(0);
            assertEquals("my notes (1).txt", first.getString("data_basename"));
            assertEquals(notes.getPath(), first.getString("data_path"));
            // 9 is the byte length of "hello web".
            assertEquals(9, first.getLong("data_size"));
            assertEquals("text/plain", first.getString("data_mime"));
            // The type comes from the extension: .mp3 gives AUDIO and audio/mpeg.
            assertEquals("AUDIO", list.getJSONObject(1).getString("data_type"));
            assertEquals("audio/mpeg", list.getJSONObject(1).getString("data_mime"));
            // The first URL holds spaces, so they become %20. song.mp3 has none, so its URL is
            // used as it is.
            Browser download = Browser.get("/" + first.getString("data_download_url").replace(" ", "%20"));
            assertEquals("text/plain", download.type);
            assertEquals("hello web", download.text());
            assertEquals("la la", Browser.get("/" + list.getJSONObject(1).getString("data_download_url")).text());
        }
    }

    /**
     * Opens the file handler's share dialog, anchored at the toolbar, and fires its web item as a
     * tap would. It then builds InviteActivity from the intent the home started. The returned
     * controller is already set up, and the caller closes it.
     */
    private ActivityController<InviteActivity> webShareFromFileManager(StartFileManagerActivity home, File... files) {
        FileHandler handler = new FileHandler();
        handler.showShareDialog(home, home.findViewById(R.id.toolbar), new ArrayList<>(Arrays.asList(files)));
        // The popup is read from the private field named "PopupMenu" by reflection, so renaming
        // that field breaks this helper.
        IconizedMenu menu = ReflectionHelpers.getField(handler, "PopupMenu");
        menu.getMenu().performIdentifierAction(R.id.action_web, 0);
        return Robolectric.buildActivity(InviteActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** Add more: picks the files in FileSelectActivity and hands them back to the web share. */
    private void addMore(ActivityController<InviteActivity> controller, File... files) {
        InviteActivity invite = controller.get();
        Ui.tap((RippleView) invite.findViewById(R.id.ripple_share_layout));
        // The tap must start FileSelectActivity for a result. The invite is then paused and
        // stopped, as it would be behind another activity.
        ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
        controller.pause().stop();
        assertEquals(FileSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        try (ActivityController<FileSelectActivity> select = Robolectric.buildActivity(FileSelectActivity.class, pick.intent)) {
            // The caller is set before setup, so it is in place from the first lifecycle call.
            shadowOf(select.get()).setCallingActivity(invite.getComponentName());
            select.setup();
            for (File file : files) {
                SendItem item = new SendItem();
                item.setPath(file.getPath());
                item.setName(file.getName());
                // The type is derived from the extension, as the picker would set it, so
                // "plain.txt" gets the same type that a .txt file gets.
                item.setType(Util.getFileType(Util.getExtFromFileName(file.getName())));
                select.get().onItemSelected(item, true);
            }
            // Send sets the picker's result code and intent, which are read back below.
            select.get().findViewById(R.id.send).performClick();
            controller.restart();
            // The result is delivered after restart and before resume, the order Android uses for
            // onActivityResult.
            shadowOf(invite).receiveResult(pick.intent, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
            controller.resume();
        }
    }

    /** Follows each download link of the page as a browser does, and gives the texts. */
    private static ArrayList<String> downloads(String page) throws Exception {
        ArrayList<String> texts = new ArrayList<>();
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">").matcher(page);
        while (link.find()) {
            Browser download = Browser.get("/" + link.group(1).replace(" ", "%20"));
            assertEquals(200, download.code);
            texts.add(download.text());
        }
        return texts;
    }

    private static String link(String page, String name) {
        // The name is quoted, so dots, spaces and brackets match literally, and the first match is
        // used. The assertion fails if the page has no such link.
        Matcher link = Pattern.compile("<a href=\"(file/\\w+/" + Pattern.quote(name) + ")\">").matcher(page);
        assertTrue(link.find());
        return link.group(1);
    }
}

