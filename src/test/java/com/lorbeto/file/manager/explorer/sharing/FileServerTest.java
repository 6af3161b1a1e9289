package com.lorbeto.file.manager.explorer.sharing;

import static com.lorbeto.file.manager.explorer.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.TestHost;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.User;
import com.lorbeto.file.manager.explorer.sender.FileServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FileServer routes a peer's phone calls: what they store, answer and tell the open screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServerTest {

    private FileServer server;
    /**
     * Events in the order they reach the main thread. Tests index into it, so the order of posts
     * matters.
     */
    private final List<Object> told = new ArrayList<>();

    /**
     * Delivered on the main thread, which is why the tests wait with waitFor instead of reading
     * told at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(User user) {
        told.add(user);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(ShareChatItem item) {
        told.add(item);
    }

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        server = new FileServer();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    /** An upload of one file as a peer starts it; its body is written to getOutputStream(). */
    private static HttpURLConnection uploading(String name, String content) throws Exception {
        // Fixed-length streaming declares the body's size up front and sends data only as it is
        // written, so a test can pause partway through an upload.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888/upload").openConnection();
        c.setDoOutput(true);
        c.setReadTimeout(3000);
        c.setFixedLengthStreamingMode(body(name, content).length);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        c.setRequestProperty("send_name", name);
        // The send_ headers describe the upload as a DOC of the given name and size. send_id comes
        // from nanoTime, so every upload has its own id.
        c.setRequestProperty("send_file_type", "" + AppConfig.FileType.DOC.getValue());
        c.setRequestProperty("send_size", "" + content.length());
        c.setRequestProperty("send_id", "" + System.nanoTime());
        return c;
    }

    private static byte[] body(String name, String content) throws Exception {
        // One multipart part named "upload" inside boundary XyZ, which matches the Content-Type
        // header above. The closing boundary adds "--". The trailer "\r\n--XyZ--\r\n" is 11 bytes
        // long.
        return ("--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes("UTF-8");
    }

    private static JSONObject upload(String name, String content) throws Exception {
        HttpURLConnection c = uploading(name, content);
        c.getOutputStream().write(body(name, content));
        // Reading the input stream completes the request. The server's answer is parsed as JSON.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void uploadIsStoredUnderItsTypeAndAnExistingNameIsKept() throws Exception {
        JSONObject first = upload("notes.txt", "first");
        JSONObject second = upload("notes.txt", "second");
        // The first upload keeps its own name in the DOC folder and is answered with that absolute
        // path.
        File stored = Sharing.received("DOC", "notes.txt");
        assertEquals(stored.getAbsolutePath(), first.getString("send_path"));
        assertEquals("first", Util.readFromFile(stored));
        File renamed = new File(second.getString("send_path"));
        assertEquals(stored.getParentFile(), renamed.getParentFile());
        // The second upload of the same name lands in the same folder as notes_ plus three
        // characters, leaving the first file untouched.
        assertTrue(renamed.getName(), renamed.getName().matches("notes_...\\.txt"));
        assertEquals("second", Util.readFromFile(renamed));
        // At least one post per upload, and the first describes the received DOC as coming from
        // the other side.
        waitFor(() -> told.size() >= 2);
        ShareChatItem item = (ShareChatItem) told.get(0);
        assertEquals(AppConfig.FileType.DOC, item.fileType);
        assertTrue(item.is_other);
    }

    @Test
    public void uploadIsToldDoneOnlyOnceAllItsDataHasArrived() throws Exception {
        String content = "0123456789012345678901234567890123456789";
        byte[] body = body("slow.txt", content);
        HttpURLConnection c = uploading("slow.txt", content);
        OutputStream out = c.getOutputStream();
        // Holding back the last 30 bytes withholds the 11-byte trailer and the last 19 of the 40
        // content characters, so only 21 have been sent.
        out.write(body, 0, body.length - 30);
        out.flush();
        File stored = Sharing.received("DOC", "slow.txt");
        // Once part of the file is on disk and an item has been posted, that item must still
        // report less than 100 percent.
        waitFor(() -> stored.length() > 0 && !told.isEmpty());
        ShareChatItem item = (ShareChatItem) told.get(0);
        assertTrue(item.progress < 100);
        out.write(body, body.length - 30, 30);
        c.getInputStream().readAllBytes();
        // The test keeps the item it got from told and waits for that same object to reach 100 and
        // a positive duration, so the server updates the posted item in place.
        waitFor(() -> item.progress == 100 && item.duration > 0);
        assertEquals(content, Util.readFromFile(stored));
    }

    @Test
    public void connectDisconnectAndMessageAnswerAndTellTheScreen() throws Exception {
        String answer = Sharing.http("POST", "/connect", "data_basename=LorbeTo-Pixel&data_ip=127.0.0.1&data_avatar_id=avatar_3");
        // The /connect answer carries this phone's own base name and the IP.
        assertTrue(answer, answer.contains("\"data_basename\": \"LorbeTo-robolectric\"") && answer.contains("127.0.0.1"));
        answer = Sharing.http("POST", "/disconnect", "data_basename=LorbeTo-Pixel&data_ip=127.0.0.1&data_avatar_id=avatar_3");
        assertTrue(answer, answer.contains("LorbeTo-robolectric"));
        answer = Sharing.http("POST", "/message", "send_name=hi&send_id=42&send_username=LorbeTo-Pixel&data_avatar_id=avatar_3");
        assertTrue(answer, answer.contains("result"));
        // Three posts in order: a User for the connect, a DISCONNECT item naming the peer, and the
        // message. The message's text and timestamp come from send_name and send_id.
        waitFor(() -> told.size() == 3);
        User sender = (User) told.get(0);
        assertEquals("LorbeTo-Pixel 127.0.0.1 avatar_3", sender.username + " " + sender.ip + " " + sender.avatar_id);
        ShareChatItem gone = (ShareChatItem) told.get(1);
        assertEquals(AppConfig.ShareChatItemType.DISCONNECT, gone.type);
        assertEquals("LorbeTo-Pixel just disconnected", gone.msg);
        ShareChatItem message = (ShareChatItem) told.get(2);
        assertEquals("hi 42 true", message.msg + " " + message.timestamp + " " + message.is_other);
    }

    @Test
    public void contactWithNoPathIsListedAsItsVCard() throws Exception {
        // A contact item with no file path. The list must still name it and offer it as a vcard.
        SendItem contact = new SendItem();
        contact.setType(AppConfig.FileType.CONTACT);
        contact.setName("Ann Lee");
        contact.setContactName("Ann Lee");
        contact.setContactNumber("555-0101");
        server.addSendItems(new ArrayList<>(Arrays.asList(contact)));
        String list = Sharing.http("GET", "/list", null);
        assertTrue(list, list.contains("Ann Lee") && list.contains("vcard"));
    }
}
