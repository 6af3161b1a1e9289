/*
 * Shows the send/receive hub: a collapsing header with send, receive and invite buttons over a
 * one-column list of four cards, two of which show live counts from the share database. onCreate
 * builds the card list and a SqlBrite query that runs on the io scheduler. Each result list
 * arrives on the main thread in call, which recounts the history and received-files cards and
 * refreshes just those rows. onPause drops the query subscription, onResume subscribes again and
 * onDestroy closes the database; button clicks start the invite, receive-wait or share-connect
 * screens.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.ShareSendReceiveAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.model.ReceivedFiles;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.ShareHistory;
import com.lorbeto.file.manager.explorer.model.ShareType;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own query subscriber (Action1) and as the click listener for all five buttons.
 */
public class SendReceiveActivity extends BaseActivity implements Action1<List<ShareChatItem>>, View.OnClickListener {

    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.recycler)
    RecyclerView recycler;
    /**
     * Table set and SELECT used by every subscription; SqlBrite emits the result again when a
     * change to a table in TABLES is signalled, so both must name the same table.
     */
    public static Collection<String> TABLES;

    @BindView(R.id.layout_send_receive_collapse)
    LinearLayout layoutSendReceiveCollapse;
    @BindView(R.id.textView3)
    TextView textView3;
    @BindView(R.id.button_send_collapse)
    TextView buttonSendCollapse;
    @BindView(R.id.button_receive_collapse)
    TextView buttonReceiveCollapse;
    @BindView(R.id.button_invite)
    RelativeLayout rippleButtonInvite;
    @BindView(R.id.button_receive)
    Button rippleButtonReceive;
    @BindView(R.id.button_send)
    Button rippleButtonSend;
    BriteDatabase db;
    private Subscription subscription;
    public static String QUERY;
    static {
        TABLES = Arrays.asList(DbOpenHelper.TABLE);
        QUERY = "SELECT *  FROM " + DbOpenHelper.TABLE;
    }
    ShareSendReceiveAdapter adapter;
    ShareHistory history;
    /**
     * Adapter rows in fixed order: history (0), invite (1), received files (2), share-to-PC (3).
     * call relies on history and files staying in this list to find their positions.
     */
    ArrayList<Object> objects = new ArrayList<>();
    ReceivedFiles files;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_receive);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        // The helper is wrapped with Schedulers.io(), so queries run off the main thread.
        SqlBrite sqlBrite = SqlBrite.create();
        db = sqlBrite.wrapDatabaseHelper(new DbOpenHelper(getApplicationContext()), Schedulers.io());
        history = new ShareHistory();
        objects.add(history);
        ShareType inviteType = new ShareType();
        inviteType.type = AppConfig.ShareType.INVITE;
        objects.add(inviteType);
        files = new ReceivedFiles();
        objects.add(files);
        ShareType sharePcType = new ShareType();
        sharePcType.type = AppConfig.ShareType.SHARE_PC;
        objects.add(sharePcType);
        // Subscribing before the adapter exists works because observeOn posts each result to the
        // main thread, where it runs only after onCreate has returned and the adapter is set.
        if (db != null) {
            subscription = db.createQuery(TABLES, QUERY)
                    .mapToList(ShareChatItem.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
        }
        adapter = new ShareSendReceiveAdapter(objects, this);
        // A grid with span count 1 lays the cards out as a single column.
        recycler.setLayoutManager(new GridLayoutManager(this, 1));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recycler.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
        rippleButtonInvite.setOnClickListener(this);
        rippleButtonReceive.setOnClickListener(this);
        rippleButtonSend.setOnClickListener(this);
        buttonSendCollapse.setClickable(true);
        buttonSendCollapse.setOnClickListener(this);
        buttonReceiveCollapse.setClickable(true);
        buttonReceiveCollapse.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                AppConfig.log("veticalOffset " + Math.abs(verticalOffset) + " totalScrollRange" + appBarLayout.getTotalScrollRange());
                // Shows the title, up arrow and compact send/receive row only when the header is
                // within 25 px of fully collapsed. Example: totalScrollRange 300 with
                // verticalOffset -280 leaves 20, so the collapsed state applies; offset -200
                // leaves 100, and they are hidden again.
                if (appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset) < 25) {
                    collapsingToolbar.setTitle(getResources().getString(R.string.app_name));
                    AppConfig.log("title set");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    layoutSendReceiveCollapse.setVisibility(View.VISIBLE);
                } else {
                    AppConfig.log("title removed");
                    collapsingToolbar.setTitle("");
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                    layoutSendReceiveCollapse.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Recounts from scratch on each emission, since every emission holds the whole table. Only
     * FILE rows count: rows from the other device add to files.count, own rows add to the history
     * counter for their file type, and other types are ignored. Example: own IMAGE, own AUDIO and
     * one received FILE give images 1, music 1 and files.count 1.
     */
    @Override
    public void call(List<ShareChatItem> items) {
        AppConfig.log("Items received from db " + items);
        history.images = history.music = history.videos = history.apps = 0;
        files.count = 0;
        for (ShareChatItem item : items) {
            if (item.type == AppConfig.ShareChatItemType.FILE) {
                if (item.is_other) {
                    files.count++;
                } else {
                    if (item.fileType == AppConfig.FileType.IMAGE) {
                        history.images++;
                    }
                    if (item.fileType == AppConfig.FileType.AUDIO) {
                        history.music++;
                    }
                    if (item.fileType == AppConfig.FileType.VIDEO) {
                        history.videos++;
                    }
                    if (item.fileType == AppConfig.FileType.APK) {
                        history.apps++;
                    }
                }
            }
        }
        // Only the two count cards are rebound; their positions come from the list, 0 and 2 as
        // built in onCreate.
        adapter.notifyItemChanged(objects.indexOf(history));
        adapter.notifyItemChanged(objects.indexOf(files));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (db != null && (subscription == null || subscription.isUnsubscribed())) {
            // Subscribes again on each resume after onPause dropped the subscription; the first
            // resume keeps the one from onCreate.
            subscription = db.createQuery(TABLES, QUERY)
                    .mapToList(ShareChatItem.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing stops call from touching the list while paused; onResume relies on
        // isUnsubscribed to know it must subscribe again.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the BriteDatabase that onCreate opened.
        db.close();
    }


    /**
     * Handles all five buttons by id. The two receive buttons open the same wait screen, and the
     * two send buttons build the same intent.
     */
    @Override
    public void onClick(View rippleView) {
        if (rippleView.getId() == R.id.button_invite) {
            startActivity(new Intent(SendReceiveActivity.this, InviteActivity.class));
        }
        if (rippleView.getId() == R.id.button_receive) {
            startActivity(new Intent(SendReceiveActivity.this, ReceiveWaitActivity.class));
        }
        if (rippleView.getId() == R.id.button_send_collapse) {
            // The sender screen is started with the START_FILE_SENDER flag and an empty SendItem
            // list under START_FILE_SENDER_FILES, so no files are preselected.
            ArrayList<SendItem> sendItems = new ArrayList<>();
            Intent intent = new Intent(SendReceiveActivity.this, ShareChatConnectActivity.class);
            intent.putExtra("START_FILE_SENDER", true);
            intent.putParcelableArrayListExtra("START_FILE_SENDER_FILES",sendItems);
            startActivity(intent);
        }
        if (rippleView.getId() == R.id.button_receive_collapse) {
            startActivity(new Intent(SendReceiveActivity.this, ReceiveWaitActivity.class));
        }
        if (rippleView.getId() == R.id.button_send) {
            ArrayList<SendItem> sendItems = new ArrayList<>();
            Intent intent = new Intent(SendReceiveActivity.this, ShareChatConnectActivity.class);
            intent.putExtra("START_FILE_SENDER", true);
            intent.putParcelableArrayListExtra("START_FILE_SENDER_FILES",sendItems);
            startActivity(intent);
        }
    }
}
