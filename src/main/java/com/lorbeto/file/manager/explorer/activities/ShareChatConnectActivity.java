/*
 * Runs the chat-style screen for one side of a direct transfer over a Wi-Fi hotspot. Depending on
 * how it is launched, it either starts a hotspot, polls for clients and handshakes with each
 * client on port 8888, or takes over a peer that already connected. Connected users, chat rows,
 * send requests and upload progress arrive as EventBus events, are appended to or updated in the
 * objects list shown by the RecyclerView, and are stored in the chat table through a
 * BriteDatabase. Files picked in FileSelectActivity wait in queueConsumer and are uploaded one at
 * a time by sendFiles. The flag is_file_select keeps onCreate and onDestroy from tearing down the
 * hotspot while the picker is open.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidvcard.android.syncml.pim.vcard.ContactStruct;
import com.androidvcard.android.syncml.pim.vcard.VCardComposer;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.send.ShareChatConnectAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.fragments.ConnectedUserDialogFragment;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.User;
import com.lorbeto.file.manager.explorer.sender.FileServer;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.ClientScanResult;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.FinishScanListener;
import com.lorbeto.file.manager.explorer.sender.wifihotspotutils.WifiApManager;
import com.lorbeto.file.manager.explorer.utils.FileUtils;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Ui WHEN SOMEONE CONNECTS TO HOTSPOT
 * connected clients come in
 */
public class ShareChatConnectActivity extends BaseActivity implements ConnectedUserDialogFragment.ConnectedUserDialogListener {
    /**
     * Request code passed to startActivityForResult for FileSelectActivity and matched again in
     * onActivityResult.
     */
    public static final int FILE_SELECT = 7676;
    @BindView(R.id.select)
    Button select;
    @BindView(R.id.upper)
    RelativeLayout upper;
    @BindView(R.id.lower)
    LinearLayout lower;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Files handed over at launch for sender mode; they are queued again for every newly confirmed
     * user in onEvent(User), and they survive recreation through onSaveInstanceState.
     */
    ArrayList<SendItem> sendItems = new ArrayList<>();
    /**
     * Backing list of the chat adapter, holding messages, connect and disconnect notices and file
     * rows; every insert or change must be followed by the matching adapter notify call at the
     * same index.
     */
    ArrayList<ShareChatItem> objects = new ArrayList<>();

    @BindView(R.id.bar)
    LinearLayout bar;
    @BindView(R.id.duration)
    LinearLayout duration;
    @BindView(R.id.size)
    LinearLayout size;
    @BindView(R.id.digitSize)
    TextView digitSize;
    @BindView(R.id.digitDuration)
    TextView digitDuration;
    @BindView(R.id.chat)
    ImageView chat;
    @BindView(R.id.editText)
    EditText editText;
    @BindView(R.id.send_action)
    ImageView sendAction;
    @BindView(R.id.message_layout)
    LinearLayout messageLayout;
    /**
     * Whether wifi was connected before the hotspot was started,
     * so that wifi can be enabled again when the connection is closed
     */
    boolean last_state;
    /**
     * Created in onCreate and used to switch the hotspot on and off and to read its client list.
     */
    WifiApManager wifiApManager;
    /**
     * True only when this device started the hotspot (sender mode); pingClients and groupCall send
     * nothing otherwise, and disconnectClients then reports the server IP instead of the local
     * one.
     */
    private boolean is_send = false;
    private String IS_HOTSPOT_ADDED = "IS_HOTSPOT_ADDED";
    private String IS_FILE_SELECT = "is_file_select";
    private String SEND_ITEMS = "send_items";
    private String CONNECTED_USERS = "CONNECTED_USERS";
    private String SHARE_CHAT_LIST = "SHARE_CHAT_LIST";
    /**
     * Sent to each scanned client as data_ip in the connect request, so the client knows where to
     * reach this device.
     */
    String serverIp = "";
    String userName = "";
    String userAvatar = "";
    /**
     * Set when the file picker is opened and cleared in onActivityResult; while it is true,
     * onCreate skips setup and onDestroy keeps the hotspot and server running, because the picker
     * may cause this activity to be recreated.
     */
    private boolean is_file_select = false;
    /**
     * Tracks whether the message input is open; the chat button toggles it, and the send button
     * does nothing while it is false.
     */
    private boolean isMessaging = false;


