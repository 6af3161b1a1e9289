/*
 * Shows the device's files of one kind (images, audio, video, APKs, archives or documents), read
 * from MediaStore and grouped by parent folder and modification day. onCreateView reads the "type"
 * argument, builds the list and the FAB reveal menu, and calls initLoader, which restarts a
 * CursorLoader keyed by that type. onCreateLoader builds the query, onLoadFinished turns rows into
 * SendItems in sendItems, and getCronologicalFileList groups them into objects, the list the
 * adapter shows. Adapter selection callbacks fill selectedItems, which drive the bulk actions,
 * while a long press opens a bottom sheet for one item. goInit sets in_processing and grouping
 * clears it; while it is set, swipe-to-refresh does not reload.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.AppConfig.FileType;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.SendReceiveActivity;
import com.lorbeto.file.manager.explorer.adapters.StartTypeAdapter;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.Type;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.github.ybq.android.spinkit.SpinKitView;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class FileTypeFragment extends BaseFileMangerFragment implements SendItemSelectionListerner, FileHandler.FileHandleListener, LoaderManager.LoaderCallbacks<Cursor> {
    private final String PREF_IS_CASE_SENSITIVE = "IS_CASE_SENSITIVE";
    private final String PREF_SHOW_HIDDEN_FILES = "SHOW_HIDDEN_FILES";
    private final String PREF_SORT_ORDER = "SORT_ORDER";
    private final String PREF_SORT_BY = "SORT_BY";
    /**
     * Assigned only in onCreateView. initLoader calls setRefreshing on it, so initLoader and
     * resetAdapter must not run before onCreateView has reached that assignment.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    private File path;
    /**
     * The adapter keeps a reference to this list, so it is cleared and refilled in place and then
     * notifyDataSetChanged is called. After grouping it holds FolderType entries, newest group
     * first.
     */
    private ArrayList<Object> objects = new ArrayList<>();
    private ArrayList<Type> typeList = new ArrayList<>();
    private RecyclerView recyclerView;
    private StartTypeAdapter adapter;
    private SharedPreferences prefs;
    private SpinKitView spinKitView;
    private Toolbar toolbar;
    /**
     * Stays false until onCreateView finishes wiring, so taps and long presses before then are
     * ignored.
     */
    private boolean clickAllowed;
    /**
     * Defaults to IMAGE when the fragment has no "type" argument. Its value is also the loader id.
     */
    FileType type = FileType.IMAGE;
    /**
     * Items ticked in the adapter, as reported through onItemSelected. The FAB menu's bulk actions
     * read this list when they are clicked.
     */
    ArrayList<SendItem> selectedItems = new ArrayList<SendItem>();
    /**
     * Flat list of rows from the last load, in query order. Long-press positions are indexes into
     * this list, not into objects.
     */
    ArrayList<SendItem> sendItems = new ArrayList<>();
    /**
     * The clicked view's tag holds its SendItem, and the file is opened from that item's path.
     */
    private StartTypeAdapter.OnItemClickListener onItemClickListenerCallback = new StartTypeAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            SendItem singleItem = (SendItem) view.getTag();
            if (clickAllowed) {
                fileBroadCastManager.open(new File(singleItem.getPath()));
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if (clickAllowed) {
                // The tag is looked up in sendItems by equals. The resulting index must be a valid
                // position, because showDialog reads sendItems.get(pos) for the sheet title.
                showDialog(onLongPressListenerCallback, sendItems.indexOf(view.getTag()));
            }
        }

        @Override
        public void onIconClick(View view, int pos, SendItem sendItem) {

        }
    };
    /**
     * Each action rebuilds a one-element File list from sendItems.get(position), so the position
     * must still match the current sendItems.
     */
    private OnLongPressListener onLongPressListenerCallback = new OnLongPressListener() {
        @Override
        public void onOpenButtonClicked(final int position) {
            fileBroadCastManager.open(new File(sendItems.get(position).getPath()));
        }

        @Override
        public void onShareButtonClicked(int position) {
            final ArrayList<File> files = new ArrayList<>();
            files.add(new File(sendItems.get(position).getPath()));
            fileBroadCastManager.share(getActivity(), files);
        }

        @Override
        public void onDeleteButtonClicked(int position) {
            ArrayList<File> files = new ArrayList<>();
            files.add(new File(sendItems.get(position).getPath()));
            fileBroadCastManager.delete(files);
        }

        @Override
        public void onRenameButtonClicked(int position) {
            new FileHandler().promptUserForRenameInput(getActivity(), fileBroadCastManager, new File(sendItems.get(position).getPath()));
        }

        @Override
        public void onCopyButtonClicked(int position) {
            ArrayList<File> list = new ArrayList<>();
            list.add(new File(sendItems.get(position).getPath()));
            // FileHandler lets the user pick a target folder, then runs the operation named by the
            // id. Here that is a copy.
            new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, list, R.id.copy);
        }

        @Override
        public void onMoveButtonClicked(int position) {
            ArrayList<File> list = new ArrayList<>();
            list.add(new File(sendItems.get(position).getPath()));
            // A move runs as the cut operation, R.id.cut, after the user picks a target.
            new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, list, R.id.cut);
        }


        // The Parcelable members write nothing, so a parcelled copy of this listener carries no
        // state.
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    };
    FileTypeActivity.ListSelectionListener listSelectionListener;
    private boolean in_processing = false;

    public void setListSelectionListener(FileTypeActivity.ListSelectionListener listener) {
        this.listSelectionListener = listener;
    }

    /**
     * selectedItems.remove drops the first equal item. Example: ticking A reveals the secondary
     * view (size 1), ticking B makes no call (size 2), and unticking both runs the back transition
     * once (size 0). The isSecondaryShowing flag makes each transition fire only when the list
     * moves between empty and non-empty.
     */
    @Override
    public void onItemSelected(SendItem item, boolean selection) {
        if (selection) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        if (selectedItems.size() > 0) {
            if (!isSecondaryShowing) {
                isSecondaryShowing = true;
                fabRevealLayout.revealSecondaryView();
            }

        } else {
            if (isSecondaryShowing) {
                isSecondaryShowing = false;
                prepareBackTransition();
            }
        }
        AppConfig.log("send items size " + selectedItems.size() + " isSecondaryShowing " + isSecondaryShowing);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's menu is inflated before super, so the superclass sees these items already
        // present.
        inflater.inflate(R.menu.menu_type, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the search and send/receive items, and otherwise returns the
        // superclass's answer.
        boolean handled = true;
        int i = item.getItemId();
        if (i == R.id.searchView) {
            loadToolBarSearch(getActivity());
        } else if (i == R.id.send_receive) {
            startActivity(new Intent(getActivity(), SendReceiveActivity.class));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Does nothing in this fragment.
     */
    @Override
    public void updatePathStack() {

    }

    /**
     * Does nothing here. Reloads go through initLoader instead.
     */
    @Override
    public void refresh(File file) {

    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            spinKitView.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, also frees the spinner's layout space.
            spinKitView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both the adapter's selection marks and selectedItems so they cannot disagree, hides
     * the action menu if the FAB layout exists yet, and reloads from MediaStore.
     */
    @Override
    public void resetAdapter() {
        if (adapter != null) {
            adapter.clearSelection();
        }
        selectedItems.clear();
        if (fabRevealLayout != null) {
            prepareBackTransition();
        }
        initLoader();
    }

    @Override
    public void onLoadComplete() {
        // Stops the pull-to-refresh spinner that initLoader started.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        path = new File("/");

    }

    /**
     * APK items are converted from their url, and all others from their path. For APK rows loaded
     * here, both values come from the same DATA column and name the same file.
     */
    private ArrayList<File> getFileListFromSendItems(ArrayList<SendItem> sendItems) {
        ArrayList<File> files = new ArrayList<>();
        for (SendItem item : sendItems) {
            if (item.getType() == FileType.APK) {
                files.add(new File(item.getUrl()));
            } else {
                files.add(new File(item.getPath()));
            }

        }
        return files;
    }

    View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        // A retained instance keeps its fields across configuration changes, but this method still
        // runs again each time and rebuilds the views, adapter and manager.
        setRetainInstance(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("type")) {
                // The argument is an int that FileType.fromInt maps back to the enum. If the key
                // is absent, the IMAGE default stays.
                type = AppConfig.FileType.fromInt(arguments.getInt("type"));
            }
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);
        // The toolbar comes from the host activity's layout, not from this fragment's view.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        showProgress(true);

        // Starts with an empty list, so callbacks that run before the first load finishes find no
        // items.
        sendItems = new ArrayList<>();
        fileBroadCastManager = new FileBroadCastManager();
        adapter = new StartTypeAdapter(objects, this, onItemClickListenerCallback, getActivity());

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A span count of 1 makes the grid lay out a single column.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new GlideRecyclerScrollListener(getActivity(), FileTypeFragment.class.getSimpleName()));
        recyclerView.setAdapter(adapter);
        // The manager is given the adapter that exists at this point. The host activity is cast to
        // FileTypeActivity and shares this same manager instance.
        fileBroadCastManager.init(getActivity(), this, adapter);
        ((FileTypeActivity) getActivity()).fileBroadCastManager = fileBroadCastManager;
        // goInit empties objects, installs a fresh adapter and sets in_processing before the first
        // load starts.
        goInit();
        clickAllowed = true;
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a load or grouping pass only cancels the spinner. It does not
                // start a second load.
                if (!in_processing) {
                    initLoader();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        AppConfig.log("type was " + type);
        // Placed after mSwipeRefreshLayout is assigned, because initLoader calls setRefreshing on
        // it.
        initLoader();
        fabRevealLayout = (FABRevealLayout) view.findViewById(R.id.fab_reveal_layout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating);
        // configureFABReveal needs both the reveal layout and the button, so both are looked up
        // first.
        configureFABReveal(fabRevealLayout);
        ScrollView menu = (ScrollView) view.findViewById(R.id.menu);
        // The menu layout is inflated without a parent and then added to the ScrollView, which
        // becomes its parent.
        LinearLayout menu_layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.file_menu_layout, null);
        menu.addView(menu_layout);
        LinearLayout cut = (LinearLayout) menu_layout.findViewById(R.id.cut);
        cut.setClickable(true);
        cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedItems is converted when the button is clicked, so the operation covers
                // the current selection. The last argument picks the operation, here cut.
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, getFileListFromSendItems(selectedItems), R.id.cut);
            }
        });
        LinearLayout copy = (LinearLayout) menu_layout.findViewById(R.id.copy);


        copy.setClickable(true);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, getFileListFromSendItems(selectedItems), R.id.copy);
            }
        });
        LinearLayout send = (LinearLayout) menu_layout.findViewById(R.id.send);
        send.setClickable(true);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share dialog is anchored to the clicked menu entry's view.
                new FileHandler().showShareDialog((AppCompatActivity) getActivity(), view, getFileListFromSendItems(selectedItems));
            }
        });

        LinearLayout delete = (LinearLayout) menu_layout.findViewById(R.id.delete);
        delete.setClickable(true);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete is routed through the same FileHandler entry point as cut and copy, with
                // R.id.delete as the operation id.
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, getFileListFromSendItems(selectedItems), R.id.delete);
            }
        });
        LinearLayout details = (LinearLayout) menu_layout.findViewById(R.id.details);
        details.setClickable(true);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppConfig.log("FileTypeFragment  details called ");
                // Details uses the same route, with R.id.details selecting the operation.
                new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileTypeFragment.this, fileBroadCastManager, getFileListFromSendItems(selectedItems), R.id.details);
            }
        });

        return view;
    }

    private void goInit() {
        in_processing = true;
        objects.clear();
        // The new adapter wraps the same objects list, so later refills of objects reach it.
        adapter = new StartTypeAdapter(objects, this, onItemClickListenerCallback, getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * restartLoader drops any earlier loader with this id and calls onCreateLoader again. The
     * refresh spinner set here is cleared when grouping ends or when onLoadComplete runs.
     */
    public void initLoader() {
        AppConfig.log("inside init loader images ");
        // the loader id carries the file type to load
        getLoaderManager().restartLoader(type.getValue(), null, this);
        mSwipeRefreshLayout.setRefreshing(true);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null, and is returned as null, for any type not matched below.
        CursorLoader loader = null;
        if (type == FileType.IMAGE) {
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED};
            // Passing no selection returns every external image row. Rows are ordered by
            // DATE_MODIFIED in the default ascending order, so older files come first.
            loader = new CursorLoader(
                    getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED);
        } else if (type == FileType.AUDIO) {
            String[] mProjection =
                    {
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DISPLAY_NAME,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.DATE_MODIFIED
                    };
            // ALBUM_ID and DURATION are projected because onLoadFinished stores them on each audio
            // item.
            loader = new CursorLoader(
                    getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mProjection,
                    null,
                    null,
                    MediaStore.Audio.Media.DATE_MODIFIED);


        } else if (type == FileType.VIDEO) {
            String[] projection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};
            // Video rows are ordered by _ID instead of DATE_MODIFIED.
            loader = new CursorLoader(
                    getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    MediaStore.Video.Media._ID);

        } else if (type == FileType.APK) {
            String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED};
            Uri uri = MediaStore.Files.getContentUri("external");
            // Matches rows whose display name ends in ".apk" through the bound LIKE argument
            // "%.apk", with both MEDIA_TYPE and MIME_TYPE present. For example, "app.apk" matches
            // and "app.zip" does not.
            String select = "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?)" + " AND " + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL)" + " AND " + "(" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL " + "))";
            loader = new CursorLoader(
                    getActivity(), uri,
                    projection,
                    select,
                    new String[]{"%.apk"},
                    MediaStore.Files.FileColumns.DATE_MODIFIED);
        } else if (type == FileType.ZIP) {
            String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED};
            Uri uri = MediaStore.Files.getContentUri("external");
            String arg = "";
            // Builds an OR chain of MIME_TYPE equality tests, one per archive extension. Example:
            // extensions ".zip" and ".rar" with MIME types m1 and m2 give "mime_type = 'm1' or
            // mime_type = 'm2'". An extension with no MIME type hits continue, which also skips
            // its " or ".
            for (int i = 0; i < Util.getZipExtensions().size(); i++) {
                String extension = Util.getZipExtensions().get(i);

                String mime = Util.getMimeTypeFromExtension(extension.replace(".", ""));
                if (mime != null) {
                    arg = arg + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "'" + mime + "'";
                } else {
                    continue;
                }
                if (i < Util.getZipExtensions().size() - 1) {


                    arg = arg + " or ";
                }
            }
            if (arg.endsWith(" or ")) {
                arg = arg + arg.substring(0, arg.lastIndexOf(" or "));
            }
            String select = "(( " + MediaStore.Files.FileColumns.DISPLAY_NAME + " )" + " AND " + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " )" + " AND " + "(" + arg + " " + " ))";
            AppConfig.log(" arg " + arg);
            // Only arg is passed as the selection, and with no selection arguments, so the MIME
            // values are inlined in the text.
            loader = new CursorLoader(
                    getActivity(), uri,
                    projection,
                    arg,
                    null,
                    MediaStore.Files.FileColumns.DATE_MODIFIED);
        } else if (type == FileType.DOC) {
            String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED};
            Uri uri = MediaStore.Files.getContentUri("external");
            String arg = "";
            // Same construction as the archive branch, using the document extension list. The
            // leading dot is removed before the MIME lookup, so ".pdf" is looked up as "pdf".
            for (int i = 0; i < Util.getDocExtensions().size(); i++) {
                String extension = Util.getDocExtensions().get(i);
                String _extension = extension.replace(".", "");
                String mime = Util.getMimeTypeFromExtension(_extension);
                if (mime != null) {
                    arg = arg + MediaStore.Files.FileColumns.MIME_TYPE + " = " + "'" + mime + "'";
                } else {
                    continue;
                }
                if (i < Util.getDocExtensions().size() - 1) {


                    arg = arg + " or ";
                }
            }


            if (arg.endsWith(" or ")) {
                arg = arg + arg.substring(0, arg.lastIndexOf(" or "));
            }
            String select = "(( " + MediaStore.Files.FileColumns.DISPLAY_NAME + " )" + " AND " + "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " )" + " AND " + "(" + arg + " " + " ))";
            AppConfig.log(" doc arg " + arg + " select " + select);
            // As with archives, the OR chain in arg is the whole selection. The select string only
            // appears in the log line above.
            loader = new CursorLoader(
                    getActivity(), uri,
                    projection,
                    arg,
                    null,
                    MediaStore.Files.FileColumns.DATE_MODIFIED);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The type is read back from the loader id rather than from the field. This local shadows
        // the field for the rest of the method.
        FileType type = FileType.fromInt(loader.getId());
        if (type == FileType.IMAGE) {
            sendItems.clear();
            cursor.moveToFirst();
            int i;

            int count = cursor.getCount();
            if (!cursor.isClosed()) {
                // Rewinds before the loop. Each pass then moves to an exact position, so all count
                // rows are visited once, in query order.
                cursor.moveToPosition(-1);
                for (i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    SendItem sendItem = new SendItem();
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    sendItem.setType(FileType.IMAGE);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == FileType.VIDEO) {
            sendItems.clear();
            cursor.moveToFirst();
            int i;

            int count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                for (i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    SendItem sendItem = new SendItem();
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    sendItem.setType(FileType.VIDEO);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == FileType.AUDIO) {
            sendItems.clear();
            cursor.moveToFirst();
            int i;
            int count = cursor.getCount();
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                for (i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int durationIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    SendItem sendItem = new SendItem();
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    // The audio duration goes into the data field. The album id goes into id, on
                    // the next lines.
                    sendItem.setData(cursor.getLong(durationIdColumnIndex));
                    sendItem.setType(FileType.AUDIO);
                    int albumId = cursor.getInt(albumIdColumnIndex);
                    sendItem.setId(albumId);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.DOC) {
            int i;
            int count = cursor.getCount();
            // Unlike the image, video and audio branches, sendItems is cleared only inside the
            // open-cursor check.
            AppConfig.log("finished loader DOC files count " + count);
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                sendItems.clear();
                for (i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    String filePath = cursor.getString(dataColumnIndex);
                    SendItem sendItem = new SendItem();
                    File file = new File(filePath);
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    sendItem.setType(FileType.DOC);
                    sendItems.add(sendItem);
                }
                AppConfig.log("finished loader senditems count " + sendItems.size());

            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.ZIP || type == AppConfig.FileType.APK) {
            int count = cursor.getCount();
            AppConfig.log("finished loader " + type + " files count " + count);
            int i;
            // Same rule as DOC: the previous sendItems survive a closed cursor. APK files are
            // handed on from their url, as the Apps screen's are.
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                sendItems.clear();
                for (i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    String filePath = cursor.getString(dataColumnIndex);
                    SendItem sendItem = new SendItem();
                    File file = new File(filePath);
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    // The url is set to the raw DATA value, so getFileListFromSendItems can build
                    // APK files from it.
                    sendItem.setUrl(filePath);
                    sendItem.setType(type);
                    sendItems.add(sendItem);
                }
                AppConfig.log("finished loader senditems count " + sendItems.size());
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        }
        // The spinner is hidden after every load, including one whose type matched no branch.
        showProgress(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Groups sendItems into FolderType entries and rebuilds objects, which the adapter displays.
     * Grouping goes through FolderType.equals by way of contains and indexOf. Only regular files
     * whose extension maps to VIDEO, AUDIO, IMAGE, DOC, ZIP or APK are kept. Any exception drops
     * that one item after logging it. Ends the processing state that goInit starts.
     */
    private synchronized void getCronologicalFileList() {
        // Formatting to day, month and year only means files modified on the same calendar day get
        // the same date string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        ArrayList<FolderType> types = new ArrayList<>();
        if (sendItems.size() > 0) {
            for (SendItem sendItem : sendItems) {
                String extension = null;
                File file = new File(sendItem.getPath());
                try {
                    extension = FilenameUtils.getExtension(file.getName());
                    // Rows whose path is missing or is not a regular file are dropped here but
                    // stay in sendItems. So the displayed groups can hold fewer items than
                    // sendItems.
                    if (file.isFile()) {
                        FileType type = Util.getFileType(extension);
                        if (type.equals(FileType.VIDEO) || type.equals(FileType.AUDIO) || type.equals(FileType.IMAGE) || type.equals(FileType.DOC) || type.equals(FileType.ZIP) || type.equals(FileType.APK)) {
                            FolderType typ = new FolderType();
                            typ.type = type;
                            typ.lastModified = (file.lastModified());
                            // A file with no parent directory makes getParentFile return null. The
                            // exception that follows is caught below, and the item is skipped.
                            typ.parent = file.getParentFile().getName();
                            typ.date = sdf.format(new Date(file.lastModified()));

                            if (!types.contains(typ)) {
                                ArrayList<SendItem> files = new ArrayList<>();
                                files.add(sendItem);
                                typ.files = files;
                                types.add(typ);
                            } else {
                                FolderType ty = types.get(types.indexOf(typ));
                                ty.id = types.indexOf(typ);
                                // Later matches are inserted at the front, which reverses the
                                // query order within a group. Example: A, B and C, oldest to
                                // newest in one group, give [A], then [B, A], then [C, B, A].
                                ty.files.add(0, sendItem);
                                types.set(types.indexOf(ty), ty);
                            }
                        } else {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        AppConfig.log("FileTypeFragment exception getChronological " + e.getLocalizedMessage());
                    }
                }
            }
        }
        objects.clear();


        AppConfig.log("FileTypeFragment getChronological " + types.size());
        // Groups are created in order of first appearance, and this loop walks them backwards, so
        // objects lists the last-created group first. Each id is reset to the group's index in
        // types. Example: with three groups, objects is [types[2] id 2, types[1] id 1, types[0] id
        // 0].
        for (int x = types.size() - 1; x >= 0; x--) {
            FolderType t = types.get(x);
            t.id = x;
            AppConfig.log(t.toString());
            objects.add(t);
        }
        // runOnUiThread runs the Runnable at once when already on the UI thread, which is where
        // onLoadFinished is delivered. getActivity must be non-null here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        in_processing = false;

    }

    private void showDialog(final OnLongPressListener onLongPressListener, final int pos) {
        // The sheet is titled with the item's name. Its entries come from R.menu.file, and which
        // receives the chosen item's menu id.
        new BottomSheet.Builder(getActivity()).title(sendItems.get(pos).getName()).sheet(R.menu.file).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.open) {
                    onLongPressListener.onOpenButtonClicked(pos);
                } else if (which == R.id.send) {
                    onLongPressListener.onShareButtonClicked(pos);
                } else if (which == R.id.remove) {
                    onLongPressListener.onDeleteButtonClicked(pos);
                } else if (which == R.id.rename) {
                    onLongPressListener.onRenameButtonClicked(pos);
                } else if (which == R.id.copy) {
                    onLongPressListener.onCopyButtonClicked(pos);
                } else if (which == R.id.move) {
                    onLongPressListener.onMoveButtonClicked(pos);
                }
            }
        }).show();

    }

    /**
     * Created in onCreateView and also handed to the host activity, so both refer to one manager.
     */
    FileBroadCastManager fileBroadCastManager;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // is_attached is true only between onAttach and onDetach.
        is_attached = true;
        AppConfig.log(FileTypeFragment.class.getSimpleName(), "on attach");

    }

    boolean is_attached = false;

    @Override
    public void onDetach() {
        super.onDetach();
        is_attached = false;
        AppConfig.log(FileTypeFragment.class.getSimpleName(), "on detach");

    }

    public Toolbar getToolbar() {
        // Null until onCreateView has looked up the host activity's toolbar.
        return toolbar;
    }

    /**
     * Actions offered by the long-press bottom sheet. Each receives the pressed item's index in
     * sendItems.
     */
    public interface OnLongPressListener extends Parcelable {
        void onOpenButtonClicked(int position);

        void onShareButtonClicked(int position);

        void onDeleteButtonClicked(int position);

        void onRenameButtonClicked(int position);

        /**
         * The implementation in this fragment asks the user for a target before copying.
         */
        void onCopyButtonClicked(int position);

        /**
         * The implementation in this fragment performs a move as FileHandler's cut operation.
         */
        void onMoveButtonClicked(int position);
    }

}
