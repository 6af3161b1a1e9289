/*
 * Lists apps that can be sent, in a one-column list. It draws on two sources: installed non-system
 * apps other than this one, scanned with RxJava off the main thread, and APK files found through a
 * MediaStore query. Each source becomes one FolderType group in packageItems through putGroup,
 * after which updateUI builds a fresh StartAppAdapter over that same list. Ticking items through
 * onItemSelected fills selectedItems and reveals the share button, which starts
 * ShareChatConnectActivity with the selection. When the "type" argument equals "type", a
 * NativeAdsManager and a StartAppNativeAd are loaded and their ads are spliced into packageItems
 * at fixed indexes.
 */
package com.lorbeto.file.manager.explorer.fragments.send;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.andexert.library.RippleView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.RxUtils;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.adapters.send.AppAdapter;
import com.lorbeto.file.manager.explorer.adapters.send.StartAppAdapter;
import com.lorbeto.file.manager.explorer.fragments.BaseFileMangerFragment;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.github.ybq.android.spinkit.SpinKitView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own item-selection listener, as the callback for the APK cursor loader and as the
 * listener for Facebook native ad loads.
 */
public class AppsFragment extends BaseFileMangerFragment implements NativeAdsManager.Listener, SendItemSelectionListerner, LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView recyclerView;

    public View view;

    SpinKitView spinKitView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    private Toolbar toolbar;

    /**
     * Mixed list of FileType groups, a NativeAdsManager and NativeAdDetails. The adapter is built
     * over this same list, and is told when an ad is put at index 3 or 5.
     */
    private List<Object> packageItems;

    private Context context;

    PackageManager pm;

    private StartAppAdapter mAppsListAdapter;

    private Subscription _subscription;

    public boolean mAlreadyScanned = false;

    /**
     * Set true in onCreateView only when the "type" argument equals "type". It selects adapter
     * layout 1, turns on ad loading, and in updateUI makes this fragment, not the activity, the
     * adapter's selection listener.
     */
    boolean is_type = false ;

    /**
     * Items currently ticked, kept by onItemSelected and passed whole as the extra to
     * ShareChatConnectActivity. remove relies on SendItem equality to find the entry.
     */
    ArrayList<SendItem> selectedItems = new ArrayList<>() ;

    /**
     * Set in init() and cleared in onCompleted and onError. It stops swipe-refresh and onResume
     * from starting a second scan while one is running.
     */
    boolean in_processing = false ;

    RippleView fast_share ;

    NativeAdsManager manager ;
    private StartAppNativeAd startAppNativeAd;

    /**
     * Each ad slot is filled at most once per fragment instance, so later ad callbacks cannot
     * insert a second copy.
     */
    private boolean is_horizontal_added = false ;
    boolean is_startapp_added = false ;

    /**
     * StartApp ads from the latest onReceiveAd. Only the first one is placed in the list.
     */
    ArrayList<NativeAdDetails> ads ;

    private AppAdapter.OnItemClickListener onItemClickListenerCallback = new AppAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onIconClick(View view, int position) {

        }

    };

    @Override
    public void updatePathStack() {

    }

    @Override
    public void refresh(File file) {

    }

    @Override
    public void onLoadComplete() {

    }

    @Override
    public void showProgress(boolean show) {

    }

    @Override
    public void onItemSelected(SendItem item, boolean isSelection) {

        // Adding and removing are driven by the adapter's checkbox state, so each item should
        // arrive once with true and once with false.
        if( isSelection ){
            selectedItems.add(item) ;
        }else{
            selectedItems.remove(item) ;
        }

        // isSecondaryShowing flips only when the selection goes from empty to non-empty or back,
        // so each transition runs once and not on every tick. Example: ticking two items reveals
        // once. Unticking one keeps the view shown. Unticking the last runs prepareBackTransition
        // and hides fast_share.
        if( selectedItems.size() > 0 ){
            if( !isSecondaryShowing ){
                isSecondaryShowing = !isSecondaryShowing;
                fabRevealLayout.revealSecondaryView();
            }
            fast_share.setVisibility(View.VISIBLE);
        }else{
            if( isSecondaryShowing ){
                isSecondaryShowing = !isSecondaryShowing;
                prepareBackTransition();
            }
            fast_share.setVisibility(View.GONE);
        }

        AppConfig.log("send items size "  + selectedItems.size() + " isSecondaryShowing " ) ;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initLoader() {
        // restartLoader drops any earlier result for id 0 and queries again, so each call rescans
        // MediaStore rather than reusing a cached cursor.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Only DATA, the file path, is read back in onLoadFinished.
        String[] projection = new String[]{
                FileColumns.DATA,
                BaseColumns._ID,
                FileColumns.DISPLAY_NAME,
                FileColumns.MEDIA_TYPE,
                FileColumns.MIME_TYPE,
                FileColumns.DATE_MODIFIED
        };

        final Uri contentUri = MediaStore.Files.getContentUri("external");

        final String mimeType = "application/vnd.android.package-archive";
        AppConfig.log("apk mime was " + mimeType) ;
        // The MIME literal is built into the selection text, so the selectionArgs passed below are
        // null.
        final String selection = FileColumns.MIME_TYPE + " = '" + mimeType + "'";

        // No direction is given, so SQL orders rows oldest-modified first.
        final String sortOrder = FileColumns.DATE_MODIFIED;

        return new CursorLoader(getActivity(), contentUri, projection, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        data.moveToFirst();

        final int count = data.getCount();

        if (!data.isClosed()) {
            //Moves the cursor before the first row
            data.moveToPosition(-1);

            FolderType fileType = new FolderType() ;
            fileType.parent = context.getResources().getString(R.string.apk_files) ;
            fileType.date = context.getResources().getString(R.string.apk_files) ;

            // Rows are reached by absolute position 0..count-1, so the earlier moveToFirst and
            // moveToPosition(-1) do not change which rows are read.
            for (int i = 0; i < count; i++) {
                data.moveToPosition(i);

                final int indexData = data.getColumnIndex(FileColumns.DATA);

                File source = new File(data.getString(indexData));
                // Parses the archive file itself with flags 0. Nothing here depends on the package
                // being installed.
                PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(source.getPath(), 0);
                // Unparsable archives (corrupt or partial downloads) yield no package info
                if (pi == null || pi.applicationInfo == null)
                    continue;
                // The paths are set to the archive so that getApplicationLabel can load the label
                // from this file's resources.
                pi.applicationInfo.sourceDir = source.getPath();
                pi.applicationInfo.publicSourceDir = source.getPath();

                SendItem item = new SendItem();
                item.setName(pm.getApplicationLabel(pi.applicationInfo) + "");
                item.setData(source.length());
                // As in the installed-app scan, path holds the package name and url holds the APK
                // file path.
                item.setPath(pi.packageName);
                item.setUrl(pi.applicationInfo.sourceDir);
                item.setType(AppConfig.FileType.APK);

                // contains uses SendItem.equals, so only items that compare equal are skipped.
                if (!fileType.files.contains(item))
                    fileType.files.add(item);
            }
            // Called on the main thread here, while the app scan calls putGroup from its io
            // thread.
            putGroup(fileType);
        }

        // The adapter is rebuilt before the progress indicators are hidden. in_processing is the
        // app scan's: this load leaves it to that scan.
        updateUI() ;
        spinKitView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);

        packageItems = new ArrayList<Object>();

        Bundle bundle = getArguments() ;
        if( bundle !=null && bundle.containsKey("type")){
            String type = bundle.getString("type") ;
            if( type!= null && type.equals("type"))
                is_type = true ;
        }

        // Layout code handed to StartAppAdapter: 1 when is_type is set, otherwise 0.
        int lay = 0 ;
        if( is_type ){
            lay = 1 ;
        }

        if( is_type && getActivity()!=null ){

            // Requests up to four native ads. The result arrives in onAdsLoaded, and failures
            // arrive in onAdError.
            manager = new NativeAdsManager(getActivity().getApplicationContext(), "YOUR_FB_PLACEMENT_ID", 4);
            manager.setListener(this);

            if( !is_horizontal_added ) {
                if( !manager.isLoaded() ){
                    manager.loadAds(NativeAd.MediaCacheFlag.ALL);
                }
            }

            startAppNativeAd = new StartAppNativeAd(getActivity().getApplicationContext());

            // Asks for a single ad without automatic bitmap download.
            NativeAdPreferences nativePrefs = new NativeAdPreferences()
                    .setAdsNumber(1)
                    .setAutoBitmapDownload(false)
                    .setPrimaryImageSize(2);

            startAppNativeAd.loadAd(nativePrefs, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {

                    ads = startAppNativeAd.getNativeAds();

                    if( ads!=null && ads.size() > 0 ){

                        // The ad goes in only if index 5 already exists. If that slot holds an
                        // earlier NativeAdDetails it is replaced; otherwise the ad is inserted and
                        // later entries shift down by one. If the list has five or fewer entries
                        // when the ad arrives, the ad is not shown.
                        if ( packageItems.size() > 5 && !is_startapp_added){

                            is_startapp_added = true ;

                            if (! (packageItems.get(5) instanceof NativeAdDetails))
                                packageItems.add(5, ads.get(0));
                            else
                                packageItems.set(5,ads.get(0));
                            mAppsListAdapter.notifyDataSetChanged();

                        }

                    }else if(ads!=null){
                        AppConfig.log("ads was loaded ");
                    }
                }
                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    AppConfig.log("App","Error while loading Ad");
                }
            });

        }

        // A span count of 1 makes the grid a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),  1));

        if( is_type ){
            // Both branches build the same adapter with this fragment as listener. updateUI later
            // replaces it after each load.
            mAppsListAdapter = new StartAppAdapter(getActivity(), this, packageItems , lay , is_type) ;
        }else{
            mAppsListAdapter = new StartAppAdapter(getActivity(), this, packageItems , lay , is_type) ;
        }

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new GlideRecyclerScrollListener(getActivity(),
                AppsFragment.class.getSimpleName()));
        recyclerView.setAdapter(mAppsListAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // While a scan runs, pulling to refresh only stops its own spinner instead of
                // subscribing a second time.
                if( !in_processing ){
                    init();
                }else{
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        });

        setHasOptionsMenu(true);

        // context and pm must be set before init() in onViewCreated and before the loader
        // delivers, because the scan and onLoadFinished both read them.
        context = getActivity();
        pm = getActivity().getPackageManager();

        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);

        fabRevealLayout = (FABRevealLayout) view.findViewById(R.id.fab_reveal_layout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating);
        configureFABReveal(fabRevealLayout);
        // The plain floating button is hidden. Sharing goes through fast_share in the inflated
        // menu.
        floatingActionButton.setVisibility(View.GONE);

        ScrollView menu = (ScrollView) view.findViewById(R.id.menu);
        LinearLayout menu_layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.app_menu_layout, null);
        menu.addView(menu_layout);
        fast_share = (RippleView) menu_layout.findViewById(R.id.ripple_share_layout);
        fast_share.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                // With no selection, a Snackbar prompts the user instead of opening the share
                // screen.
                if( selectedItems.size() == 0 ){
                    Snackbar.make(recyclerView, R.string.prompt_select_one, Snackbar.LENGTH_SHORT).show();
                }else{
                    // ArrayList makes putExtra use its Serializable overload, but a Bundle parcels
                    // a List item by item, so the Parcelable SendItems arrive as they are.
                    Intent in = new Intent(FileApp.ctx, ShareChatConnectActivity.class);
                    in.putExtra("START_FILE_SENDER", true);
                    in.putExtra("START_FILE_SENDER_FILES", AppsFragment.this.selectedItems);
                    startActivity(in);
                }
            }
        });

        // Starts the APK query, which runs alongside the app scan begun in onViewCreated.
        initLoader();

        return view;
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {

        // Works like the StartApp ad but at index 3, and needs more than three entries. The
        // manager object itself becomes the list entry and replaces one already at index 3.
        if( packageItems.size() > 3 && !is_horizontal_added && manager.isLoaded() ) {

            is_horizontal_added = true ;

            if (!(packageItems.get(3) instanceof NativeAdsManager))
                packageItems.add(3, manager);
            else
                packageItems.set(3,manager);
            mAppsListAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the scan is still running when onResume follows, in_processing makes onResume skip
        // both init and initLoader.
        init();
    }

    /**
     * Builds a new adapter over the same packageItems on every call, so rows added by either
     * source since the last call become visible. When is_type is false, the hosting activity must
     * implement SendItemSelectionListerner or the cast throws ClassCastException.
     */
    public void updateUI() {

        int lay = 0 ;
        if( is_type ){
            lay = 1 ;
        }

        if( is_type){
            mAppsListAdapter = new StartAppAdapter(getActivity(), this, packageItems , lay , is_type) ;
        }else{
            mAppsListAdapter = new StartAppAdapter(getActivity(), (SendItemSelectionListerner) getActivity(), packageItems , lay , is_type) ;
        }
        recyclerView.setAdapter(mAppsListAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing keeps a running scan's observer from touching views that are already
        // destroyed.
        RxUtils.unsubscribeIfNotNull(_subscription);
    }

    /**
     * Must run after onCreateView, because it uses mSwipeRefreshLayout, spinKitView, pm and
     * context.
     */
    public void init() {

        mSwipeRefreshLayout.setRefreshing(true);
        spinKitView.setVisibility(View.VISIBLE);
        in_processing = true ;

        // The scan in map runs on an io thread, and the observer's callbacks run on the main
        // thread, where views may be changed.
        _subscription = _getObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(_getObserver());
    }

    public boolean isSystemPackage(PackageInfo pkgInfo) {
        // Tests the FLAG_SYSTEM bit. Updated system apps keep this bit, so they are excluded too.
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public boolean isSystemPackage(ApplicationInfo pkgInfo) {
        return ((pkgInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    private Observable<Boolean> _getObservable() {
        // A single true item drives exactly one scan. The Boolean result is ignored because onNext
        // is empty.
        return Observable.just(true).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                List<PackageInfo> packages = pm.getInstalledPackages(0);

                FolderType fileType = new FolderType() ;
                fileType.parent = context.getResources().getString(R.string.apps) ;
                fileType.date = context.getResources().getString(R.string.apps) ;

                for (PackageInfo packageInfo : packages) {
                    // Keeps only apps without FLAG_SYSTEM, and drops this app by comparing package
                    // names.
                    if ((!isSystemPackage(packageInfo) && !packageInfo.packageName.equals(FileApp.ctx.getPackageName()))) {

                        SendItem item = new SendItem();
                        item.setName(""+pm.getApplicationLabel(packageInfo.applicationInfo));
                        // Size of the APK file at sourceDir.
                        item.setData(new File(packageInfo.applicationInfo.sourceDir).length());
                        item.setPath(packageInfo.packageName);
                        item.setUrl(packageInfo.applicationInfo.sourceDir);
                        item.setType(AppConfig.FileType.APK);

                        if (!fileType.files.contains(item))
                            fileType.files.add(item);
                    }
                }

                putGroup(fileType);

                return true;
            }
        });
    }

    /**
     * A rescanned group takes the place of the listed one, so each group is listed once.
     */
    private void putGroup(FolderType fileType) {
        // indexOf matches through FolderType.equals, so it decides whether a new group counts as
        // the same as one already listed.
        int index = packageItems.indexOf(fileType);
        if (index < 0)
            packageItems.add(fileType);
        else
            packageItems.set(index, fileType);
    }

    private Observer<Boolean> _getObserver() {
        return new Observer<Boolean>() {

            @Override
            public void onCompleted() {
                // Clears the guard before rebuilding the adapter, so the next swipe or resume can
                // scan again.
                in_processing = false ;
                updateUI();
                spinKitView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the list is left as it was and no adapter is rebuilt. Only the guard
                // and the progress indicators are reset.
                in_processing = false ;
                spinKitView.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onNext(Boolean result) {

            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the fragment rescans both installed apps and APK files, unless a scan is
        // still running.
        if( !in_processing ) {
            init();
            initLoader();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public int getWidth() {
        DisplayMetrics dimension = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dimension);
        int displayWidth = dimension.widthPixels;
        // Screen width less 60 pixels, for example 1080 gives 1020.
        return displayWidth-60 ;
    }

    public int getHeight() {
        DisplayMetrics dimension = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dimension);
        int displayHeight = dimension.heightPixels;
        // Screen height less 200 pixels, for example 1920 gives 1720.
        return displayHeight-200 ;
    }

}