    /**
     * Saves the flags and the three parcelable lists so that a recreated activity, for example one
     * rebuilt while the file picker was open, restores the chat, the known users and pending files
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        AppConfig.log("onSaveInstanceState");
        savedInstanceState.putBoolean(IS_FILE_SELECT, is_file_select);
        savedInstanceState.putBoolean(IS_HOTSPOT_ADDED, is_hotspot_added);
        savedInstanceState.putParcelableArrayList(SEND_ITEMS, sendItems);
        AppConfig.log("saving users " + connectedUsers);
        savedInstanceState.putParcelableArrayList(CONNECTED_USERS, connectedUsers);
        savedInstanceState.putParcelableArrayList(SHARE_CHAT_LIST, objects);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Shared exit path for the home button and the back button. With users connected it first asks
     * for confirmation and notifies each peer; without users it tears down at once. In both cases
     * it stops the server, disables the hotspot, turns Wi-Fi back on if it was connected before,
     * and returns to StartFileManagerActivity.
     */
    private void showCloseConnection() {
        if (connectedUsers.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ShareChatConnectActivity.this, R.style.filemanager_MyAlertDialogStyle);

            // Add the buttons
            builder.setTitle(R.string.close_connection);
            builder.setMessage(R.string.close_connection_sure);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Iterates a copy because disconnectClients posts a DISCONNECT event, and
                    // EventBus delivers MAIN-mode events synchronously when posting from the main
                    // thread, so onEvent(ShareChatItem) may remove users from connectedUsers
                    // during this loop.
                    for (User usr : new ArrayList<>(connectedUsers)) {
                        String url = "http://" + usr.ip + ":8888/disconnect";
                        disconnectClients(url);
                    }
                    stopHostServer();
                    if (wifiApManager != null) {
                        wifiApManager.setWifiApEnabled(null, false);
                        // Wi-Fi is re-enabled only if it was connected or connecting when sender
                        // mode started, as recorded in onCreate.
                        if (last_state) {
                            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                            wifiManager.setWifiEnabled(true);
                            last_state = true;
                        }
                    }
                    dialog.cancel();
                    startActivity(new Intent(ShareChatConnectActivity.this, StartFileManagerActivity.class));
                    finish();

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // No peers to notify, so teardown happens without a dialog.
            stopHostServer();
            if (wifiApManager != null) {
                wifiApManager.setWifiApEnabled(null, false);
                if (last_state) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    last_state = true;
                }
            }
            startActivity(new Intent(ShareChatConnectActivity.this, StartFileManagerActivity.class));
            finish();

        }
    }

    /**
     * The home arrow, shown as a close icon, ends the session through the same confirmation as
     * back; the info item opens the user list in view-only mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            showCloseConnection();
        } else if (id == R.id.action_info) {
            showInfoDialog(false);
        }

        // Returns true for every item, so no menu selection is passed on to the superclass.
        return true;
    }

    /**
     * Callback from ConnectedUserDialogFragment after the user picks recipients when more than one
     * peer is connected; the chosen users replace selectedUsers before the queued files are sent.
     */
    @Override
    public void onFinishEditDialog(ArrayList<User> selectedUsers) {
        this.selectedUsers = selectedUsers;
        sendFiles();
        enableSelectAndChat();
    }

    /**
     * Opens ConnectedUserDialogFragment with the connected users. When isSelection is true, the
     * dialog is used to pick recipients and reports back through onFinishEditDialog.
     */
    private void showInfoDialog(boolean isSelection) {
        getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("data", connectedUsers);
        bundle.putBoolean("data_confirm", isSelection);
        bundle.putString("data_basename", PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("ssid", ""));
        // The default avatar id is derived from the username hash modulo 50, so a given name
        // always gets the same default when no avatar has been stored.
        bundle.putString("data_avatar_id", PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(FileApp.getUsername().hashCode()) % 50));
        ConnectedUserDialogFragment editNameDialog = new ConnectedUserDialogFragment();
        editNameDialog.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(editNameDialog, null);
        // commitAllowingStateLoss lets the dialog be added from onActivityResult, which can run
        // before the activity's state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Builds the toolbar and chat list, opens the chat database and restores saved state. It then
     * chooses a mode from the launch intent: sender mode starts the hotspot and waits for clients,
     * while the other mode adopts a peer passed as the data extra. It then calls startHostServer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_chat);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        SqlBrite sqlBrite = SqlBrite.create();
        // Database queries run on the io scheduler; onEvent(ShareChatItem) inserts and updates
        // chat rows through this wrapper.
        database = sqlBrite.wrapDatabaseHelper(new DbOpenHelper(getApplicationContext()), Schedulers.io());
        // serverIp starts from Util.getServerIp and is replaced by the stored hotspot_ip
        // preference when that call returned a non-empty string.
        serverIp = Util.getServerIp();
        if (!serverIp.isEmpty()) {
            serverIp = PrefsHelper.getInstance(this).getStringPrefs("hotspot_ip", "192.168.43.1");
        }
        userName = FileApp.getUsername();
        // Cached once here and sent with every connect request in pingClients.
        userAvatar = PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(userName.hashCode()) % 50);
        // Each key is checked separately, so a missing entry keeps the field initializer's empty
        // list or false value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IS_FILE_SELECT)) {
                is_file_select = savedInstanceState.getBoolean(IS_FILE_SELECT);
            }
            if (savedInstanceState.containsKey(IS_HOTSPOT_ADDED)) {
                is_hotspot_added = savedInstanceState.getBoolean(IS_HOTSPOT_ADDED);
            }
            if (savedInstanceState.containsKey(SEND_ITEMS)) {
                sendItems = savedInstanceState.getParcelableArrayList(SEND_ITEMS);
            }
            if (savedInstanceState.containsKey(CONNECTED_USERS)) {
                connectedUsers = savedInstanceState.getParcelableArrayList(CONNECTED_USERS);
                AppConfig.log("reading users " + connectedUsers);
            }
            if (savedInstanceState.containsKey(SHARE_CHAT_LIST)) {
                objects = savedInstanceState.getParcelableArrayList(SHARE_CHAT_LIST);
            }
        }
        AppConfig.log("onCreate is_file_Select " + is_file_select);
        wifiApManager = new WifiApManager(this);
