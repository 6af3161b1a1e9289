/*
 * Drives the nearby-sharing screens through Robolectric as a user would: the drawer hub, the
 * receive wait screen, the chat screen, the file picker and its list adapters. Each test opens
 * screens with the Ui and Sharing helpers, then checks shown text, the intents started, rows in
 * DbOpenHelper.TABLE and the files that land in the received folders. Since the peer is this same
 * process, a send is proven by reading what arrived through Sharing.received, and a peer's request
 * is played with Sharing.http. Server work runs off the main thread, so results are awaited with
 * waitFor or settle rather than read at once.
 */
package com.lorbeto.file.manager.explorer.sharing;

import static com.lorbeto.file.manager.explorer.Ui.waitFor;
import static com.lorbeto.file.manager.explorer.sharing.Sharing.count;
import static com.lorbeto.file.manager.explorer.sharing.Sharing.settle;
import static com.lorbeto.file.manager.explorer.sharing.Sharing.texts;
import static com.lorbeto.file.manager.explorer.sharing.Sharing.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.support.v7.app.AppCompatActivity;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.ContactsProvider;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.ReceiveWaitActivity;
import com.lorbeto.file.manager.explorer.adapters.StartSelectAdapter;
import com.lorbeto.file.manager.explorer.adapters.send.ContactSelectAdapter;
import com.lorbeto.file.manager.explorer.adapters.send.StartAppAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.helper.MemoryInfo;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.User;
import com.lorbeto.file.manager.explorer.activities.FileSelectActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.fragments.send.FileSelectFragment;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.view.IconizedMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The nearby-sharing jobs as a user starts them, each phone reaching the other on loopback: this
 * app's FileServer on 127.0.0.1:8888 is the peer, so in one process it both sends and receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharingJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the host state TestHost prepares.
        TestHost.setUp();
    }

    /**
     * Opens the hub the way a user does, from the drawer's fast_share item, and hands back the
     * created activity.
     */
    private Activity hub() throws Exception {
        return Ui.fromDrawer(R.id.fast_share, SendReceiveActivity.class).get();
    }

    @Test
    public void hubCountsFromTableAndOpensSendReceiveInvite() throws Exception {
        // Rows go straight into the table before the hub opens, so the counts can only come from
        // the table and not from any transfer.
        SQLiteDatabase db = new DbOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Expected counts traced from these rows: image 2 from timestamps 1 and 2, apk 1 from 3,
        // video 0 even though row 4 is a video, because it is marked is_other, music 0, and inbox
        // 1.
        row(db, 1, AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false);
        row(db, 2, AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false);
        row(db, 3, AppConfig.ShareChatItemType.FILE, AppConfig.FileType.APK, false);
        row(db, 4, AppConfig.ShareChatItemType.FILE, AppConfig.FileType.VIDEO, true);
        row(db, 5, AppConfig.ShareChatItemType.MESSAGE, AppConfig.FileType.NONE, false);
        ActivityController<SendReceiveActivity> screen = Ui.fromDrawer(R.id.fast_share, SendReceiveActivity.class);
        final Activity hub = screen.get();
        // Counts fill in asynchronously, so the test first waits for the image count to reach 2
        // and then reads the others directly.
        waitFor(() -> "2".equals(shown(hub, R.id.image_count)));
        assertEquals("1", shown(hub, R.id.apk_count));
        assertEquals("0", shown(hub, R.id.video_count));
        assertEquals("0", shown(hub, R.id.music_count));
        assertEquals("1", shown(hub, R.id.inbox_count));
        // While the hub is paused, a sixth image row is added and Sharing.trigger is fired; the
        // count still reading 2 shows a paused hub does not refresh.
        screen.pause();
        row(db, 6, AppConfig.ShareChatItemType.FILE, AppConfig.FileType.IMAGE, false);
        db.close();
        Sharing.trigger(hub);
        assertEquals("2", shown(hub, R.id.image_count));

        // Each of the three buttons starts exactly one screen, and send marks its intent with
        // START_FILE_SENDER set to true.
        hub.findViewById(R.id.button_send).performClick();
        Intent send = shadowOf(hub).getNextStartedActivity();
        assertEquals(ShareChatConnectActivity.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra("START_FILE_SENDER", false));
        hub.findViewById(R.id.button_receive).performClick();
        assertEquals(ReceiveWaitActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.button_invite).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a ShareChatItem carrying only timestamp, type, fileType and is_other, and inserts
     * what build produces; callers pass timestamps 1 to 6, so no two rows share one.
     */
    private static void row(SQLiteDatabase db, long timestamp, AppConfig.ShareChatItemType type, AppConfig.FileType fileType, boolean other) {
        ShareChatItem item = new ShareChatItem();
        item.timestamp = timestamp;
        item.type = type;
        item.fileType = fileType;
        item.is_other = other;
        db.insert(DbOpenHelper.TABLE, null, item.build());
    }

    /**
     * Lays out the whole window with Ui.layout first and then reads the text of the view with the
     * given id.
     */
    private static String shown(Activity activity, int id) {
        View screen = activity.getWindow().getDecorView();
        Ui.layout(screen, 2560);
        return Ui.text(screen, id);
    }

    @Test
    public void receiveShowsOpenSendersConnectsAndOpensChatForSender() throws Exception {
        // Three scan results: an open network with the app's name prefix, a WPA2-locked one with
        // the same prefix, and an open one without it; only the first may be listed.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("LorbeTo-Pixel", "02:00:00:00:00:02", "[ESS]", 0, 2412),
                ShadowScanResult.newInstance("LorbeTo-Locked", "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", 0, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:04", "[ESS]", 0, 2412)));
        Activity hub = hub();
        hub.findViewById(R.id.button_receive).performClick();
        ActivityController<ReceiveWaitActivity> wait = Robolectric.buildActivity(ReceiveWaitActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        List<String> shown = texts(wait.get());
        assertTrue(shown.contains("LorbeTo-Pixel"));
        assertFalse(shown.contains("LorbeTo-Locked") || shown.contains("Cafe"));
        // Opening the wait screen is what starts the server.
        assertTrue(Sharing.serving());
        // A full pause, stop, start and resume cycle runs first, so the invite button is checked
        // on a screen the user has returned to.
        wait.pause().stop().start().resume();
        wait.get().findViewById(R.id.button_invite).performClick();
        assertEquals(InviteActivity.class.getName(), shadowOf(wait.get()).getNextStartedActivity().getComponent().getClassName());

        // Tapping new_device beside the listed network adds it as a configured network and enables
        // it; the stored SSID carries quotes, as WifiConfiguration requires.
        Sharing.tapNear(wait.get().getWindow().getDecorView(), "LorbeTo-Pixel", R.id.new_device);
        assertEquals("\"LorbeTo-Pixel\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(shadowOf(wifi).isNetworkEnabled(wifi.getConfiguredNetworks().get(0).networkId));

        // Plays the sender's side: a /connect with its name, address and avatar; the reply carries
        // this device's own name.
        String answer = Sharing.http("POST", "/connect", "data_basename=LorbeTo-Pixel&data_ip=127.0.0.1&data_avatar_id=avatar_3");
        assertTrue(answer.contains("LorbeTo-robolectric"));
        // That connect makes the wait screen finish and start the chat with a User named after the
        // sender.
        waitFor(() -> wait.get().isFinishing());
        Intent open = shadowOf(wait.get()).getNextStartedActivity();
        assertEquals("LorbeTo-Pixel", ((User) open.getParcelableExtra("data")).username);
        wait.pause().stop().destroy();
        // The chat opens showing tap_to_send, and destroying it is what stops the server.
        ActivityController<ShareChatConnectActivity> chat = Robolectric.buildActivity(ShareChatConnectActivity.class, open).setup();
        assertTrue(texts(chat.get()).contains(chat.get().getString(R.string.tap_to_send)));
        chat.pause().stop().destroy();
        assertFalse(Sharing.serving());
    }

    @Test
    public void receiveCloseStopsItsServer() throws Exception {
        Activity hub = hub();
        hub.findViewById(R.id.button_receive).performClick();
        ActivityController<ReceiveWaitActivity> wait = Robolectric.buildActivity(ReceiveWaitActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        wait.get().findViewById(R.id.close).performClick();
        assertTrue(wait.get().isFinishing());
        assertFalse(Sharing.serving());
        wait.pause().stop().destroy();
    }

    @Test
    public void sendConnectsToPeerSendsPickedFileAndClosesHome() throws Exception {
        // The file's content is exactly 10 bytes, which is the size awaited at the receiving end
        // and the "10 B" shown in the chat.
        Ui.file("Movies/trip.mp4", "ten bytes!");
        Activity hub = hub();
        hub.findViewById(R.id.button_send).performClick();
        ActivityController<ShareChatConnectActivity> chat = Sharing.sender(shadowOf(hub).getNextStartedActivity());
        // After a settle of one second, exactly one "just connected" line must show, not one per
        // connect attempt.
        settle(1000);
        assertEquals(1, count(texts(chat.get()), "just connected"));

        ActivityController<FileSelectActivity> picker = Sharing.picker(chat.get());
        ((ViewPager) picker.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> withText(picker.get().getWindow().getDecorView(), "Movies") != null);
        Sharing.tapNear(picker.get().getWindow().getDecorView(), "Movies", R.id.base);
        picker.get().findViewById(R.id.send).performClick();
        // Sharing.pickResult hands the picker's result back to the chat, which starts the
        // transfer.
        Sharing.pickResult(chat.get(), picker.get());
        File received = Sharing.received("VIDEO", "trip.mp4");
        waitFor(() -> received.length() == 10 && texts(chat.get()).contains("10 B"));
        assertEquals("ten bytes!", Util.readFromFile(received));
        settle(500);
        // After a further settle, the VIDEO folder still holds one file, so the pick was sent only
        // once.
        assertEquals(1, Sharing.received("VIDEO", "").list().length);
        // The chat row is looked up by the file name stored in msg, and its progress must read 100
        // once the transfer ends.
        Cursor row = new DbOpenHelper(chat.get()).getReadableDatabase().rawQuery("SELECT * FROM " + DbOpenHelper.TABLE + " WHERE msg = ?", new String[]{"trip.mp4"});
        assertTrue(row.moveToFirst());
        assertEquals(100, row.getInt(row.getColumnIndex(DbOpenHelper.PROGRESS)));
        row.close();

        // Home asks for confirmation; the positive button leads to StartFileManagerActivity,
        // finishes the chat and stops the server.
        shadowOf(chat.get()).clickMenuItem(android.R.id.home);
        Ui.press(DialogInterface.BUTTON_POSITIVE);
        settle(100);
        assertEquals(StartFileManagerActivity.class.getName(), shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.get().isFinishing());
        assertFalse(Sharing.serving());
        chat.pause().stop().destroy();
    }

    @Test
    public void fastShareSendsSelectionOnceToPeerThatJoinsAndLaterPicksOnce() throws Exception {
        // Starts from the home screen's share dialog instead of the hub, with the same 10-byte
        // file.
        File video = Ui.file("Movies/trip.mp4", "ten bytes!");
        AppCompatActivity home = Ui.launch();
        FileHandler handler = new FileHandler();
        handler.showShareDialog(home, home.findViewById(R.id.toolbar), new ArrayList<>(Arrays.asList(video)));
        // The share popup sits in a private field named PopupMenu, read by reflection so the
        // fast-share item can be fired.
        Field popup = FileHandler.class.getDeclaredField("PopupMenu");
        popup.setAccessible(true);
        ((IconizedMenu) popup.get(handler)).getMenu().performIdentifierAction(R.id.action_fast, 0);
        ActivityController<ShareChatConnectActivity> chat = Sharing.sender(shadowOf(home).getNextStartedActivity());
        File folder = Sharing.received("VIDEO", "");
        // The selection made before the chat opened must arrive without any pick in the chat.
        waitFor(() -> folder.exists() && folder.list().length == 1);

        ActivityController<FileSelectActivity> picker = Sharing.picker(chat.get());
        ((ViewPager) picker.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> withText(picker.get().getWindow().getDecorView(), "Movies") != null);
        Sharing.tapNear(picker.get().getWindow().getDecorView(), "Movies", R.id.base);
        picker.get().findViewById(R.id.send).performClick();
        Sharing.pickResult(chat.get(), picker.get());
        // A later pick adds exactly one more file: after a further second the folder holds 2, so
        // the first selection is not sent again.
        waitFor(() -> folder.list().length >= 2);
        settle(1000);
        assertEquals(2, folder.list().length);
        chat.pause().stop().destroy();
    }

    @Test
    public void chatSendsMessageToPeerAndRefusesEmptyOne() throws Exception {
        ActivityController<ShareChatConnectActivity> chat = Sharing.receiver(hub());
        Activity screen = chat.get();
        // The chat button reveals the message layout.
        screen.findViewById(R.id.chat).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message_layout).getVisibility());
        EditText box = (EditText) screen.findViewById(R.id.editText);
        // Sending with an empty box sets the write_msg error on it and sends nothing.
        screen.findViewById(R.id.send_action).performClick();
        assertEquals(screen.getString(R.string.write_msg), box.getError().toString());

        box.setText("see you at noon");
        screen.findViewById(R.id.send_action).performClick();
        assertTrue(texts(screen).contains("see you at noon"));
        // Loopback: the peer's copy of the message has the sender's timestamp, so it takes over
        // the sender's own row; the row turns is_other once the peer's /message has arrived.
        SQLiteDatabase db = new DbOpenHelper(screen).getReadableDatabase();
        waitFor(() -> DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM " + DbOpenHelper.TABLE
                + " WHERE msg = ? AND is_other = 1", new String[]{"see you at noon"}) == 1);
        // The message shows once on screen, not once for the sender's copy and once for the
        // peer's.
        assertEquals(1, count(texts(screen), "see you at noon"));
        // a receiver runs no hotspot poll; then the only peer leaves and a message finds no one
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_HOTSPOT_CLIENTS_CHANGED"));
        // The settle leaves time for any reaction to the broadcast before the peer's /disconnect
        // is played.
        settle(500);
        Sharing.http("POST", "/disconnect", "data_basename=LorbeTo-Pixel&data_ip=127.0.0.1&data_avatar_id=avatar_3");
        // The disconnect shows exactly one "just disconnected" line.
        waitFor(() -> count(texts(screen), "just disconnected") == 1);
        box.setText("anyone there?");
        screen.findViewById(R.id.send_action).performClick();
        // With no peer left, a new message still appears in the chat.
        assertTrue(texts(screen).contains("anyone there?"));
        chat.pause().stop().destroy();
    }

    @Test
    public void pickerTabsReturnPicksAndContactGoesAsVCard() throws Exception {
        // Registers the test ContactsProvider under the contacts authority so the Contacts tab
        // reads the rows added below.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // The contacts are inserted out of order; the assertion on the list order below shows the
        // tab sorts them by name.
        contact("Bob Stone", "555-0199");
        contact("Ann Lee", "555-0101");
        Ui.file("DCIM/beach.jpg", "jpeg");
        ActivityController<ShareChatConnectActivity> chat = Sharing.receiver(hub());
        ActivityController<FileSelectActivity> picker = Sharing.picker(chat.get());
        View screen = picker.get().getWindow().getDecorView();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.add(pager.getAdapter().getPageTitle(i).toString());
        // Tab order is fixed, which sets the indexes used here and in the other tests: 1 Videos, 2
        // Images, 5 Contacts.
        assertEquals(Arrays.asList("Files", "Videos", "Images", "Apps", "Music", "Contacts"), tabs);

        pager.setCurrentItem(2);
        waitFor(() -> withText(screen, "DCIM") != null);
        // back on the picker from another screen, the loaders hand their results over again
        picker.pause().stop().restart().start().resume();
        assertTrue(withText(screen, "DCIM") != null);
        // Tapping the DCIM folder's row on the Images tab picks the image inside it.
        Sharing.tapNear(screen, "DCIM", R.id.base);
        pager.setCurrentItem(5);
        waitFor(() -> withText(screen, "Ann Lee") != null);
        assertTrue(texts(screen).indexOf("Ann Lee") < texts(screen).indexOf("Bob Stone"));
        // The first contact is tapped once and the second twice; the second tap unpicks it, which
        // leaves two picks.
        Sharing.tapNear(screen, "Ann Lee", R.id.base);
        Sharing.tapNear(screen, "Bob Stone", R.id.base);
        Sharing.tapNear(screen, "Bob Stone", R.id.base);
        screen.findViewById(R.id.send).performClick();

        ArrayList<SendItem> picks = shadowOf(picker.get()).getResultIntent().getParcelableArrayListExtra("data");
        // Picks come back in order: the image first, then the single contact.
        assertEquals(2, picks.size());
        assertEquals("beach.jpg", picks.get(0).getName());
        assertEquals("Ann Lee", picks.get(1).getContactName());
        Sharing.pickResult(chat.get(), picker.get());
        // The contact travels as a vCard file in the CONTACT folder holding the name and number,
        // and the image arrives at its 4 bytes.
        File vcard = Sharing.received("CONTACT", "Ann Lee.vcard");
        waitFor(() -> vcard.exists() && Sharing.received("IMAGE", "beach.jpg").length() == 4);
        String text = Util.readFromFile(vcard);
        assertTrue(text, text.startsWith("BEGIN:VCARD") && text.contains("FN:Ann Lee") && text.contains("555-0101"));
        chat.pause().stop().destroy();
    }

    @Test
    public void pickerRowsOfEachKindBindAndContactsUnpickAndDrop() throws Exception {
        Activity activity = hub();
        // Each adapter gets a row created and bound through Sharing.bind, which must not fail for
        // the start-screen folder and app rows.
        Sharing.bind(new StartSelectAdapter(new ArrayList<Object>(Arrays.asList(new FolderType())), activity, null), activity, 1);
        Sharing.bind(new StartAppAdapter(activity, null, new ArrayList<Object>(Arrays.asList("Apps")), 0, false), activity, 0);
        ArrayList<SendItem> contacts = new ArrayList<>();
        for (String name : new String[]{"Ann", "Bob", "Cy"}) {
            contacts.add(new SendItem());
            contacts.get(contacts.size() - 1).setContactName(name);
        }
        ContactSelectAdapter adapter = new ContactSelectAdapter(contacts, activity);
        // Contact 0 is picked, and its holder is then rebound to the unpicked contact 1; the check
        // icon must switch back to gray_stroke.
        adapter.select(0);
        RecyclerView.ViewHolder row = Sharing.bind(adapter, activity, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(R.drawable.gray_stroke, shadowOf(((ImageView) row.itemView.findViewById(R.id.check)).getDrawable()).getCreatedFromResId());
        // With contacts 0 and 2 picked, deleting removes both and clears the selection: size 1
        // plus a count of 0 gives the 1 asserted.
        adapter.select(2);
        adapter.deleteSelectedItemsFromList();
        assertEquals("Bob", contacts.get(0).getContactName());
        assertEquals(1, contacts.size() + adapter.getSelectedItemsCount());

        // An emulated phone storage beside a mounted card whose volume list also holds an absent one.
        final File card = new File(activity.getCacheDir(), "card");
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        ContextWrapper phone = new ContextWrapper(activity) {
            @Override
            public File[] getExternalCacheDirs() {
                // Three cache dirs are returned: the emulated storage's, a null entry and the
                // mounted card's.
                return new File[]{activity.getExternalCacheDir(), null, card};
            }
        };
        // Exactly one path must come back from those three entries, and the null entry must not
        // break the scan.
        assertEquals(1, MemoryInfo.getSdCardPaths(phone, false).size());
    }

    @Test
    public void pickerListsDocumentsArchivesAndApkFilesAndSendsAnApkFile() throws Exception {
        File apk = Ui.file("Download/c.apk", "apk");
        Ui.file("Docs/a.pdf", "pdf");
        Ui.file("Docs/b.zip", "zip");
        // Opened without a caller, the picker's send starts the sender screen itself rather than
        // returning a result.
        FileSelectActivity picker = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        for (String name : Arrays.asList("a.pdf", "b.zip", "c.apk")) {
            // One FileSelectFragment per file kind, its type argument taken from the file's
            // extension through Util.getFileType, is added over the content view.
            Fragment tab = new FileSelectFragment();
            tab.setArguments(new Bundle());
            tab.getArguments().putInt("type", Util.getFileType(Util.getExtFromFileName(name)).getValue());
            picker.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            waitFor(() -> withText(tab.getView(), name) != null);
            // Only the APK is picked, so it alone must reach START_FILE_SENDER_FILES.
            if (name.equals("c.apk")) Sharing.tapNear(tab.getView(), name, R.id.base);
        }
        picker.findViewById(R.id.send).performClick();
        Intent send = shadowOf(picker).getNextStartedActivity();
        assertEquals(apk.getPath(), send.<SendItem>getParcelableArrayListExtra("START_FILE_SENDER_FILES").get(0).getUrl());
    }

    /**
     * Adds one phone row through the resolver, which the ContactsProvider registered in the test
     * serves.
     */
    private static void contact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    @Test
    public void infoShowsPhoneAndPeersAndSeveralPeersAreChosen() throws Exception {
        Ui.file("Movies/trip.mp4", "ten bytes!");
        ActivityController<ShareChatConnectActivity> chat = Sharing.receiver(hub());
        // The sender tells its receivers the whole group; the other receiver's address is a
        // second spelling of 127.0.0.1, so nothing leaves this machine.
        Sharing.http("POST", "/group", "data=" + URLEncoder.encode("[{data_basename:'LorbeTo-Pixel',data_ip:'127.0.0.1',data_avatar_id:avatar_3},"
                + "{data_basename:'LorbeTo-Tab',data_ip:'127.1',data_avatar_id:avatar_4},"
                + "{data_basename:'LorbeTo-robolectric',data_ip:'127.0.0.1',data_avatar_id:avatar_5}]", "UTF-8"));
        // The settle lets the group list from /group reach the chat before its info is opened.
        settle(300);
        shadowOf(chat.get()).clickMenuItem(R.id.action_info);
        settle(100);
        // The info dialog is the first fragment; it must show this device's name, "3 connected"
        // and both peers.
        List<String> info = texts(((DialogFragment) chat.get().getSupportFragmentManager().getFragments().get(0)).getDialog().getWindow().getDecorView());
        assertTrue(info.toString(), info.containsAll(Arrays.asList("LorbeTo-robolectric", "3 connected", "LorbeTo-Pixel", "LorbeTo-Tab")));

        ActivityController<FileSelectActivity> picker = Sharing.picker(chat.get());
        ((ViewPager) picker.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> withText(picker.get().getWindow().getDecorView(), "Movies") != null);
        Sharing.tapNear(picker.get().getWindow().getDecorView(), "Movies", R.id.base);
        picker.get().findViewById(R.id.send).performClick();
        // With several peers known, a pick opens a second dialog, the receiver chooser.
        Sharing.pickResult(chat.get(), picker.get());
        settle(100);
        View choose = ((DialogFragment) chat.get().getSupportFragmentManager().getFragments().get(1)).getDialog().getWindow().getDecorView();
        // Only the peer at 127.1 is chosen, then send is pressed.
        Sharing.tapNear(choose, "LorbeTo-Tab", R.id.selection);
        withText(choose, chat.get().getString(R.string.send)).performClick();
        // Every peer's address leads back here, so a single file in VIDEO after the settle shows
        // only the chosen peer was sent a copy.
        waitFor(() -> Sharing.received("VIDEO", "trip.mp4").length() == 10);
        settle(500);
        assertEquals(1, Sharing.received("VIDEO", "").list().length);
        chat.pause().stop().destroy();
    }
}
