/*
 * Shows the saved share-chat items as a single-column list that refreshes itself from the
 * database. onCreate opens a BriteDatabase over DbOpenHelper and subscribes ContactAdapter to a
 * live query on that helper's table. ContactAdapter swaps in each emitted list and redraws.
 * onPause unsubscribes, onResume subscribes again once that has happened, and onDestroy closes the
 * database, so no rows arrive between a pause and the next resume.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.send.ShareChatConnectAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ShareHistoryActivity extends BaseMenuActivity {
    @BindView(R.id.recycler)
    RecyclerView recycler;
    BriteDatabase db;
    /**
     * Tables the live query watches; a change to any of them made through db makes the query run
     * again and emit a fresh list.
     */
    public static Collection<String> TABLES = Arrays.asList(DbOpenHelper.TABLE);
    public static String QUERY = "SELECT *  FROM " + DbOpenHelper.TABLE;
    ContactAdapter adapter;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartAppSDK.init(this, "YOUR_STARTAPP_ACCOUNT_ID", "YOUR_STARTAPP_APP_ID", false);
        StartAppSDK.enableReturnAds(false);

        setContentView(R.layout.activity_share_history);
        ButterKnife.bind(this);

        SqlBrite sqlBrite = SqlBrite.create();
        // Queries run on the io scheduler, off the main thread.
        db = sqlBrite.wrapDatabaseHelper(new DbOpenHelper(this.getApplicationContext()), Schedulers.io());

        // Starts empty; rows appear only when the query first emits.
        ArrayList<ShareChatItem> objects = new ArrayList<>();

        adapter =  new ContactAdapter(objects,this);

        // A grid with a span count of 1 lays the rows out as a single column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        recycler.setLayoutManager(mLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recycler.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);

        // observeOn moves each emitted list to the main thread, because the adapter's call method
        // touches views.
        if(db!=null)
            subscription = db.createQuery(TABLES, QUERY)
                .mapToList(ShareChatItem.MAPPER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter);


        setUpMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes again on each resume after onPause dropped the live query; the first resume
        // keeps the one from onCreate.
        if(db!=null && (subscription==null || subscription.isUnsubscribed()))
            subscription = db.createQuery(TABLES, QUERY)
                .mapToList(ShareChatItem.MAPPER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops updates while the activity is not visible; onResume then sees the unsubscribed
        // state and creates a new query.
        if(subscription!=null)
            subscription.unsubscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    public class ContactAdapter extends ShareChatConnectAdapter implements Action1<List<ShareChatItem>> {
        public ContactAdapter(ArrayList<ShareChatItem> objects, Context context) {
            super(objects, context);
        }

        @Override
        public void call(List<ShareChatItem> items) {
            // Replaces the adapter's list rather than merging into it, then redraws every row; the
            // cast needs the emitted list to be an ArrayList.
            objects = (ArrayList<ShareChatItem>)items;
            AppConfig.log("Items received from db "+objects);
            notifyDataSetChanged();
        }
    }
}
