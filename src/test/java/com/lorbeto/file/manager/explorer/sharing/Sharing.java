package com.lorbeto.file.manager.explorer.sharing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.Ui;
import com.lorbeto.file.manager.explorer.activities.FileSelectActivity;
import com.lorbeto.file.manager.explorer.activities.ReceiveWaitActivity;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.squareup.sqlbrite.BriteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What the sharing tests share: time for the FileServer and Ion to work on their own threads,
 * the texts a screen shows, requests to this phone's FileServer on 127.0.0.1:8888 as another
 * phone would make them, and a sender whose hotspot has found its peer.
 */
public class Sharing {

    /** Lets the other threads run for that long, handing their results to the main thread. */
    public static void settle(long millis) throws Exception {
        // The condition is only the clock, so the whole span is spent inside waitFor.
        long end = System.currentTimeMillis() + millis;
        Ui.waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Lays the view out at phone size and lists the texts it shows. */
    public static List<String> texts(View root) {
        // Lays the view out before reading, since a RecyclerView creates its rows only during
        // layout.
        Ui.layout(root, 2560);
        return Ui.texts(root);
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static int count(List<String> texts, String part) {
        // Counts texts that contain the part anywhere, so one text holding it twice still counts
        // once.
        int n = 0;
        for (String text : texts) if (text.contains(part)) n++;
        return n;
    }

    /** The view showing that text, laid out. */
    public static View withText(View root, String text) {
        Ui.layout(root, 2560);
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. The
        // first match wins, or null if none.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the view of that id nearest to the one showing the text, as in a row or a group. */
    public static void tapNear(View root, String text, int id) {
        // The text must be on screen. The climb stops at the first ancestor whose subtree holds a
        // view with that id, so the nearest row or group is tapped.
        View view = withText(root, text);
        while (view.findViewById(id) == null) view = (View) view.getParent();
        view.findViewById(id).performClick();
    }

    public static File received(String type, String name) {
        // The folder on external storage where the server keeps a received file of that type.
        return new File(Environment.getExternalStorageDirectory(), "LorbeTo/" + type + "/" + name);
    }

    /** A request to this phone's FileServer; headers come as name, value pairs. */
    public static String http(String method, String path, String form, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(3000);
        // Headers are read two at a time, so there must be an even number of them.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        // Only a non-null form is sent, as a url-encoded body. Without one the request has no
        // body.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // HttpURLConnection throws on an error status, so a failed request fails the test instead
        // of returning text.
        InputStream in = c.getInputStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    public static boolean serving() {
        // A connection that opens means something listens on the port. Any exception counts as not
        // serving.
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the send screen with the intent the app built, reports the hotspot on as the device
     * would, and waits until the phone in the hotspot's client table (this one) has connected.
     */
    public static ActivityController<ShareChatConnectActivity> sender(Intent send) throws Exception {
        final ActivityController<ShareChatConnectActivity> controller = Robolectric.buildActivity(ShareChatConnectActivity.class, send).setup();
        // Sends the hotspot state broadcast the send screen listens for.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        Ui.waitFor(() -> count(texts(controller.get()), "just connected") > 0);
        return controller;
    }

    /**
     * Opens Receive from the hub, lets a sender's /connect arrive as the sender phone would post it,
     * and opens the chat the Receive screen starts for that sender.
     */
    public static ActivityController<ShareChatConnectActivity> receiver(Activity hub) throws Exception {
        hub.findViewById(R.id.button_receive).performClick();
        ActivityController<ReceiveWaitActivity> wait = Robolectric.buildActivity(ReceiveWaitActivity.class, shadowOf(hub).getNextStartedActivity()).setup();
        http("POST", "/connect", "data_basename=LorbeTo-Pixel&data_ip=127.0.0.1&data_avatar_id=avatar_3");
        // The Receive screen finishes once the /connect has arrived, and the chat intent it
        // started is taken from it.
        Ui.waitFor(() -> wait.get().isFinishing());
        Intent chat = shadowOf(wait.get()).getNextStartedActivity();
        // Takes the wait screen through the rest of its lifecycle before the chat is built, so its
        // teardown runs first.
        wait.pause().stop().destroy();
        return Robolectric.buildActivity(ShareChatConnectActivity.class, chat).setup();
    }

    /** Taps Select on the chat and opens the picker it asks for, as started for a result. */
    public static ActivityController<FileSelectActivity> picker(Activity chat) {
        chat.findViewById(R.id.select).performClick();
        Intent asked = shadowOf(chat).getNextStartedActivity();
        ActivityController<FileSelectActivity> picker = Robolectric.buildActivity(FileSelectActivity.class, asked);
        // The calling activity is set before setup, so the picker already sees the chat as its
        // caller while it is created.
        shadowOf(picker.get()).setCallingActivity(chat.getComponentName());
        return picker.setup();
    }

    /** The picker's result, handed back to the chat that asked for it. */
    public static void pickResult(Activity chat, Activity picker) {
        // Takes the request the chat recorded and delivers the picker's result code and data back
        // to the chat as the answer to it.
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Builds the holder of a list's row and binds the row into it, as the list would. */
    public static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, Activity activity, int row) {
        // A FrameLayout stands as the parent, and the view type comes from the adapter for that
        // row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        return holder;
    }

    /** Tells a screen's own database that the chat table changed, and lets its queries run. */
    public static void trigger(Object screen) throws Exception {
        // Reads the screen's private "db" field by reflection, so the screen must declare a
        // BriteDatabase field of that name.
        Field db = screen.getClass().getDeclaredField("db");
        db.setAccessible(true);
        ((BriteDatabase) db.get(screen)).executeAndTrigger(DbOpenHelper.TABLE, "DELETE FROM " + DbOpenHelper.TABLE + " WHERE 0");
        settle(300);
    }
}
