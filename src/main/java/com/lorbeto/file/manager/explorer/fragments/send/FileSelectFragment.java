/*
 * Lists media-store files of one chosen kind (image, audio, video, APK, document or archive) as
 * grouped cards and offers actions on each file. onCreateView reads the kind from the "type"
 * argument, connects the RecyclerView to an adapter over the shared objects list and starts a
 * loader whose id is the kind's value. onCreateLoader builds the matching MediaStore query, and
 * onLoadFinished turns each cursor row into a SendItem in sendItems. getCronologicalFileList then
 * groups those items into FolderType entries in objects, which the adapter shows, and stops the
 * progress views. Taps and long presses index into sendItems and reach FileBroadCastManager
 * through a bottom-sheet menu, a rename dialog or a destination-picking toolbar.
 */
package com.lorbeto.file.manager.explorer.fragments.send;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.StartSelectAdapter;
import com.lorbeto.file.manager.explorer.fragments.BaseFileMangerFragment;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.github.ybq.android.spinkit.SpinKitView;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

/**
 * Receives Cursor loader callbacks; the loader id carries the FileType value, so one callback set
 * serves every kind.
 */
public class FileSelectFragment extends BaseFileMangerFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private final String PREF_IS_CASE_SENSITIVE = "IS_CASE_SENSITIVE";
    private final String PREF_SHOW_HIDDEN_FILES = "SHOW_HIDDEN_FILES";
    private final String PREF_SORT_ORDER = "SORT_ORDER";
    private final String PREF_SORT_BY = "SORT_BY";
    SwipeRefreshLayout mSwipeRefreshLayout;
    SpinKitView spinKitView;
    View view;
    /**
     * Every StartSelectAdapter built here gets this same list, so the screen changes by clearing
     * or refilling it and then notifying the adapter; it holds FolderType groups, not SendItems.
     */
    private ArrayList<Object> objects = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Kind of file listed, IMAGE unless the "type" argument says otherwise; its getValue() also
     * serves as the loader id.
     */
    AppConfig.FileType type = AppConfig.FileType.IMAGE;
    private StartSelectAdapter adapter;

    /**
     * Flat list from the last load, in cursor order. Click and menu handlers index into it with
     * the position the adapter reports.
     */
    private ArrayList<SendItem> sendItems;

    private File path;

    /**
     * Set by goInit and cleared at the end of getCronologicalFileList; while it is true, a swipe
     * refresh only hides the indicator and does not restart the loader.
     */
    private boolean in_processing = false;
    /**
     * True between onAttach and onDetach.
     */
    boolean is_attached = false;

    @Override
    public void updatePathStack() {

    }

    @Override
    public void showProgress(boolean is_start) {

    }

    @Override
    public void refresh(File newPath) {

    }

    /**
     * Stops only the swipe indicator; getCronologicalFileList hides the spinner.
     */
    @Override
    public void onLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The adapter receives this at construction; the positions it passes are used as indexes into
     * sendItems.
     */
    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);

        public void onIconClick(View view, int pos, SendItem sendItem);

    }

    /**
     * Actions from the long-press bottom sheet, each given the position the sheet was opened for.
     * Because it extends Parcelable, each implementation must also supply writeToParcel and
     * describeContents.
     */
    public static interface OnLongPressListener extends Parcelable {
        public void onOpenButtonClicked(int position);

        public void onShareButtonClicked(int position);

        public void onDeleteButtonClicked(int position);

        public void onRenameButtonClicked(int position);

        public void onCopyButtonClicked(int position);

        public void onMoveButtonClicked(int position);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = new File("/");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_common_recycler, container, false);
        // Retaining the instance keeps fields such as sendItems and objects through configuration
        // changes instead of rebuilding the fragment.
        setRetainInstance(true);
        // "type" holds an int that fromInt turns back into a FileType; without the key, or without
        // arguments, the IMAGE default stays.
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("type"))
                type = AppConfig.FileType.fromInt(extras.getInt("type"));
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // The toolbar belongs to the host activity, so the activity layout must contain
        // R.id.toolbar; the copy and move flow later swaps its menus.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        sendItems = new ArrayList<>();
        fileBroadCastManager = new FileBroadCastManager();
        // goInit replaces this adapter a few lines below; both wrap the same objects list and
        // click callback.
        adapter = new StartSelectAdapter(objects, getActivity(), onItemClickListenerCallback);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A grid with one span lays the cards out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new GlideRecyclerScrollListener(getActivity(), FileSelectFragment.class.getSimpleName()));
        recyclerView.setAdapter(adapter);
        // goInit must run after recyclerView is found, because it sets the adapter on it; it also
        // marks in_processing until the first load is grouped.
        goInit();
        // Item clicks and long presses are ignored until this flag is true; onDestroyActionMode
        // sets it again.
        clickAllowed = true;

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(
                R.array.swipeRefreshColors));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during grouping would restart the loader while objects is being
                // refilled, so the gesture is dropped and the indicator is reset.
                if (!in_processing)
                    initLoader();
                else
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);
        fabRevealLayout = (FABRevealLayout) view.findViewById(R.id.fab_reveal_layout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating);
        // This screen hides the reveal layout and its button.
        fabRevealLayout.setVisibility(View.GONE);
        floatingActionButton.setVisibility(View.GONE);

        // Started last because initLoader touches spinKitView and mSwipeRefreshLayout, which are
        // only looked up above; calling it earlier would reach null fields.
        initLoader();
        return view;
    }

    /**
     * Empties objects and installs a fresh adapter over it, so the list stays blank until the
     * grouped result arrives.
     */
    private void goInit() {
        in_processing = true;
        objects.clear();
        adapter = new StartSelectAdapter(objects, getActivity(), onItemClickListenerCallback);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * restartLoader drops any earlier result for this id and queries again, which a swipe refresh
     * needs. The id is type.getValue(), and onLoadFinished maps it back with fromInt, so the two
     * must round-trip.
     */
    public void initLoader() {
        getLoaderManager().restartLoader(type.getValue(), null, this);
        spinKitView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Builds one query per kind on the external volume. Each sort names a column with no
     * direction, which SQL treats as ascending, so older files come first; video sorts by _id
     * instead. A kind with no branch returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        if (type == AppConfig.FileType.IMAGE) {
            String[] projection = new String[]{
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED;
            cursorLoader = new CursorLoader(getActivity(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    sortOrder);

        } else if (type == AppConfig.FileType.AUDIO) {
            String[] projection = new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.MediaColumns.DATE_MODIFIED
            };
            String sortOrder = MediaStore.MediaColumns.DATE_MODIFIED;
            cursorLoader = new CursorLoader(getActivity(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

        } else if (type == AppConfig.FileType.VIDEO) {
            String[] projection = new String[]{
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            String sortOrder = "_id";
            cursorLoader = new CursorLoader(getActivity(),
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
        } else if (type == AppConfig.FileType.APK) {
            String[] projection = new String[]{MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };

            // APKs have no dedicated media collection, so they are queried from the general files
            // table.
            Uri uri = MediaStore.Files.getContentUri("external");

            // Keeps rows whose display name matches the bound pattern and drops rows that have no
            // media type or MIME type.
            String selection =
                    "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?)" +
                            " AND (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " NOTNULL)" +
                            " AND (" + MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL ))";
            // In LIKE, % matches any prefix, so "app.apk" matches; SQLite's LIKE ignores ASCII
            // case, so ".APK" matches as well.
            String[] selectionArgs = new String[]{"%.apk"};

            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;

            cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
        } else if (type == AppConfig.FileType.DOC || type == AppConfig.FileType.ZIP) {
            String[] projection = new String[]{MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DATE_MODIFIED
            };

            Uri uri = MediaStore.Files.getContentUri("external");

            // The MIME types of the type's extensions, each bound to a ? of the IN list.
            ArrayList<String> mimeTypes = new ArrayList<>();
            // Any dot is removed before the lookup, and extensions whose lookup gives null are
            // left out, so they add no placeholder.
            for (String extension : type == AppConfig.FileType.DOC ? Util.getDocExtensions() : Util.getZipExtensions()) {
                String mimeType = Util.getMimeTypeFromExtension(extension.replace(".", ""));
                if (mimeType != null)
                    mimeTypes.add(mimeType);
            }
            // One ? per collected MIME type: with three types the list reads IN (?,?,?), and the
            // three strings passed below bind in that order.
            String selection = "((" + MediaStore.Files.FileColumns.DISPLAY_NAME + " NOTNULL) AND (" +
                    MediaStore.Files.FileColumns.MIME_TYPE + " IN (" + TextUtils.join(",", Collections.nCopies(mimeTypes.size(), "?")) + ")) AND (" +
                    MediaStore.Files.FileColumns.MIME_TYPE + " NOTNULL ))";


            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;

            cursorLoader = new CursorLoader(getActivity(), uri, projection, selection, mimeTypes.toArray(new String[0]), sortOrder);
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The kind comes from the loader id rather than the field, so each result is handled as
        // the kind it was queried for; this local hides the field inside the method.
        AppConfig.FileType type = AppConfig.FileType.fromInt(loader.getId());
        if (type == AppConfig.FileType.IMAGE) {
            sendItems.clear();
            // Each branch moves to position -1, then to each index explicitly, so the result does
            // not depend on this first move. A cursor with zero rows skips the loop and ends as an
            // empty list. The cursor belongs to the loader, which may deliver it again, so it stays
            // open.
            cursor.moveToFirst();
            int count = cursor.getCount();

            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    SendItem sendItem = new SendItem();
                    // Each row needs a non-null DATA value, because File rejects a null path.
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    sendItem.setType(AppConfig.FileType.IMAGE);
                    sendItems.add(sendItem);
                }
            }
            // Grouping refills objects, and the notify below redraws the list over it.
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.VIDEO) {
            sendItems.clear();
            cursor.moveToFirst();
            int count = cursor.getCount();

            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    SendItem sendItem = new SendItem();
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    sendItem.setType(AppConfig.FileType.VIDEO);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.AUDIO) {
            sendItems.clear();
            cursor.moveToFirst();
            int count = cursor.getCount();

            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int albumIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int durationIdColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    SendItem sendItem = new SendItem();
                    File file = new File(cursor.getString(dataColumnIndex));
                    sendItem.setPath(file.getPath());
                    sendItem.setName(file.getName());
                    // For audio, data holds the duration and id holds the album id, read as an
                    // int.
                    sendItem.setData(cursor.getLong(durationIdColumnIndex));
                    sendItem.setType(AppConfig.FileType.AUDIO);

                    int albumId = cursor.getInt(albumIdColumnIndex);

                    sendItem.setId(albumId);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.DOC) {
            // Unlike the media branches, this branch clears sendItems only inside the open-cursor
            // check and looks up the column index once, before the loop.
            cursor.moveToFirst();
            int count = cursor.getCount();
            String filePath;
            int dataColumnIndex;
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                sendItems.clear();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    filePath = cursor.getString(dataColumnIndex);
                    SendItem sendItem = new SendItem();
                    File file = new File(filePath);

                    sendItem.setPath(file.getPath());

                    sendItem.setName(file.getName());
                    sendItem.setType(AppConfig.FileType.DOC);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        } else if (type == AppConfig.FileType.ZIP || type == AppConfig.FileType.APK) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            String filePath;
            int dataColumnIndex;
            if (!cursor.isClosed()) {
                cursor.moveToPosition(-1);
                dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                sendItems.clear();
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    filePath = cursor.getString(dataColumnIndex);
                    SendItem sendItem = new SendItem();
                    File file = new File(filePath);

                    sendItem.setPath(file.getPath());

                    sendItem.setName(file.getName());
                    // APK files are sent from their url, as the Apps tab's are.
                    sendItem.setUrl(filePath);
                    // The kind decoded from the loader id is used, so ZIP rows and APK rows each
                    // keep their own type.
                    sendItem.setType(type);
                    sendItems.add(sendItem);
                }
            }
            getCronologicalFileList();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The rows were already copied into SendItems in onLoadFinished, so nothing here holds the
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Groups the loaded items into FileType buckets and refills the adapter's shared objects list.
     * Only existing regular files whose extension maps to video, audio, image, doc, zip or apk are
     * kept. Items dropped here still stay in sendItems. Always ends by hiding the spinner and
     * clearing in_processing, even when nothing was loaded.
     */
    private synchronized void getCronologicalFileList() {

        // Gives each group's date as day-month-year of the file's modification time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        ArrayList<FolderType> types = new ArrayList<>();
        if (sendItems.size() > 0)
            for (SendItem sendItem : sendItems) {
                File file = new File(sendItem.getPath());
                try {
                    String ext = FilenameUtils.getExtension(file.getName());
                    // Entries that no longer exist, or that are directories, fail isFile and are
                    // dropped here.
                    if (file.isFile()) {
                        // The type is taken from the file extension, not from the loader kind.
                        AppConfig.FileType type = Util.getFileType(ext);
                        if (type.equals(AppConfig.FileType.VIDEO) || type.equals(AppConfig.FileType.AUDIO)
                                || type.equals(AppConfig.FileType.IMAGE)) {
                            FolderType typ = new FolderType();
                            typ.id = sendItem.getId();
                            typ.type = type;
                            typ.lastModified = file.lastModified();
                            // Only the folder's own name is stored, not its full path, so
                            // same-named folders in different places get equal values here.
                            typ.parent = file.getParentFile().getName();
                            typ.date = sdf.format(new Date(file.lastModified()));
                            // Matching uses FolderType's equals: a new key starts a group holding
                            // this item, and a known key appends to the first equal group. The
                            // final loop overwrites the ids set here.
                            if (!types.contains(typ)) {
                                typ.files.add(sendItem);
                                types.add(typ);
                            } else {
                                FolderType ty = types.get(types.indexOf(typ));
                                ty.id = types.indexOf(typ);
                                ty.files.add(sendItem);
                                types.set(types.indexOf(ty), ty);
                            }
                        } else if (type.equals(AppConfig.FileType.DOC) || type.equals(AppConfig.FileType.IMAGE)
                                || type.equals(AppConfig.FileType.ZIP) || type.equals(AppConfig.FileType.APK)) {
                            FolderType typ = new FolderType();
                            typ.id = sendItem.getId();
                            typ.type = type;
                            typ.lastModified = file.lastModified();
                            typ.parent = file.getParentFile().getName();
                            typ.date = sdf.format(new Date(file.lastModified()));
                            if (!types.contains(typ)) {
                                typ.files.add(sendItem);
                                types.add(typ);
                            } else {
                                FolderType ty = types.get(types.indexOf(typ));
                                ty.id = types.indexOf(typ);
                                ty.files.add(sendItem);
                                types.set(types.indexOf(ty), ty);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (e.getLocalizedMessage() != null) {
                        AppConfig.log("FileTypeFragment exception getChronological " + e.getLocalizedMessage());
                    }
                }
            }
        // Walking types backwards puts the group created last first, which for ascending
        // DATE_MODIFIED input is the newest. Example: groups A then B give objects [B, A], with
        // B's id 1 and A's id 0, their positions in types rather than in objects.
        objects.clear();
        for (int i = types.size() - 1; i >= 0; i--) {
            FolderType t = types.get(i);
            t.id = i;
            AppConfig.log(t.toString());
            objects.add(t);
        }
        // getActivity() must be non-null here. The progress views are changed through
        // runOnUiThread, so this step works whichever thread calls it.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
                spinKitView.setVisibility(View.GONE);
            }
        });
        // Cleared last, which lets swipe refresh restart the loader again.
        in_processing = false;
    }

    /**
     * Shows the R.menu.file sheet titled with the item's name; which is the id of the tapped
     * entry, matched against the menu ids, and ids with no branch do nothing.
     */
    private void showDialog(final OnLongPressListener onLongPressListener, final int pos) {
        new BottomSheet.Builder(getActivity()).title(sendItems.get(pos).getName()).sheet(R.menu.file).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.open) {// open file
                    onLongPressListener.onOpenButtonClicked(pos);
                } else if (which == R.id.send) {//  share file to other android devices
                    onLongPressListener.onShareButtonClicked(pos);
                } else if (which == R.id.remove) {//  delete file
                    onLongPressListener.onDeleteButtonClicked(pos);
                } else if (which == R.id.rename) {//  rename file
                    onLongPressListener.onRenameButtonClicked(pos);
                } else if (which == R.id.copy) {//  copy files
                    onLongPressListener.onCopyButtonClicked(pos);
                } else if (which == R.id.move) {//  move files
                    onLongPressListener.onMoveButtonClicked(pos);
                }
            }
        }).show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        is_attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        is_attached = false;
    }

    /**
     * Shows the copy/move toolbar menu and sets its buttons. Cancel clears the selection and
     * restores menu_main. Select reads the file manager's current directory when tapped, copies or
     * moves according to id, then restores the menu the same way. Any id other than copyButton1 or
     * moveButton1 only resets the toolbar.
     */
    private void selectTargetAndPerformOperation(final ArrayList<File> list, final int id) {
        Toast.makeText(getActivity(), getString(R.string.prompt_select_destination), Toast.LENGTH_SHORT).show();
        // inflateMenu adds to the menu already shown; both buttons below clear it before putting
        // menu_main back.
        toolbar.inflateMenu(R.menu.copy_move);
        toolbar.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);
            }
        });
        toolbar.findViewById(R.id.selectButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File target = fileBroadCastManager.getFileManager().getCurrentDirectory();

                if (id == R.id.copyButton1) {
                    fileBroadCastManager.copy(list, target);
                } else if (id == R.id.moveButton1) {
                    fileBroadCastManager.move(list, target);
                }
                adapter.clearSelection();
                toolbar.getMenu().clear();
                toolbar.inflateMenu(R.menu.menu_main);
            }
        });
    }

    /**
     * Opens a dialog prefilled with the current name; the boolean from renameFileTo chooses the
     * toast, and on success the current directory, if there is one, is listed again.
     */
    private void promptUserForRenameInput(final File file) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.filemanager_MyAlertDialogStyle);
        final EditText editText = new EditText(getActivity());
        editText.setText(file.getName());

        builder.setMessage(getString(R.string.prompt_rename_newName)).setView(editText)
                .setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fileBroadCastManager.getFileManager().renameFileTo(file, editText.getText().toString())) {
                            Toast.makeText(getActivity(), getString(R.string.success_rename), Toast.LENGTH_SHORT).show();
                            File target = fileBroadCastManager.getFileManager().getCurrentDirectory();
                            if (target != null)
                                fileBroadCastManager.populateList(target);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_rename), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.string_cancel), null).create().show();
    }

    /**
     * Gates item clicks and long presses; it stays false until onCreateView finishes setup.
     */
    private boolean clickAllowed;

    /**
     * Each position is used as an index into sendItems, so it must be below that list's size.
     */
    private OnItemClickListener onItemClickListenerCallback = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            SendItem singleItem = sendItems.get(position);
            if (clickAllowed) {
                fileBroadCastManager.open(new File(singleItem.getPath()));
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if (clickAllowed) {
                showDialog(onLongPressListenerCallback, position);
            }
        }

        @Override
        public void onIconClick(View view, int pos, SendItem sendItem) {

        }
    };
    /**
     * Set back to null when the action mode is destroyed.
     */
    private ActionMode actionMode;

    /**
     * The contextual action bar uses R.menu.menu_action_mode.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was left unchanged.
            return false;
        }

        // Share ends the mode at once; delete, move and copy return true without ending it; any
        // other item returns false so the framework can handle it.
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean handled = false;
            final int i = item.getItemId();
            if (i == R.id.shareButton1) {// share file to other android devices
                mode.finish();
                return true;
            } else if (i == R.id.deleteButton1) {// delete file
                handled = true;
            } else if (i == R.id.moveButton1) {// moving files
                handled = true;
            } else if (i == R.id.copyButton1) {// copying files
                handled = true;
            }

            if (handled) {
                return true;
            }

            return false;
        }

        // Clears the selection and re-enables clicks, however the mode ended.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelection();
            clickAllowed = true;
        }

    };

    /**
     * Each action wraps the item's path in a File; share, delete, copy and move pass it as a
     * one-element list.
     */
    private OnLongPressListener onLongPressListenerCallback = new OnLongPressListener() {
        @Override
        public void onOpenButtonClicked(int position) {
            fileBroadCastManager.open(new File(sendItems.get(position).getPath()));
        }

        @Override
        public void onShareButtonClicked(int position) {
            ArrayList<File> files = new ArrayList<>();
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
            promptUserForRenameInput(new File(sendItems.get(position).getPath()));
        }

        @Override
        public void onCopyButtonClicked(int position) {
            ArrayList<File> list = new ArrayList<>();
            list.add(new File(sendItems.get(position).getPath()));
            selectTargetAndPerformOperation(list, R.id.copyButton1);
        }

        @Override
        public void onMoveButtonClicked(int position) {
            ArrayList<File> list = new ArrayList<>();
            list.add(new File(sendItems.get(position).getPath()));
            selectTargetAndPerformOperation(list, R.id.moveButton1);
        }

        // Nothing is written to the parcel, and describeContents reports no special contents.
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

    };
    private Toolbar toolbar;
    private SharedPreferences prefs;
    /**
     * Created in onCreateView; every file action in this fragment goes through it.
     */
    FileBroadCastManager fileBroadCastManager;

    /**
     * Returns the activity toolbar stored in onCreateView, or null before that call.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }
}
