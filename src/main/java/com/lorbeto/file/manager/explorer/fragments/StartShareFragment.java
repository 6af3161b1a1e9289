/*
 * Share home screen: a single-column RecyclerView of cards (history, invite, received files, PC
 * share) whose counts come from a live SQLBrite query on DbOpenHelper.TABLE. Each emission reaches
 * call() on the main thread, which recounts the rows and refreshes the history and received-files
 * cards by finding them in the shared objects list. The database and subscription follow the
 * lifecycle: opened and subscribed in onCreateView, unsubscribed in onPause, subscribed again in
 * onResume and closed in onDestroyView. A StartApp native ad batch is added as a card when it
 * loads, and if that load fails, Facebook native ads are requested instead. The options menu opens
 * a search dialog that launches FileSearchActivity, or opens SendReceiveActivity.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.adapters.ShareSendReceiveAdapter;
import com.lorbeto.file.manager.explorer.db.DbOpenHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.ReceivedFiles;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.ShareHistory;
import com.lorbeto.file.manager.explorer.model.ShareType;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class StartShareFragment extends Fragment implements NativeAdsManager.Listener,
        Action1<List<ShareChatItem>> {
    RecyclerView recycler;
    ShareSendReceiveAdapter adapter;
    /**
     * Tables SQLBrite watches; any write to them through this BriteDatabase re-runs QUERY.
     */
    public static Collection<String> TABLES = Arrays.asList(DbOpenHelper.TABLE);
    public static String QUERY = "SELECT * "
            + " FROM " + DbOpenHelper.TABLE;
    BriteDatabase db;
    View view;
    NativeAdsManager manager;
    ShareHistory history;
    ReceivedFiles files;
    /**
     * Adapter data. Positions shift when the ad batch is inserted, so lookups use indexOf instead
     * of fixed indexes.
     */
    ArrayList<Object> objects = new ArrayList<>();
    private StartAppNativeAd startAppNativeAd;
    /**
     * Set by the StartApp callbacks: true once its ads arrive, even if the size check below keeps
     * them off the list.
     */
    private boolean isStartAppLoaded = false;
    private Subscription subscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the search menu never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recycler, container, false);
        // The instance survives configuration changes, so fields such as objects persist while the
        // view is rebuilt.
        setRetainInstance(true);

        SqlBrite sqlBrite = SqlBrite.create();
        // A new BriteDatabase is created for each view and closed in onDestroyView; queries run on
        // the io scheduler.
        db = sqlBrite.wrapDatabaseHelper(new DbOpenHelper(getActivity().getApplicationContext()), Schedulers.io());

        // Insertion order sets the starting adapter positions: history 0, invite 1, received files
        // 2, PC share 3. The retained list is emptied first, as each new view adds the cards again.
        objects.clear();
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

        if (db != null) {
            // Emits the full table now and after each change; rows are mapped with
            // ShareChatItem.MAPPER and delivered to call() on the main thread.
            subscription = db
                    .createQuery(TABLES, QUERY)
                    .mapToList(ShareChatItem.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
        }

        adapter = new ShareSendReceiveAdapter(objects, getActivity());
        recycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A span count of 1 gives a single-column vertical list.
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recycler.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);

        // Asks for up to four Facebook native ads, but loadAds is only called from the StartApp
        // failure path below.
        manager = new NativeAdsManager(getActivity(), "YOUR_PLACEMENT_ID", 4);
        manager.setListener(this);

        startAppNativeAd = new StartAppNativeAd(getActivity());
        // The size check in onReceiveAd expects exactly the count requested here; bitmaps are not
        // downloaded automatically.
        NativeAdPreferences nativePrefs = new NativeAdPreferences()
                .setAdsNumber(3)                // Load 3 Native Ads
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(1);
        startAppNativeAd.loadAd(nativePrefs, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad nativeAd) {
                isStartAppLoaded = true;
                ArrayList<NativeAdDetails> nativeAds = startAppNativeAd.getNativeAds();
                // Only a full batch of three is shown. It goes in at position 1, after history,
                // which pushes invite to 2, received files to 3 and PC share to 4.
                if (nativeAds.size() == 3) {
                    objects.add(1, nativeAds);
                    adapter.notifyItemInserted(objects.indexOf(nativeAds));
                }
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                if (ad != null && ad.getErrorMessage() != null) {
                    AppConfig.log("FileApp", "Error while loading Ad" + ad.getErrorMessage());
                }
                isStartAppLoaded = false;
                // Falls back to Facebook ads only if none are loaded yet, the device is online and
                // the build is not a debug build.
                if (!manager.isLoaded() && Util.isConnected(FileApp.ctx) && !AppConfig.DEBUG) {
                    manager.loadAds(NativeAd.MediaCacheFlag.ALL);
                }
            }
        });

        //Set title in toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(" " + getResources().getString(R.string.app_name));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops delivery while paused; onResume subscribes again.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the database opened in this view's onCreateView.
        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (db != null && (subscription == null || subscription.isUnsubscribed())) {
            // Re-subscribes after onPause dropped the subscription; the first resume keeps the one
            // from onCreateView. SQLBrite emits the current table on subscribe, so counts refresh
            // on return.
            subscription = db
                    .createQuery(TABLES, QUERY)
                    .mapToList(ShareChatItem.MAPPER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
        }
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {
        if (manager.isLoaded() && !isStartAppLoaded) {
        }
    }

    @Override
    public void call(List<ShareChatItem> shareChatItems) {
        AppConfig.log("Items received from db " + shareChatItems);
        // Every emission carries the whole table, so count from zero
        files.count = 0;
        history.images = 0;
        history.music = 0;
        history.videos = 0;
        history.apps = 0;
        for (ShareChatItem item : shareChatItems) {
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
        // Both cards are always in objects, so indexOf returns their current positions even after
        // the ad insert.
        adapter.notifyItemChanged(objects.indexOf(history));
        adapter.notifyItemChanged(objects.indexOf(files));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.searchView: {
                loadToolBarSearch();
                handled = true;
                break;
            }
            case R.id.send_receive: {
                startActivity(new Intent(getActivity(), SendReceiveActivity.class));
                handled = true;
                break;
            }
            default:
        }
        // Unhandled items fall through to the superclass handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Opens a search dialog filling the screen, with the keyboard forced visible. Because it is
     * not cancelable, back or an outside touch does not close it; only the back icon, the mic icon
     * or Enter does.
     */
    public void loadToolBarSearch() {

        View inflate = getActivity().getLayoutInflater().inflate(R.layout.search_view, null);
        final LinearLayout parent_toolbar_search = (LinearLayout) inflate.findViewById(R.id.parent_toolbar_search);
        ImageView img_tool_back = (ImageView) inflate.findViewById(R.id.img_tool_back);
        final EditText edt_tool_search = (EditText) inflate.findViewById(R.id.edt_tool_search);
        ImageView img_tool_mic = (ImageView) inflate.findViewById(R.id.img_tool_mic);
        edt_tool_search.setHint(getResources().getString(R.string.search));

        final Dialog toolbarSearchDialog = new Dialog(getActivity(), R.style.MaterialSearch);
        toolbarSearchDialog.setContentView(inflate);
        toolbarSearchDialog.setCancelable(false);
        // MATCH_PARENT for both sizes, so the dialog fills the screen.
        toolbarSearchDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        toolbarSearchDialog.getWindow().setGravity(Gravity.BOTTOM);
        toolbarSearchDialog.show();
        toolbarSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        edt_tool_search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        edt_tool_search.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter hides the keyboard, closes the dialog and opens FileSearchActivity with
                // the typed text in the "search" extra; other keys return false so the EditText
                // handles them itself.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(edt_tool_search.getWindowToken(), 0);
                        toolbarSearchDialog.dismiss();
                        startActivity(new Intent(getActivity(), FileSearchActivity.class).putExtra("search", edt_tool_search.getText().toString()));
                        return true;
                }

                return false;
            }
        });

        img_tool_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toolbarSearchDialog.dismiss();

            }
        });

        img_tool_mic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                edt_tool_search.setText("");
                toolbarSearchDialog.dismiss();

            }
        });
    }
}