// specify an adapter
        adapter = new ShareChatConnectAdapter(objects, this);
        recycler.setLayoutManager(new GridLayoutManager(this, 1));

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recycler.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        // When the activity is recreated while the picker is open, all session setup is skipped,
        // and the restored lists and flags are used as they are.
        if (!is_file_select) {
            /**
             * When activity is started first time we receive the sendItems ArrayList
             * or when activity is resumed we already have this array
             */
            if (getIntent().hasExtra("START_FILE_SENDER")) {
                if (getIntent().hasExtra("START_FILE_SENDER_FILES")) {
                    sendItems = getIntent().getParcelableArrayListExtra("START_FILE_SENDER_FILES");
                }
                AppConfig.log("startHotspot called START_FILE_SENDER");
                // Records whether Wi-Fi was in use before the hotspot takes it over, so the
                // teardown paths can switch it back on.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetwork != null) {
                    last_state = wifiNetwork.isConnectedOrConnecting();
                }
                Intent intent = getIntent();
                String action = intent.getAction();
                String type = intent.getType();
                // Single shares are added only when the type is not text/plain and a stream Uri is
                // present; the Uri is resolved to a File through FileUtils, and the type is
                // derived from the file extension.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if (!"text/plain".equals(type)) {
                        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (imageUri != null) {
                            File file = FileUtils.getFile(this, imageUri);
                            SendItem sendItem = new SendItem();
                            AppConfig.FileType filetype = Util.getFileType(Util.getExtFromFileName(file.getName()));
                            sendItem.setPath(file.getPath());
                            sendItem.setName(file.getName());
                            sendItem.setType(filetype);
                            sendItems.add(sendItem);
                        }
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    if (type.startsWith("image/")) {
                        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        if (imageUris != null) {
                            for (Uri uri : imageUris) {
                                File file = FileUtils.getFile(this, uri);
                                SendItem sendItem = new SendItem();
                                AppConfig.FileType filetype = Util.getFileType(Util.getExtFromFileName(file.getName()));
                                sendItem.setPath(file.getPath());
                                sendItem.setName(file.getName());
                                sendItem.setType(filetype);
                                sendItems.add(sendItem);
                            }
                        }
                    }
                }
                // The select and chat buttons stay unclickable in sender mode until onEvent(User)
                // calls enableSelectAndChat for the first confirmed client.
                startHotspotNew();
                is_send = true;
                select.setClickable(false);
                chat.setClickable(false);
            } else {
                // Non-sender mode: the peer is already known, so a local hint row is added and the
                // buttons are enabled right away if the peer came in the data extra.
                is_send = false;
                ShareChatItem chatItem = new ShareChatItem();
                chatItem.type = AppConfig.ShareChatItemType.MESSAGE;
                chatItem.msg = getResources().getString(R.string.tap_to_send);
                chatItem.timestamp = System.currentTimeMillis();
                chatItem.is_other = false;
                chatItem.username = FileApp.getUsername();
                String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(FileApp.getUsername().hashCode()) % 50);
                AppConfig.log("avatar was" + avatar);
                chatItem.avatar_id = avatar;
                objects.add(chatItem);
                // The index is looked up with indexOf right after add, which is the last position
                // unless an equal item was already in the list.
                adapter.notifyItemInserted(objects.indexOf(chatItem));
                recycler.getLayoutManager().scrollToPosition(objects.indexOf(chatItem));
                if (getIntent().hasExtra("data")) {
                    User usr = getIntent().getParcelableExtra("data");
                    // Guards against adding the same user twice when it was already restored from
                    // the saved state.
                    if (!connectedUsers.contains(usr)) {
                        connectedUsers.add(usr);
                    }
                    enableSelectAndChat();
                } else {
                    AppConfig.log("connected user info not received");
                }
            }
            // Runs in both modes whenever the activity is not returning from the picker.
            startHostServer();
        }
    }

    /**
     * Back first closes an open message input and restores the select button; only when the input
     * is closed does it lead to the close-connection flow.
     */
    @Override
    public void onBackPressed() {
        if (messageLayout.getVisibility() == View.VISIBLE) {
            messageLayout.setVisibility(View.GONE);
            select.setVisibility(View.VISIBLE);
            enableSelectAndChat();
        } else {
            showCloseConnection();
        }
    }

    /**
     * Makes the select and chat buttons active and binds all three click handlers. It is called
     * again after every send and toggle, which simply replaces the listeners each time.
     */
    private void enableSelectAndChat() {
        select.setClickable(true);
        chat.setClickable(true);
        select.setBackgroundResource(R.drawable.install_primary);
        chat.setBackgroundResource(R.drawable.install_primary);
        // Sets is_file_select before launching the picker so that onDestroy does not shut down the
        // hotspot if this activity is destroyed while the picker is in front.
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                is_file_select = true;
                AppConfig.log("select cliked");
                Intent in = new Intent(ShareChatConnectActivity.this, FileSelectActivity.class);
                startActivityForResult(in, FILE_SELECT);
            }
        });
        // Swaps between the file button and the message input, and changes the chat icon so that
        // it shows the mode the next tap returns to.
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMessaging) {
                    messageLayout.setVisibility(View.VISIBLE);
                    select.setVisibility(View.GONE);
                    chat.setImageResource(R.drawable.ic_share);
                    editText.requestFocus();
                } else {
                    messageLayout.setVisibility(View.GONE);
                    select.setVisibility(View.VISIBLE);
                    chat.setImageResource(R.drawable.chat_head);
                    enableSelectAndChat();
                }
                // Flips isMessaging after the layout has been switched according to its previous
                // value.
                isMessaging = !isMessaging ? true : false;
            }
        });
        sendAction.setClickable(true);
        // Sends a non-empty message to every connected user, without a result callback, and posts
        // the same text locally so that onEvent(ShareChatItem) shows it and stores it.
        sendAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMessaging) {
                    if (!editText.getEditableText().toString().isEmpty()) {
                        String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(FileApp.getUsername().hashCode()) % 50);
                        Long timestamp = System.currentTimeMillis();
                        // Every peer receives the same send_id timestamp, which is also the local
                        // item's timestamp and the key used for its database row.
                        for (User user : connectedUsers) {
                            Ion.with(getApplicationContext()).load("http://" + user.ip + ":8888/message")
                                    .setTimeout(3600000)
                                    .setBodyParameter("send_name", editText.getEditableText().toString())
                                    .setBodyParameter("send_detail", editText.getEditableText().toString())
                                    .setBodyParameter("send_username", FileApp.getUsername())
                                    .setBodyParameter("data_avatar_id", avatar)
                                    .setBodyParameter("send_id", String.valueOf(timestamp))
                                    .asJsonObject();
                        }
                        ShareChatItem sender = new ShareChatItem();
                        sender.msg = editText.getEditableText().toString();
                        sender.is_other = false;
                        sender.type = AppConfig.ShareChatItemType.MESSAGE;
                        sender.timestamp = timestamp;
                        sender.detail = editText.getEditableText().toString();
                        sender.username = FileApp.getUsername();
                        sender.avatar_id = avatar;
                        // Posting instead of adding directly sends the local row through the same
                        // list, adapter and database path as received messages.
                        EventBus.getDefault().post(sender);
                        editText.setText("");
                    } else {
                        editText.setError(getResources().getString(R.string.write_msg));
                        editText.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Ensures the hotspot-started notice is added only once, even though the state broadcast can
     * repeat; the value is kept across recreation by onSaveInstanceState.
     */
    boolean is_hotspot_added = false;
    int wifi_state = 0;
    /**
     * Listens for hotspot state broadcasts while the activity is resumed; it remembers the last
     * state, and on state 13 it appends the hotspot-ready notice telling peers to search and
     * connect.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                int state = intent.getIntExtra("wifi_state", 0);
                wifi_state = state;
                AppConfig.log("wifistate was " + state + " enabled 3");
                if (13 == state) {
                    if (!is_hotspot_added) {
                        is_hotspot_added = true;
                        ShareChatItem chatItem = new ShareChatItem();
                        chatItem.type = AppConfig.ShareChatItemType.HOTSPOT_START;
                        chatItem.username = getResources().getString(R.string.app_name);
                        chatItem.is_other = false;
                        chatItem.msg = getResources().getString(R.string.search_and_connect);
                        chatItem.timestamp = System.currentTimeMillis();
                        objects.add(chatItem);
                        adapter.notifyItemInserted(objects.indexOf(chatItem));
                    }
                }
            }
        }
    };
    boolean is_ping_done = false;
    /**
     * Reacts to hotspot client-list broadcasts by scanning the client list with a 300 ms timeout
     * and passing the result to handleScanResult, in addition to the polling started in
     * startHotspot.
     */
    private final BroadcastReceiver mHotSpotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_HOTSPOT_CLIENTS_CHANGED".equals(action)) {
                AppConfig.log("hotspot clients changed");
                // The result is handled inside FinishScanListener, so handleScanResult runs on
                // whatever thread WifiApManager calls back on.
                wifiApManager.getClientList(false, 300, new FinishScanListener() {
                    @Override
                    public void onFinishScan(ArrayList<ClientScanResult> clients) {
                        handleScanResult(clients);
                    }
                });
            }
        }
    };

    /**
     * Peers that have completed the handshake; it is filled by onEvent(User), reduced by
     * DISCONNECT events, and used as the recipient list for messages, group updates and files.
     */
    ArrayList<User> connectedUsers = new ArrayList<>();
    /**
     * Connect URLs that have a request in flight or that succeeded, so repeated scans do not send
     * duplicate handshakes; a URL is removed on error so the next scan retries it.
     */
    ArrayList<String> pingedUrls = new ArrayList<>();
    ArrayList<String> groupcalls = new ArrayList<>();
    final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
    String TAG = getClass().getSimpleName();
    ShareChatConnectAdapter adapter;
    private boolean mHotSpotReceiver_unregisted = false;
    private boolean is_hotspot_started = false;
    private boolean is_hotspot_starting_added = false;
    /**
     * Files waiting to be uploaded; sendFiles polls one item per round and sends it to every
     * selected user.
     */
    LinkedBlockingQueue<SendItem> queueConsumer = new LinkedBlockingQueue<>();

    /**
     * Stops the 250 ms polling once at least one user is connected, then tries to handshake with
     * every client in the scan result; pingClients filters out clients that are already known.
     */
    private void handleScanResult(ArrayList<ClientScanResult> clients) {
        AppConfig.log("scan result " + clients);
        if (connectedUsers.size() > 0) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        for (ClientScanResult clientScanResult : clients) {
            String url = "http://" + clientScanResult.getIpAddr() + ":8888/connect";
            pingClients(url);
        }
        if (clients.size() == 0) {
            AppConfig.log("no client found in receiver");
        }
    }

    /**
     * Sends the connect handshake with this device's name, IP and avatar to one client URL, in
     * sender mode only. A reply that contains data_basename becomes a User with state 1, together
     * with a CONNECT chat row, and both are posted on EventBus for the two onEvent handlers.
     */
    private void pingClients(final String url) {
        AppConfig.log("ping url was " + url);
        if (is_send) {
            // A client is skipped when its URL contains a connected user's IP, so that users
            // already handshaken are not contacted again on each scan.
            for (User usr : connectedUsers) {
                if (url.contains(usr.ip)) {
                    AppConfig.log("client connected no need to ping connected usrs " + connectedUsers);
                    return;
                }
            }
            if (pingedUrls.contains(url)) {
                return;
            }
            pingedUrls.add(url);
            AppConfig.log("pingClient being called to " + url);
            Ion.with(getApplicationContext()).load(url).setTimeout(3600000)
                    .setBodyParameter("data_basename", userName).setBodyParameter("data_ip", serverIp).setBodyParameter("data_avatar_id", userAvatar).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject json) {
                    // On failure the URL is removed from pingedUrls, so the next scan result sends
                    // the handshake again.
                    if (e != null) {
                        AppConfig.log("Error uploading file" + e);
                        pingedUrls.remove(url);
                    } else {
                        // Replies without data_basename are ignored, and the URL stays in
                        // pingedUrls, so that client is not pinged again.
                        if (json.has("data_basename")) {
                            try {
                                String name = json.get("data_basename").getAsString();
                                String ip = json.get("data_ip").getAsString();
                                String avatar_id = json.get("data_avatar_id").getAsString();
                                User u = new User();
                                u.username = name;
                                u.avatar_id = avatar_id;
                                u.ip = ip;
                                u.state = 1;
                                // last_pinged is only written here.
                                last_pinged = u;
                                ShareChatItem chatItem = new ShareChatItem();
                                chatItem.type = AppConfig.ShareChatItemType.CONNECT;
                                chatItem.username = name;
                                chatItem.is_other = true;
                                // The fixed prefix is stripped only from the displayed message;
                                // chatItem.username keeps the full name set just above.
                                if (name.contains("LorbeTo-")) {
                                    name = name.replace("LorbeTo-", "");
                                }
                                chatItem.msg = name + " " + getResources().getString(R.string.just_connnected);
                                chatItem.timestamp = System.currentTimeMillis();
                                String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(FileApp.getUsername().hashCode()) % 50);
                                chatItem.avatar_id = avatar;
                                // The chat row is posted before the user, so the connect notice is
                                // shown before onEvent(User) adds the ready-to-receive row and
                                // starts any pending sends.
                                EventBus.getDefault().post(chatItem);
                                EventBus.getDefault().post(u);
                                AppConfig.log("client username " + name + " ip " + ip + " avatar_id " + avatar_id);
                            } catch (Exception je) {
                                AppConfig.log("json exception in ping clients" + je);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the full user list as a JSON string in the data parameter to one peer's /group
     * endpoint; it runs only in sender mode, and errors are only logged.
     */
    private void groupCall(final String url, final JSONArray userArray) {
        if (is_send) {
            AppConfig.log("groupCall being called to " + url);
            Ion.with(getApplicationContext()).load(url).setTimeout(3600000)
                    .setBodyParameter("data", userArray.toString()).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject json) {
                    if (e != null) {
                        AppConfig.log("Error doing group" + e);
                    }
                }
            });
        }
    }

    /**
     * Tells one peer that this device is leaving, giving the ssid preference as the name, and
     * posts a matching DISCONNECT row locally. That local row also removes, through
     * onEvent(ShareChatItem), any connected user whose username equals that name.
     */
    private void disconnectClients(final String url) {
        String ip = Util.getIpAddress();
        // In sender mode, the reported IP comes from Util.getServerIp instead of the device's own
        // address.
        if(is_send){
            ip = Util.getServerIp();
        }
        String name = PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("ssid", "");
        String avatar = PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(name.hashCode()) % 50);
        AppConfig.log("disconnect client avatar was" + avatar);
        // Sent without a result callback, so closing continues whether or not the peer answers.
        Ion.with(getApplicationContext()).load(url).setTimeout(3600000)
                .setBodyParameter("data_basename", name).setBodyParameter("data_ip", ip).setBodyParameter("data_avatar_id", avatar).asJsonObject();
        ShareChatItem chatItem = new ShareChatItem();
        chatItem.type = AppConfig.ShareChatItemType.DISCONNECT;
        chatItem.username = name;
        chatItem.is_other = true;
        chatItem.msg = name + " " + getResources().getString(R.string.just_disconnnected);
        chatItem.timestamp = System.currentTimeMillis();
        chatItem.avatar_id = avatar;
        EventBus.getDefault().post(chatItem);
    }

    // Called when a user handshake is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(User handShake) {
        // Handles a user posted by pingClients. A user with state 1 is added to connectedUsers and
        // unlocks the buttons; pending launch files are queued and sent to that user. Whenever
        // more than one user is known, the full list is sent to every peer's /group endpoint.
        AppConfig.log("Confirm user event received" + handShake);
        if (handShake.state == 1) {
            // The ready-to-receive row is added only for the first user, because connectedUsers is
            // still empty at this point.
            if (connectedUsers.size() == 0) {
                ShareChatItem chatItem = new ShareChatItem();
                chatItem.type = AppConfig.ShareChatItemType.MESSAGE;
                chatItem.msg = getResources().getString(R.string.ready_to_receive_file);
                chatItem.timestamp = System.currentTimeMillis();
                chatItem.username = getResources().getString(R.string.app_name);
                chatItem.avatar_id = handShake.avatar_id;
                chatItem.is_other = true;
                if (!objects.contains(chatItem)) {
                    objects.add(chatItem);
                    adapter.notifyItemInserted(objects.indexOf(chatItem));
                    recycler.getLayoutManager().scrollToPosition(objects.indexOf(chatItem));
                }
            }
            if (!connectedUsers.contains(handShake)) {
                connectedUsers.add(handShake);
            }
            // Launch files are added to the queue again for each newly confirmed user and sent to
            // that user, and the user is appended to selectedUsers, which may still hold earlier
            // recipients.
            if (sendItems != null && sendItems.size() > 0) {
                for (SendItem item : sendItems) {
                    queueConsumer.add(item);
                }
                selectedUsers.add(handShake);
                sendFiles();
            }
            enableSelectAndChat();
        }
        // This runs regardless of state and on every user event, so each new user causes the whole
        // list to be sent to all peers again.
        if (connectedUsers.size() > 1) {
            //Make this array of Json objects and send to all
            JSONArray usersArray = new JSONArray();
            for (User user : connectedUsers) {
                JSONObject usrObj = new JSONObject();
                try {
                    usrObj.put("data_basename", user.username);
                    usrObj.put("data_ip", user.ip);
                    usrObj.put("data_avatar_id", user.avatar_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                usersArray.put(usrObj);
            }
            for (User user : connectedUsers) {
                String url = "http://" + user.ip + ":8888/group";
                groupCall(url, usersArray);
            }
        }
    }

    /**
     * Formats a byte count with 1024-based units and at most one decimal place. The unit index is
     * floor(log1024(size)). For example, 1536 gives log10(1536)/log10(1024) ≈ 1.058, so index 1,
     * and 1536/1024 = 1.5, which yields "1.5 kB". Zero and negative sizes return "0".
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Central handler for every chat row, whether local messages, pings, disconnects or upload
     * progress. An unseen item is appended and inserted into the database; an item equal to one
     * already listed replaces it in place and updates its row. Rows that carry a size or duration
     * then refresh the totals.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShareChatItem chatItem) {
        AppConfig.log("ShareChatItem event received " + chatItem);
        // For a disconnect, every connected user whose username equals the item's username is
        // removed; the iterator is used so that entries can be removed during the loop.
        if (chatItem.type == AppConfig.ShareChatItemType.DISCONNECT) {
            Iterator<User> iterator = connectedUsers.iterator();
            while (iterator.hasNext()) {
                User usr = iterator.next();
                if (usr.username.equals(chatItem.username)) {
                    iterator.remove();
                }
            }
        }
        if (!objects.contains(chatItem)) {
            objects.add(chatItem);
            adapter.notifyItemInserted(objects.indexOf(chatItem));
            recycler.getLayoutManager().scrollToPosition(objects.indexOf(chatItem));
            try {
                // Database errors are only logged, so a failed write never stops the row from
                // being shown.
                database.insert(DbOpenHelper.TABLE, chatItem.build());
            } catch (Exception ex) {
                AppConfig.log("chat insert exception  " + ex);
            }
        } else {
            //restore file path
            if (chatItem.path == null) {
                // Progress events may carry no path; the stored item's path is copied across
                // before replacement so that the row keeps its file link.
                chatItem.path = objects.get(objects.indexOf(chatItem)).path;
            }
            objects.set(objects.indexOf(chatItem), chatItem);
            adapter.notifyItemChanged(objects.indexOf(chatItem));
            recycler.getLayoutManager().scrollToPosition(objects.indexOf(chatItem));
            try {
                // The row is matched on DbOpenHelper.ID equal to the item's timestamp, which for
                // file rows is the send_id chosen in sendFiles.
                database.update(DbOpenHelper.TABLE, chatItem.build(), DbOpenHelper.ID + "=?", new String[]{String.valueOf(chatItem.timestamp)});
            } catch (Exception ex) {
                AppConfig.log("chat update exception  " + ex);
            }
        }
        // calcTotal scans the whole list, so it runs only for rows that carry transfer data.
        if (chatItem.size != 0 || chatItem.duration != 0) {
            calcTotal();
        }
    }

    /**
     * Sums the size and duration of every row in the chat and writes them to the two counters; a
     * counter whose total is zero keeps its previous text.
     */
    private void calcTotal() {
        Long totalSize = 0L;
        Long totalDuration = 0L;
        for (ShareChatItem item : objects) {
            if (item.size != 0) {
                totalSize = totalSize + item.size;
            }
            if (item.duration != 0) {
                totalDuration = totalDuration + item.duration;
            }
        }
        if (totalSize != 0) {
            String total = readableFileSize(totalSize);
            digitSize.setText("" + total);
        }
        if (totalDuration != 0) {
            // Splits milliseconds into clock parts, with hours taken modulo 24. For example,
            // 3723000 ms gives 3 seconds, 2 minutes and 1 hour, which shows as " 1H:02M:03S"
            // because %2d pads the hour with a space.
            long millis = totalDuration;
            int seconds = (int) (millis / 1000) % 60;
            int minutes = (int) ((millis / (1000 * 60)) % 60);
            int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
            String dur = String.format("%02dS", seconds);
            if (minutes > 0) {
                dur = String.format("%02dM:%02dS", minutes, seconds);
            }
            if (hours > 0) {
                dur = String.format("%2dH:%02dM:%02dS", hours, minutes, seconds);
            }
            digitDuration.setText("" + dur);
        }
    }

    /**
     * The activity receives EventBus events only between onStart and onStop; posts made while it
     * is stopped are not delivered to it.
     */
    @Override
    public void onStart() {
        super.onStart();
        AppConfig.log("ShareChat Activity started");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        AppConfig.log("ShareChat Activity stopped is_file_select " + is_file_select);
        EventBus.getDefault().unregister(this);
        // Stops the client polling so that scans do not continue while the screen is not visible;
        // onStart does not restart it.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if (!is_file_select) {
        }
        super.onStop();
    }

    /**
     * Tears down the server and hotspot, and restores Wi-Fi, unless the activity is being
     * destroyed while the file picker is open.
     */
    @Override
    protected void onDestroy() {
        if (!is_file_select) {
            stopHostServer();
            if (wifiApManager != null) {
                wifiApManager.setWifiApEnabled(null, false);
                if (last_state) {
                    WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                    last_state = true;
                }
            }
        }
        super.onDestroy();
    }

    User last_pinged;

    /**
     * Chat history store, opened in onCreate and written by onEvent(ShareChatItem).
     */
    BriteDatabase database;

    /**
     * Stops the FileServer if one was created; this is safe to call when startHostServer failed
     * and fileSender is null.
     */
    private void stopHostServer() {
        AppConfig.log("stopServer");
        if (fileSender != null) {
            fileSender.stop();
        }
    }

    /**
     * Creates the FileServer held in fileSender; a failure is only logged and leaves fileSender
     * null.
     */
    private void startHostServer() {
        try {
            fileSender = new FileServer();
        } catch (Exception io) {
            AppConfig.log(TAG, " exception in startHostServer" + io);
        }
    }

    FileServer fileSender;

    /**
     * Unregisters the receivers that onResume registers, keeping the two calls paired across each
     * pause and resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        if (!mHotSpotReceiver_unregisted) {
            unregisterReceiver(mHotSpotReceiver);
        }
    }

    /**
     * The hotspot broadcasts are received only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        registerReceiver(mReceiver, mIntentFilter);
        IntentFilter hotspotFilter = new IntentFilter("android.net.wifi.WIFI_HOTSPOT_CLIENTS_CHANGED");
        registerReceiver(mHotSpotReceiver, hotspotFilter);
    }

    /**
     * Handle of the client-polling interval; it is cancelled in onStop and once handleScanResult
     * sees a connected user.
     */
    Subscription subscription;

    /**
     * Adds the starting-hotspot notice once, enables the hotspot as an open network named after
     * the stored ssid preference, and then polls the client list immediately and every 250 ms.
     * Each scan result goes to handleScanResult, which stops the polling once someone connects.
     */
    private void startHotspot() {
        if (!is_file_select) {
            if (!is_hotspot_starting_added) {
                is_hotspot_starting_added = true;
                ShareChatItem chatItem = new ShareChatItem();
                chatItem.type = AppConfig.ShareChatItemType.MESSAGE;
                chatItem.msg = getResources().getString(R.string.starting_hotspot);
                chatItem.username = getResources().getString(R.string.app_name);
                chatItem.timestamp = System.currentTimeMillis();
                chatItem.is_other = false;
                objects.add(chatItem);
                adapter.notifyItemInserted(objects.indexOf(chatItem));
            }
            try {
                String ssid = PrefsHelper.getInstance(getApplicationContext()).getStringPrefs("ssid", "");
                // The configuration uses open authentication with no key management, so clients
                // join without a password.
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = ssid;
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.hiddenSSID = false;
                wifiApManager.setWifiApEnabled(config, true);
            } catch (Exception ex) {
                AppConfig.log("Exception startHotSpot" + ex);
            }
            // Set even when enabling the hotspot threw, because the exception is caught and only
            // logged above.
            is_hotspot_started = true;
            AppConfig.log("making runnable in startHotspot");
            // Poll the hotspot client list until a client connects
            subscription = Observable.interval(0, 250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        // Ticks are counted on the io scheduler and observed on the main thread,
                        // so each scan request starts from the main thread with a 100 ms timeout.
                        @Override
                        public void call(Long aLong) {
                            AppConfig.log("client scan from observable");
                            wifiApManager.getClientList(false, 100, new FinishScanListener() {
                                @Override
                                public void onFinishScan(ArrayList<ClientScanResult> clients) {
                                    handleScanResult(clients);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Always returns true, whatever startHotspot does.
     */
    private boolean startHotspotNew() {
        boolean retVal = true;
        startHotspot();
        return retVal;
    }

    /**
     * Last progress percentage posted for the current upload; it is shared by all uploads and
     * reset in sendFiles before each request.
     */
    int last_progress = 0;
    /**
     * Time when the last upload request was started in sendFiles; the completion callback
     * subtracts it to get the duration it reports.
     */
    long start = 0;

    /**
     * Handles the picker result. Chosen items join the queue; with several peers the recipient
     * dialog decides who gets them, otherwise they go to every connected user at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConfig.log("onActivity resutl with request code " + requestCode);
        if (requestCode == FILE_SELECT) {
            // Cleared for any result, including cancel, so that a later destroy tears the session
            // down normally.
            is_file_select = false;
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("data")) {
                    ArrayList<SendItem> sendItems = data.getParcelableArrayListExtra("data");
                    for (SendItem item : sendItems) {
                        queueConsumer.add(item);
                    }
                    // With more than one peer, sending waits until onFinishEditDialog supplies the
                    // chosen recipients.
                    if (connectedUsers.size() > 1) {
                        showInfoDialog(true);
                    } else {
                        // With zero users, sendFiles sends nothing and the items stay queued.
                        selectedUsers = new ArrayList<>(connectedUsers);
                        sendFiles();
                        enableSelectAndChat();
                    }
                }
            }
        }
    }

    /**
     * Recipients for the queued files; it is replaced by the dialog or by onActivityResult, and
     * appended to by onEvent(User).
     */
    ArrayList<User> selectedUsers = new ArrayList<>();

    /**
     * Takes one item from the queue and uploads it to every selected user as a multipart request
     * with its metadata in headers. A local FILE row is posted and updated as progress arrives.
     * Each successful upload sends a /duration notice and calls sendFiles again if items remain,
     * so the queue is drained one item per round.
     */
    private void sendFiles() {
        AppConfig.log("sendFiles called with sendItems " + queueConsumer.size() + " to users " + selectedUsers.size());
        // Nothing is sent, and nothing leaves the queue, until there is at least one recipient and
        // one item.
        if (selectedUsers.size() > 0 && queueConsumer.size() > 0) {
            // The item is polled once per round and shared by all recipients in the loop below.
            final SendItem item = queueConsumer.poll();
            for (final User user : selectedUsers) {
                AppConfig.log("sending " + item + " to " + user);
                File file = null;
                String path = null;
                // The current time becomes the transfer id, and later the row's timestamp and
                // database key; for audio, the item's own id is used instead.
                String id = "" + System.currentTimeMillis();
                long size = 0;
                String detail = "";
                // Only these types get a file, path, size and readable detail; for any other type
                // they keep the empty values set above.
                if (item.getType() == AppConfig.FileType.IMAGE || item.getType() == AppConfig.FileType.APK || item.getType() == AppConfig.FileType.AUDIO || item.getType() == AppConfig.FileType.DOC || item.getType() == AppConfig.FileType.FILE || item.getType() == AppConfig.FileType.VIDEO || item.getType() == AppConfig.FileType.ZIP || item.getType() == AppConfig.FileType.CONTACT) {
                    if (item.getType() == AppConfig.FileType.APK) {
                        file = new File(item.getUrl());
                        path = item.getUrl();
                    } else if (item.getType() == AppConfig.FileType.CONTACT) {
                        // A contact is first written to a vCard file named after the item in the
                        // current directory, holding the contact name and one mobile number; that
                        // file is then uploaded like any other.
                        try {
                            file = new File(FileApp.getCurrentDirectory(FileApp.ctx), item.getName() + ".vcard");
                            String vcardString;
                            FileOutputStream fOut = new FileOutputStream(file.getAbsolutePath());
                            OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
                            VCardComposer composer = new VCardComposer();
                            ContactStruct contact = new ContactStruct();
                            contact.name = item.getContactName();
                            contact.addPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, item.getContactNumber(), null, true);
                            vcardString = composer.createVCard(contact, 2);
                            osw.write(vcardString);
                            osw.write("\n");
                            osw.close();
                        } catch (Exception e1) {
                            AppConfig.log("exception in writng contact to file" + e1);
                        }
                        path = file.getAbsolutePath();
                    } else {
                        file = new File(item.getPath());
                        path = item.getPath();
                    }
                    // Both the readable detail and the byte size come from the file on disk.
                    detail = Util.MakeSizeHumanReadable(file.length(), false);
                    size = file.length();
                    if (item.getType() == AppConfig.FileType.AUDIO) {
                        id = "" + item.getId();
                    }
                }
                AppConfig.log("url was " + "http://" + user.ip + ":8888/upload");
                final String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + Math.abs(FileApp.getUsername().hashCode()) % 50);
                AppConfig.log("send files avatar was" + avatar);
                // This row represents the transfer locally; it is posted on progress and on
                // completion, and the matching timestamp makes each post update the same chat row.
                final ShareChatItem callback = new ShareChatItem();
                callback.type = AppConfig.ShareChatItemType.FILE;
                callback.fileType = item.getType();
                callback.msg = item.getName();
                callback.detail = detail;
                callback.path = path;
                callback.is_other = false;
                callback.avatar_id = avatar;
                callback.username = FileApp.getUsername();
                callback.size = size;
                callback.timestamp = Long.parseLong(id);
                // Reset before each request, which makes the first progress step for this upload
                // start counting from zero.
                last_progress = 0;
                Ion.with(getApplicationContext()).load("http://" + user
                        .ip + ":8888/upload")
                        .uploadProgressHandler(new ProgressCallback() {
                            @Override
                            public void onProgress(long uploaded, long total) {
                                // Progress is an integer percentage; for example, 30 of 200 bytes
                                // gives 15.
                                Long per = 100 * uploaded / total;
                                AppConfig.log("total = " + per + " last_progress = " + last_progress);
                                // Posts only after a jump of more than 5 points or near the end.
                                // Starting from 0, a value of 6 is posted and stored; 10 is
                                // skipped because the gap is 4; 12 is posted. Once last_progress
                                // reaches 96 or more, every callback is posted.
                                if ((per - (long) last_progress) > 5 || (100 - last_progress) < 5) {
                                    last_progress = per.intValue();
                                    callback.progress = last_progress;
                                    EventBus.getDefault().post(callback);
                                }
                            }
                        }).setHeader("send_file_type", "" + item.getType().getValue())
                        .setHeader("send_name", item.getName())
                        .setHeader("send_detail", detail)
                        .setHeader("send_path", path)
                        .setHeader("send_username", FileApp.getUsername())
                        .setHeader("data_avatar_id", avatar)
                        .setHeader("send_id", id)
                        .setHeader("send_size", String.valueOf(size))
                        .setTimeout(3600000).setMultipartFile("upload", "image/jpeg", file).asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Errors are only logged; the row keeps its last progress value
                                // and the queue does not advance.
                                if (e != null) {
                                    AppConfig.log("Error uploading file" + e);
                                } else {
                                    // A success counts only when the peer's reply includes
                                    // send_path; that path, not the local one, is sent back in the
                                    // /duration notice.
                                    if (result.has("send_path")) {
                                        String path = result.get("send_path").getAsString();
                                        AppConfig.log("duration path " + path);
                                        // Duration is measured from the shared start field, which
                                        // holds the time the last request in the loop was started.
                                        callback.duration = System.currentTimeMillis() - start;
                                        callback.progress = 100;
                                        EventBus.getDefault().post(callback);
                                        AppConfig.log("sending DURATION " + String.valueOf(callback.duration));
                                        Ion.with(getApplicationContext()).load("http://" + user
                                                .ip + ":8888/duration")
                                                .setHeader("send_file_type", "" + item.getType().getValue())
                                                .setHeader("send_name", item.getName())
                                                .setHeader("send_detail", callback.detail)
                                                .setHeader("send_path", path)
                                                .setHeader("send_username", FileApp.getUsername())
                                                .setHeader("data_avatar_id", avatar)
                                                .setHeader("send_id", String.valueOf(callback.timestamp))
                                                .setHeader("send_size", String.valueOf(callback.size))
                                                .setHeader("send_duration", String.valueOf(callback.duration))
                                                .setTimeout(3600000)
                                                .asJsonObject();
                                        // Each successful recipient that finds items left calls
                                        // sendFiles again, which polls the next queued item.
                                        if (queueConsumer.size() > 0) {
                                            sendFiles();
                                        }
                                    }
                                }
                            }
                        });
                // Recorded after the request is queued, so each recipient in the loop overwrites
                // the same start value.
                start = System.currentTimeMillis();

            }
        }
    }

    /**
     * Supplies the toolbar menu whose info item onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
