/*
 * Builds the file manager's start screen: a row of per-category file counts, then recently added
 * media and documents grouped by type, folder and age, with native ads placed in the same list.
 * Six CursorLoaders count images, audio, video, documents, archives and APKs in MediaStore, store
 * each count in preferences and refresh the first row. A SqlBrite query over files added in the
 * last 15 days runs on an IO thread, sorts each file into a group and saves the groups through
 * FileJsonHelper, then posts a rebuilt list to the UI thread. Counts, groups and ads all write
 * into objectsList, which the adapter renders. Tapping an item's icon starts multi-selection, and
 * the FAB reveal menu hands the selected paths to FileHandler; resetAdapter then reloads
 * everything.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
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
import android.widget.ScrollView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.RxUtils;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.adapters.StartFragmentAdapter;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.model.FileCountType;
import com.lorbeto.file.manager.explorer.model.Type;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.ocpsoft.pretty.time.PrettyTime;
import com.squareup.sqlbrite.BriteContentResolver;
import com.squareup.sqlbrite.SqlBrite;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Serves as the FileHandleListener that FileHandler reports back to, as the loader callback target
 * for the count queries, and as the NativeAdsManager listener. Lifecycle order matters: onAttach
 * sets is_attached, onCreateView builds the views and the recent-files query, onActivityCreated
 * shows cached counts, and onResume restarts all loaders and the query.
 */
public class StartFileManagerFragment extends BaseFileMangerFragment implements FileHandler.FileHandleListener, LoaderManager.LoaderCallbacks<Cursor>, NativeAdsManager.Listener {
    /**
     * Requests native ads in onCreateView; once they are loaded, the manager object itself goes
     * into objectsList as a list item for the adapter to render.
     */
    NativeAdsManager manager;
    /**
     * Ads delivered by StartAppNativeAd; only the first one is placed in the list, at index 4.
     */
    ArrayList<NativeAdDetails> ads;
    FileBroadCastManager fileBroadCastManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    View view;
    private Toolbar toolbar;
    private final String PREF_IS_CASE_SENSITIVE = "IS_CASE_SENSITIVE";
    private final String PREF_SHOW_HIDDEN_FILES = "SHOW_HIDDEN_FILES";
    private final String PREF_SORT_ORDER = "SORT_ORDER";
    private final String PREF_SORT_BY = "SORT_BY";
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    private StartFragmentAdapter adapter;
    private File path;
    private ArrayList<File> filesAndFolders;
    /**
     * Backing list the adapter renders. Index 0 holds an ArrayList of FileCountType, followed by
     * Type groups, with the NativeAdsManager and a NativeAdDetails inserted at fixed positions.
     */
    private ArrayList<Object> objectsList = new ArrayList<>();
    private ArrayList<Type> typeList = new ArrayList<>();
    /**
     * False while the selection action mode is active, so row taps and long presses neither open
     * files nor the menu; onDestroyActionMode sets it back to true.
     */
    private boolean clickAllowed;
    private ActionMode actionMode;
    SqlBrite sqlBrite = SqlBrite.create();
    Observable<SqlBrite.Query> query;
    private StartAppNativeAd startAppNativeAd;
    /**
     * Keeps the NativeAdsManager from being inserted into objectsList more than once per rebuild;
     * initLoader clears it so the next rebuild places the ad again.
     */
    private boolean is_horizontal_added = false;
    /**
     * Download count to show; while it is zero, getCountsList walks the Downloads directory
     * instead.
     */
    int downloads = 0;
    /**
     * Same guard as is_horizontal_added, for the single StartApp ad at index 4.
     */
    boolean is_startapp_added = false;
    private StartFragmentAdapter.OnItemClickListener onItemClickListenerCallback = new StartFragmentAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int pos) {
            // Each row's view carries its absolute path string as its tag, so the file is rebuilt
            // from the tag rather than from pos.
            File file = new File((String) v.getTag());
            if (clickAllowed) {
                // Opening goes through FileBroadCastManager, which onCreateView initialised with
                // the activity, this fragment and the adapter.
                fileBroadCastManager.open(file);
            }
        }

        @Override
        public void onItemLongClick(View v, int pos) {
            if (clickAllowed)
                ;
            // A long press on a row opens the FAB reveal menu, but only while no selection is in
            // progress.
            if (clickAllowed) {
                floatingActionButton.performClick();
            }
        }

        @Override
        public void onIconClick(View v, int pos, String id) {
            // Turns off normal row clicks for as long as the selection lasts.
            clickAllowed = false;
            // With action mode already running, the tap toggles the item, and the title shows the
            // selected count followed by the info_items_selected string.
            if (actionMode != null) {
                adapter.toggleSelection(pos, id);
                actionMode.setTitle(adapter.getSelectedItemsCount() + "  " + getString(R.string.info_items_selected));
                // Unselecting the last item ends selection mode and collapses the FAB reveal back
                // to the button through prepareBackTransition.
                if (adapter.getSelectedItemsCount() <= 0) {
                    actionMode.finish();
                    prepareBackTransition();
                }

            } else {
                // On the first icon tap, this starts the action mode, selects the item and opens
                // the FAB menu so its cut, copy, send, delete and details actions can be reached.
                // Example: tapping the icon at position 2 makes the count 1, and then tapping
                // position 5 raises it to 2.
                actionMode = getActivity().startActionMode(actionModeCallback);
                adapter.toggleSelection(pos, id);
                actionMode.setTitle(adapter.getSelectedItemsCount() + "  " + getString(R.string.info_items_selected));
                floatingActionButton.performClick();
            }
        }
    };
    /**
     * Current subscription to the recent-files query; launchRefresh replaces it and onDestroyView
     * cancels it.
     */
    private Subscription _subscription;
    /**
     * The action mode only carries the title with the selection count; its menu stays empty
     * because every action comes from the FAB menu.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets onIconClick start a fresh action mode next time, and row
            // clicks work again.
            actionMode = null;
            adapter.clearSelection();
            clickAllowed = true;
        }
    };
    /**
     * Records whether the fragment has an activity; updateList checks it because the query
     * observer runs on an IO thread that can outlive the attachment.
     */
    private boolean is_attached = false;

    /**
     * Callbacks from FileHandleListener that the start screen leaves without any action.
     */
    @Override
    public void updatePathStack() {

    }

    @Override
    public void showProgress(boolean show) {

    }

    @Override
    public void refresh(File file) {

    }

    /**
     * This runs after a file operation. It clears the selection, ends action mode, collapses the
     * FAB menu and reloads the counts and the recent files.
     */
    @Override
    public void resetAdapter() {
        // Each step checks for null, so the method also works before the view is built or when no
        // selection is active.
        if (adapter != null)
            adapter.clearSelection();

        if (actionMode != null)
            actionMode.finish();

        if (fabRevealLayout != null)
            prepareBackTransition();


        // initLoader restarts the count loaders and the recent-files query, and rebuilds the list
        // from the saved groups.
        initLoader();

    }

    @Override
    public void onLoadComplete() {
        // Stops the pull-to-refresh spinner once a load reports completion.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        path = new File("/");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        // Retaining the instance keeps objectsList, the groups and the ad flags across
        // configuration changes instead of rebuilding them.
        setRetainInstance(true);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The toolbar belongs to the host activity, so the activity's layout must already contain
        // R.id.toolbar when this runs.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(" " + getResources().getString(R.string.app_name));
        filesAndFolders = new ArrayList<>();
        fileBroadCastManager = new FileBroadCastManager();
        // The adapter wraps objectsList itself, so later notifyItem calls refer to positions in
        // that list.
        adapter = new StartFragmentAdapter(objectsList, onItemClickListenerCallback, getActivity());
        fileBroadCastManager.init(getActivity(), this, adapter);
        recyclerView.addOnScrollListener(new GlideRecyclerScrollListener(getActivity(), StartFileManagerFragment.class.getSimpleName()));
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A grid with one column, so every row spans the full width.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        clickAllowed = true;

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        // Pull-to-refresh re-subscribes to the recent-files query; updateList stops the spinner
        // once the new result is shown.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                launchRefresh();
            }
        });

        if (getActivity() != null) {
            // Asks the NativeAdsManager for up to 4 ads, and this fragment receives onAdsLoaded or
            // onAdError.
            manager = new NativeAdsManager(getActivity().getApplicationContext(), "YOUR_FB_NATIVE_PLACEMENT_ID", 4);
            manager.setListener(StartFileManagerFragment.this);

            // Skips the load when an ad is already in the list or the manager already holds loaded
            // ads.
            if (!is_horizontal_added && !manager.isLoaded()) {
                manager.loadAds(NativeAd.MediaCacheFlag.ALL);
            }

            // Requests one StartApp native ad, without automatic bitmap download.
            startAppNativeAd = new StartAppNativeAd(getActivity().getApplicationContext());
            NativeAdPreferences nativePrefs = new NativeAdPreferences()
                    .setAdsNumber(1)
                    .setAutoBitmapDownload(false)
                    .setPrimaryImageSize(2);

            startAppNativeAd.loadAd(nativePrefs, new AdEventListener() {
                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    AppConfig.log("App", "Error while loading Ad");
                }

                @Override
                public void onReceiveAd(Ad ad) {
                    // The ads are stored in the field even when they can't be placed yet, so a
                    // later updateList can still insert the first one at index 4.
                    ads = startAppNativeAd.getNativeAds();
                    if (ads != null && ads.size() > 0) {
                        // Index 4 needs at least five items in the list. If that slot already
                        // holds a NativeAdDetails, it is replaced rather than pushed down by a
                        // second ad.
                        if (objectsList.size() > 4 && !is_startapp_added) {
                            is_startapp_added = true;
                            if (!(objectsList.get(4) instanceof NativeAdDetails)) {
                                objectsList.add(4, ads.get(0));
                                adapter.notifyItemInserted(4);
                            } else {
                                objectsList.set(4, ads.get(0));
                                adapter.notifyItemChanged(4);
                            }
                        }
                    } else {
                        if (ads != null)
                            AppConfig.log("ads was loaded ");
                    }
                }
            });
        }

        // SqlBrite re-emits a query whenever the content provider reports a change, delivering on
        // the IO scheduler.
        BriteContentResolver resolver = sqlBrite.wrapContentProvider(getActivity().getContentResolver(), Schedulers.io());

        final String[] projection = {
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED
                , MediaStore.Files.FileColumns.DATE_ADDED
        };
        Uri uri = MediaStore.Files.getContentUri("external");
        // DATE_ADDED is in seconds: the cutoff is 15 days before now, in seconds too.
        Long last_duration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15));
        // Keeps only rows that have a display name, a media type and a MIME type and were added
        // after the cutoff, with the newest rows first.
        String select = "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOTNULL) AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL) AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL ) AND (" + MediaStore.Files.FileColumns.DATE_ADDED + " > " + last_duration + "))";
        // The last argument asks to be notified of changes under descendant URIs too, so a change
        // to any external file re-runs the query.
        query = resolver.createQuery(uri, projection, select, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC", true);

        // Subscribes right away so the recent groups start loading while the rest of the view is
        // set up.
        launchRefresh();

        fabRevealLayout = (FABRevealLayout) view.findViewById(R.id.fab_reveal_layout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating);
        // configureFABReveal comes from the base fragment and wires the FAB to reveal the menu
        // built below.
        configureFABReveal(fabRevealLayout);

        ScrollView menu = (ScrollView) view.findViewById(R.id.menu);
        LinearLayout menu_layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.file_menu_layout, null);
        menu.addView(menu_layout);
        // Cut, copy, delete and details follow one pattern: the adapter's selected path strings
        // become Files and go to FileHandler, with the menu item's id naming the operation;
        // FileHandler reports back through this fragment's FileHandleListener methods.
        LinearLayout cut = (LinearLayout) menu_layout.findViewById(R.id.cut);
        cut.setClickable(true);
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> fileList = new ArrayList<>();
                for (String item : adapter.getSelectedItems()) {
                    fileList.add(new File(item));
                }
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), StartFileManagerFragment.this, fileBroadCastManager, fileList, R.id.cut);
            }
        });
        LinearLayout copy = (LinearLayout) menu_layout.findViewById(R.id.copy);
        copy.setClickable(true);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> fileList = new ArrayList<>();
                for (String item : adapter.getSelectedItems()) {
                    fileList.add(new File(item));
                }
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), StartFileManagerFragment.this, fileBroadCastManager, fileList, R.id.copy);
            }
        });
        LinearLayout send = (LinearLayout) menu_layout.findViewById(R.id.send);
        send.setClickable(true);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> fileList = new ArrayList<>();
                for (String item : adapter.getSelectedItems()) {
                    fileList.add(new File(item));
                }
                AppConfig.log("showShareDialog called for detail" + fileList);

                // Sharing opens the share dialog directly, anchored at the tapped view, without
                // choosing a target first.
                new FileHandler().showShareDialog((AppCompatActivity) getActivity(), v, fileList);
            }
        });

        LinearLayout delete = (LinearLayout) menu_layout.findViewById(R.id.delete);
        delete.setClickable(true);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> fileList = new ArrayList<>();
                for (String item : adapter.getSelectedItems()) {
                    fileList.add(new File(item));
                }
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), StartFileManagerFragment.this, fileBroadCastManager, fileList, R.id.delete);
            }
        });

        LinearLayout details = (LinearLayout) menu_layout.findViewById(R.id.details);
        details.setClickable(true);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<File> fileList = new ArrayList<>();
                for (String item : adapter.getSelectedItems()) {
                    fileList.add(new File(item));
                }
                AppConfig.log("selectTargetAndPerformOperation called for detail" + fileList);

                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), StartFileManagerFragment.this, fileBroadCastManager, fileList, R.id.details);
            }
        });


        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the IO observer so it no longer rebuilds the list once the view hierarchy is gone.
        RxUtils.unsubscribeIfNotNull(_subscription);
    }

    /**
     * Unsubscribing first keeps at most one observer attached, so repeated refreshes don't each
     * post their own rebuild.
     */
    private void launchRefresh() {
        RxUtils.unsubscribeIfNotNull(_subscription);
        if (query != null) {
            // Both subscription and delivery use the IO scheduler, so the cursor reads and file
            // checks in onNext stay off the main thread; updateList then switches to the UI
            // thread.
            _subscription = query
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(_getObserver());
        }
    }

    /**
     * Turns each emission of the recent-files query into grouped Type entries and hands them to
     * updateList.
     */
    private Observer<SqlBrite.Query> _getObserver() {
        return new Observer<SqlBrite.Query>() {

            @Override
            public void onCompleted() {
                AppConfig.log("On complete storage Observable");

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(SqlBrite.Query sqlQuery) {
                ArrayList<File> filesList = new ArrayList<>();
                // run executes the query right now, on the IO thread this observer is delivered
                // on.
                Cursor cursor = sqlQuery.run();
                int count = cursor.getCount();
                AppConfig.log("Cursor count" + count);
                int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                int nameColumn =
                        cursor.getColumnIndex
                                (MediaStore.Files.FileColumns.DISPLAY_NAME);

                int typeColumn =
                        cursor.getColumnIndex
                                (MediaStore.Files.FileColumns.MEDIA_TYPE);
                int mimeColumn =
                        cursor.getColumnIndex
                                (MediaStore.Files.FileColumns.MIME_TYPE);

                int dateColumn =
                        cursor.getColumnIndex
                                (MediaStore.Files.FileColumns.DATE_ADDED);
                int pathColumn =
                        cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                // Duplicate paths are dropped, since File equality compares paths.
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    File file = new File(cursor.getString(pathColumn));

                    if (!filesList.contains(file))
                        filesList.add(file);
                }
                cursor.close();

                ArrayList<Object> objects = new ArrayList<>();

                ArrayList<Type> tempList = new ArrayList<>();

                // With no recent files, tempList stays empty and the list shows only the counts
                // row plus any ads.
                if (filesList.size() > 0) {
                    Long last_duration = TimeUnit.DAYS.toMillis(15);

                    // Age buckets: 15 min, 30 min, 1..22 hours, 2..14 days
                    Long fifteen_min = TimeUnit.MINUTES.toMillis(15);
                    Long thirty_min = TimeUnit.MINUTES.toMillis(30);
                    // Upper bounds of the age buckets in ascending order: 15 and 30 minutes, 1 to
                    // 22 hours, and 2 to 14 days, 37 bounds in all.
                    ArrayList<Long> list = new ArrayList<>();
                    list.add(fifteen_min);
                    list.add(thirty_min);
                    for (int i = 1; i < 23; i++) {
                        list.add(TimeUnit.HOURS.toMillis(i));
                    }

                    for (int i = 2; i < 15; i++) {
                        list.add(TimeUnit.DAYS.toMillis(i));
                    }
                    PrettyTime prettyTime = new PrettyTime(Locale.getDefault());

                    // Each file lands in the first bucket whose bound exceeds its age, measured
                    // from lastModified. Example: a photo modified 45 minutes ago fails the 15 and
                    // 30 minute bounds and falls into the 1-hour bucket. A photo modified 20 days
                    // ago matches no bound and is left out.
                    for (File f : filesList) {
                        try {
                            String extension = Util.getExtension(f.getName());

                            // Directories are skipped, and so are all types other than video,
                            // audio, image and document.
                            if (f.isFile()) {
                                AppConfig.FileType type = Util.getFileType(extension);
                                if (type.equals(AppConfig.FileType.VIDEO) || type.equals(AppConfig.FileType.AUDIO) || type.equals(AppConfig.FileType.IMAGE) || type.equals(AppConfig.FileType.DOC)) {
                                    for (Long time : list) {
                                        if (System.currentTimeMillis() - f.lastModified() < time) {
                                            // The candidate group is compared with the existing
                                            // ones through Type.equals. A match receives the file;
                                            // otherwise this Type becomes a new group.
                                            Type typ = new Type();
                                            typ.type = type;
                                            typ.duration = time;
                                            typ.parent = f.getParentFile().getName();
                                            // The label is PrettyTime's relative wording for the
                                            // bucket's bound, not for the file's own time, so all
                                            // files in the 1-hour bucket share one label.
                                            typ.date = prettyTime.format(new Date(System.currentTimeMillis() - time));
                                            if (!tempList.contains(typ)) {
                                                typ.files = new ArrayList<>();
                                                typ.files.add(f.getAbsolutePath());
                                                tempList.add(typ);
                                                break;
                                            } else {
                                                Type ty = tempList.get(tempList.indexOf(typ));
                                                ty.id = tempList.indexOf(typ);
                                                // A group holds at most 9 paths; further matching
                                                // files are not added to it.
                                                if (ty.files.size() < 9) {
                                                    ty.files.add(f.getAbsolutePath());
                                                    tempList.set(tempList.indexOf(ty), ty);
                                                }
                                                // break ends the bucket search in both branches, so
                                                // a file never joins more than one group.
                                                break;
                                            }
                                        }
                                    }

                                } else {
                                    continue;
                                }

                            }

                        } catch (Exception e) {
                            // A failure on one file, such as a null parent directory, is logged
                            // and the loop moves on to the next file.
                            if (e.getLocalizedMessage() != null)
                                AppConfig.log("exception getChronological " + e.getLocalizedMessage());
                        }
                    }
                }

                // Orders the groups by Type's own compareTo.
                Collections.sort(tempList);
                ArrayList<Type> savedList = FileJsonHelper.getList();
                if (savedList != tempList) {
                    FileJsonHelper.clear();
                    // Stored groups are renumbered by their sorted position, so ids run from 0
                    // upward; initLoader shows this saved list before the next query result
                    // arrives.
                    for (int i = 0; i < tempList.size(); i++) {
                        Type t = tempList.get(i);
                        t.id = i;
                        FileJsonHelper.addEntryToJsonFile(t);
                    }
                    objects.clear();
                    objects.addAll(tempList);

                } else {
                    objects.addAll(tempList);
                }

                // updateList does nothing when the fragment is detached.
                updateList(objects);
            }
        };
    }

    /**
     * Builds the counts row from values that onLoadFinished cached in preferences, so it can be
     * shown before the loaders finish. Categories appear in a fixed order: images, audio, videos,
     * APKs, documents, archives, downloads. Any category with a zero count is omitted.
     */
    private ArrayList<FileCountType> getCountsList() {
        ArrayList<FileCountType> countsList = new ArrayList<>();
        int images = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("images", 0);
        int videos = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("videos", 0);
        int audios = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("audios", 0);
        int docs = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("docs", 0);
        int apks = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("apks", 0);
        int zips = PrefsHelper.getInstance(FileApp.ctx).getIntPrefs("zips", 0);
        countsList.clear();

        if (images > 0) {
            FileCountType image = new FileCountType();
            image.type = AppConfig.FileType.IMAGE;
            image.count = images;
            image.title = getString(R.string.images);
            countsList.add(image);
        }

        if (audios > 0) {
            FileCountType audio = new FileCountType();
            audio.type = AppConfig.FileType.AUDIO;
            audio.count = audios;
            audio.title = getString(R.string.audio);
            countsList.add(audio);
        }
        if (videos > 0) {
            FileCountType video = new FileCountType();
            video.type = AppConfig.FileType.VIDEO;
            video.count = videos;
            video.title = getString(R.string.videos);
            countsList.add(video);
        }

        if (apks > 0) {
            FileCountType apk = new FileCountType();
            apk.type = AppConfig.FileType.APK;
            apk.count = apks;
            apk.title = getString(R.string.search_apk);
            countsList.add(apk);
        }
        if (docs > 0) {
            FileCountType doc = new FileCountType();
            doc.type = AppConfig.FileType.DOC;
            doc.count = docs;
            doc.title = getString(R.string.search_doc);
            countsList.add(doc);
        }
        if (zips > 0) {
            FileCountType zip = new FileCountType();
            zip.type = AppConfig.FileType.ZIP;
            zip.count = zips;
            zip.title = getString(R.string.search_zip);
            countsList.add(zip);

        }


        // Downloads appears only when the public Downloads directory exists and holds something.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir.exists()) {
            if (downloads > 0) {
                FileCountType download = new FileCountType();
                download.type = AppConfig.FileType.DOWNLOAD;
                download.count = downloads;
                download.title = getString(R.string.downloads);
                countsList.add(download);
            } else {
                // The walk counts non-hidden files and directories at every depth. It runs on the
                // calling thread, which in this class is the UI thread.
                ArrayList<File> files = getListFiles(dir);
                if (files.size() > 0) {
                    FileCountType download = new FileCountType();
                    download.type = AppConfig.FileType.DOWNLOAD;
                    download.count = files.size();
                    download.title = getString(R.string.downloads);
                    countsList.add(download);

                }
            }
        }

        return countsList;
    }

    /**
     * Rebuilds the whole list on the UI thread: the counts row first, then the given groups, then
     * the ads at their fixed positions, then a new adapter.
     */
    private void updateList(final ArrayList<Object> objects) {
        // A detached fragment has no activity to post to, so the update is dropped.
        if (is_attached) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    objectsList.clear();
                    // Counts are read from preferences again on every rebuild.
                    ArrayList<FileCountType> countsList = getCountsList();
                    if (objectsList.size() > 0) {
                        if (objectsList.get(0) instanceof ArrayList) {
                            objectsList.set(0, countsList);
                        } else {
                            objectsList.add(countsList);
                        }
                    } else {
                        objectsList.add(countsList);
                    }
                    // The groups follow the counts row, starting at index 1.
                    objectsList.addAll(objects);
                    // Once its ads have loaded, the NativeAdsManager goes to index 1, right after
                    // the counts row; the flag limits this to one insertion per rebuild.
                    if (objectsList.size() > 1 && !is_horizontal_added && manager.isLoaded()) {
                        is_horizontal_added = true;
                        if (!(objectsList.get(1) instanceof NativeAdsManager)) {
                            objectsList.add(1, manager);
                        } else {
                            objectsList.set(1, manager);
                        }
                    }

                    // The StartApp ad needs at least five items so that index 4 exists, and it is
                    // placed at most once per rebuild.
                    if (ads != null && ads.size() > 0 && objectsList.size() > 4 && !is_startapp_added) {
                        is_startapp_added = true;
                        if (!objectsList.contains(ads)) {
                            if (!(objectsList.get(4) instanceof NativeAdDetails)) {
                                objectsList.add(4, ads.get(0));
                            } else {
                                objectsList.set(4, ads.get(0));
                            }
                        }
                    }
                    // A new adapter over objectsList replaces the old one on every rebuild,
                    // instead of notifying changes one by one.
                    adapter = new StartFragmentAdapter(objectsList, onItemClickListenerCallback, getActivity());
                    recyclerView.setAdapter(adapter);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Recursively collects the non-hidden entries under parentDir, directories included. Example:
     * a folder holding a.pdf, .nomedia and a subfolder x with b.jpg yields a.pdf, x and b.jpg, 3
     * entries. listFiles returns null for unreadable or non-directory paths, which gives an empty
     * list.
     */
    private ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null)
            for (File file : files) {
                // A hidden directory is skipped together with everything inside it.
                if (file.isDirectory() && !file.isHidden()) {
                    if (!file.isHidden())
                        inFiles.add(file);
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (!file.isHidden())
                        inFiles.add(file);
                }
            }
        return inFiles;
    }

    /**
     * A failed ad load is only logged, and the list keeps no slot for it.
     */
    @Override
    public void onAdError(AdError adError) {
        if (adError != null && adError.getErrorMessage() != null) {
            AppConfig.log("FB Native Error " + adError.getErrorMessage());
        }
    }

    /**
     * Ads that arrive after the list was built are inserted here at index 3, whereas updateList
     * uses index 1. With three items or fewer nothing is added, and the next rebuild places the
     * manager instead.
     */
    @Override
    public void onAdsLoaded() {
        AppConfig.log("FB Native loaded");
        if (manager != null) {
            if (objectsList.size() > 3 && !is_horizontal_added && manager.isLoaded()) {
                is_horizontal_added = true;
                if (!(objectsList.get(3) instanceof NativeAdsManager)) {
                    objectsList.add(3, manager);
                    // Inserting and replacing each use the matching adapter notification, so only
                    // that row changes.
                    adapter.notifyItemInserted(3);
                    AppConfig.log("FB Native added at 3");
                } else {
                    objectsList.set(3, manager);
                    adapter.notifyItemChanged(3);
                    AppConfig.log("FB Native set at 3");
                }
            } else {
                AppConfig.log("FB Native not added " + objectsList.size() + " " + is_horizontal_added + " " + manager.isLoaded());

            }
        }
    }

    /**
     * When the activity is created, this shows the cached counts and typeList at once, before any
     * loader or query has reported.
     */
    private void goInit() {
        objectsList.clear();
        ArrayList<FileCountType> countsList = getCountsList();
        if (objectsList.size() > 0) {
            if (objectsList.get(0) instanceof ArrayList) {
                objectsList.set(0, countsList);
            } else {
                objectsList.add(countsList);
            }
        } else {
            objectsList.add(countsList);
        }

        objectsList.addAll(typeList);
        adapter = new StartFragmentAdapter(objectsList, onItemClickListenerCallback, getActivity());
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restarting rather than just initialising makes each loader query again, so the counts
     * reflect changes made since the last visit. onCreateLoader chooses the query by loader id.
     */
    public void initLoader() {
        // images, audio, video, docs, zips, apks
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
        getLoaderManager().restartLoader(2, null, this);
        getLoaderManager().restartLoader(14, null, this);
        getLoaderManager().restartLoader(15, null, this);
        getLoaderManager().restartLoader(16, null, this);

        // Re-subscribing restarts the recent-files query as well.
        launchRefresh();

        // The ad flags are cleared first so the rebuild below places the ads into the fresh list.
        is_startapp_added = false;
        is_horizontal_added = false;
        // Shows the groups saved by the previous query while the new one runs; onNext replaces
        // them when its result arrives.
        ArrayList<Type> savedList = FileJsonHelper.getList();
        ArrayList<Object> objs = new ArrayList<>();
        objs.addAll(savedList);
        updateList(objs);


    }


    /**
     * Builds the CursorLoader for the given id. onLoadFinished reads only the row count, so the
     * media queries project just _ID. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        if (id == 0 || id == 10) {
            // images: 0 external, 10 internal
            final String[] projection = {
                    MediaStore.Images.Media._ID
            };
            Uri uri;
            if (id == 0)
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;


            cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, MediaStore.Images.Media._ID);
        } else if (id == 1 || id == 11) {
            // audio: 1 external, 11 internal
            final String[] projection = {
                    MediaStore.Audio.Media._ID
            };

            Uri uri;
            if (id == 1)
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

            cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, MediaStore.Audio.Media._ID);
        } else if (id == 2 || id == 12) {
            // video: 2 external, 12 internal
            final String[] projection = {
                    MediaStore.Video.VideoColumns._ID
            };

            Uri uri;
            if (id == 2)
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

            cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, MediaStore.Video.VideoColumns._ID);
        } else if (id == 14) {
            // documents
            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED
            };
            Uri uri = MediaStore.Files.getContentUri("external");

            String arg = "";
            // Builds an OR chain of MIME type matches, one for each document extension the MIME
            // lookup recognises. Example: for .pdf and .txt the selection reads mime_type =
            // 'application/pdf' or mime_type = 'text/plain'.
            for (int i = 0; i < Util.getDocExtensions().size(); i++) {
                String extension = Util.getDocExtensions().get(i);
                String mime = Util.getMimeTypeFromExtension(extension.replace(".", ""));
                if (mime != null) {
                    arg = arg + MediaStore.Files.FileColumns.MIME_TYPE + " = '" + mime + "'";
                    if (i < Util.getDocExtensions().size() - 1) {
                        arg += " or ";
                    }
                }
            }
            if (arg.endsWith(" or ")) {
                arg += arg.substring(0, arg.lastIndexOf(" or "));
            }
            String select = "(( " + MediaStore.Files.FileColumns.DISPLAY_NAME + " ) AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " ) AND (" + arg + "  ))";
            AppConfig.log(" doc arg " + arg + " select " + select);
            // The OR chain itself is passed as the selection, with no arguments; the select string
            // is only logged.
            cursorLoader = new CursorLoader(getActivity(), uri, projection, arg, null, MediaStore.Files.FileColumns.DATE_MODIFIED);
        } else if (id == 15) {
            // archives
            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED
            };

            Uri uri = MediaStore.Files.getContentUri("external");
            String arg = "";
            // Builds the same kind of OR chain as for documents, over the archive extensions.
            for (int i = 0; i < Util.getZipExtensions().size(); i++) {
                String zip = Util.getZipExtensions().get(i);
                String mime = Util.getMimeTypeFromExtension(zip.replace(".", ""));
                if (mime != null) {
                    arg = arg + MediaStore.Files.FileColumns.MIME_TYPE + " = '" + mime + "'";
                    if (i < Util.getZipExtensions().size() - 1) {
                        arg += " or ";
                    }
                }
            }
            if (arg.endsWith(" or ")) {
                arg += arg.substring(0, arg.lastIndexOf(" or "));
            }
            String select = "(( " + MediaStore.Files.FileColumns.DISPLAY_NAME + " ) AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " ) AND (" + arg + "  ))";
            AppConfig.log(" arg " + arg);
            cursorLoader = new CursorLoader(getActivity(), uri, projection, arg, null, MediaStore.Files.FileColumns.DATE_MODIFIED);
        } else if (id == 16) {
            // apks

            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED
            };

            Uri uri = MediaStore.Files.getContentUri("external");

            String select = "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?) AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL) AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL ))";

            // Matches display names ending in .apk, passed to LIKE as a bound argument.
            String arg[] = new String[]{"%.apk"};
            cursorLoader = new CursorLoader(getActivity(), uri, projection, select, arg, MediaStore.Files.FileColumns.DATE_MODIFIED);
        } else if (id == 3 || id == 13) {
            // recent files: 3 external, 13 internal
            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATE_ADDED
            };
            Uri uri;
            if (id == 3)
                uri = MediaStore.Files.getContentUri("external");
            else
                uri = MediaStore.Files.getContentUri("internal");
            // Uses the same 15-day cutoff, in seconds, as the SqlBrite query in onCreateView.
            Long last_duration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15));

            String select = "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOTNULL) AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL) AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL ) AND (" + MediaStore.Files.FileColumns.DATE_ADDED + " > " + last_duration + "))";

            cursorLoader = new CursorLoader(getActivity(), uri, projection, select, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

        }

        return cursorLoader;
    }

    /**
     * Each count query stores its row count under its own preference key and refreshes the counts
     * row. The external and internal variants write the same key, so whichever finishes last wins.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0 || loader.getId() == 10) {
            ArrayList<Object> objects = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("images", count);
            updateCounts();
        } else if (loader.getId() == 1 || loader.getId() == 11) {
            ArrayList<Object> objects = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("audios", count);
            updateCounts();
        } else if (loader.getId() == 2 || loader.getId() == 12) {
            ArrayList<Object> objects = new ArrayList<>();

            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("videos", count);
            updateCounts();
        } else if (loader.getId() == 14) {
            ArrayList<Object> objects = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("docs", count);
            updateCounts();
        } else if (loader.getId() == 15) {
            ArrayList<Object> objects = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("zips", count);
            updateCounts();
        } else if (loader.getId() == 16) {
            ArrayList<Object> objects = new ArrayList<>();
            cursor.moveToFirst();
            int count = cursor.getCount();
            PrefsHelper.getInstance(FileApp.ctx).setIntPrefs("apks", count);
            updateCounts();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Replaces only the counts row at index 0 and notifies that single item, leaving the groups
     * and ads untouched.
     */
    private void updateCounts() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ArrayList<FileCountType> countsList = getCountsList();
                if (objectsList.size() > 0) {
                    if (objectsList.get(0) instanceof ArrayList) {
                        objectsList.set(0, countsList);
                    } else {
                        objectsList.add(countsList);
                    }
                } else {
                    objectsList.add(countsList);
                }
                adapter.notifyItemChanged(0);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From here on, updateList and onResume treat the fragment as usable.
        is_attached = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen reloads both the counts and the recent groups.
        if (is_attached)
            initLoader();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so recyclerView exists when goInit sets the adapter.
        goInit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results arriving later from the IO observer are ignored from here on.
        is_attached = false;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the search and send/receive actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int i = item.getItemId();
        // Search opens the search dialog, send_receive starts SendReceiveActivity, and any other
        // item goes to the base class.
        if (i == R.id.searchView) {
            loadToolBarSearch();
            ret = true;
        } else if (i == R.id.send_receive) {
            startActivity(new Intent(getActivity(), SendReceiveActivity.class));
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    /**
     * Shows a full-screen dialog that acts as a search bar; pressing Enter launches
     * FileSearchActivity with the typed text in the "search" extra.
     */
    public void loadToolBarSearch() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.search_view, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.parent_toolbar_search);
        ImageView imgToolBack = (ImageView) view.findViewById(R.id.img_tool_back);
        final EditText edtToolSearch = (EditText) view.findViewById(R.id.edt_tool_search);
        ImageView imgToolMic = (ImageView) view.findViewById(R.id.img_tool_mic);

        edtToolSearch.setHint(getResources().getString(R.string.search));

        final Dialog toolbarSearchDialog = new Dialog(getActivity(), R.style.MaterialSearch);
        toolbarSearchDialog.setContentView(view);
        // The dialog is not cancelable, so only the back icon, the mic icon or Enter closes it.
        toolbarSearchDialog.setCancelable(false);
        toolbarSearchDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        toolbarSearchDialog.getWindow().setGravity(Gravity.BOTTOM);
        toolbarSearchDialog.show();
        // Keeps the keyboard open so typing can start at once.
        toolbarSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The watcher's methods are all empty, so a search happens only on Enter.
        edtToolSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        edtToolSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean ret = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER: {
                        // The keyboard is hidden before the dialog is dismissed, so it doesn't
                        // stay up over the activity below.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtToolSearch.getWindowToken(), 0);
                        toolbarSearchDialog.dismiss();
                        // The text goes into the extra unchanged; an empty field still launches
                        // the search.
                        startActivity(new Intent(getActivity(), FileSearchActivity.class).putExtra("search", edtToolSearch.getText().toString()));
                        ret = true;
                        break;
                    }
                }
                return ret;
            }
        });

        imgToolBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarSearchDialog.dismiss();
            }
        });

        // The mic icon clears the field and closes the dialog without searching.
        imgToolMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edtToolSearch.setText("");
                toolbarSearchDialog.dismiss();
            }
        });
    }
}
