/*
 * Builds the list screen and wires it to a FileBroadCastManager, which lists folders and calls
 * refresh, updatePathStack, showProgress and onLoadComplete back. Each listing installs a new
 * DisplayFragmentAdapter over the manager's files, so selections never carry over between folders.
 * In browse mode the first selection reveals the FAB menu, whose buttons pass the selected files
 * and a menu id to FileHandler; the FileHandleListener callback then re-lists the folder. The
 * current folder survives recreation through instance state, and Back climbs only as far as base.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.github.ybq.android.spinkit.SpinKitView;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.DisplayFragmentAdapter;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.managers.FileHandler;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;
import java.util.ArrayList;

/**
 * The folder browser, from the folder in the "base" argument (external storage without it)
 * downwards. With "type" 0 it is the file manager: files open, and selected files get the
 * move/copy/send/delete/details menu. With "type" 1 it is the picker's Files tab: tapping a file
 * selects it for sending.
 */
public class FileManagerFragment extends BaseFileMangerFragment implements FileHandler.FileHandleListener {

    /**
     * Values of the "type" argument; type decides tap behavior and whether the action menu exists.
     */
    public static final int TYPE_BROWSE = 0;
    public static final int TYPE_PICK = 1;

    private int type = TYPE_BROWSE;
    /**
     * Upper limit for onBackPressed: Back stops here even when the folder has a parent.
     */
    private File base;
    private FileBroadCastManager fileBroadCastManager;
    private DisplayFragmentAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SpinKitView spinKitView;
    private TextView pathView;
    private TextView empty;

    private DisplayFragmentAdapter.OnItemClickListener onItemClickListenerCallback = new DisplayFragmentAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The cast holds because setAdapter only ever fills the adapter with File objects.
            File file = (File) adapter.objects.get(position);
            if (file.isDirectory()) {
                fileBroadCastManager.populateList(file);
            } else if (type == TYPE_PICK || adapter.getSelectedItemsCount() > 0) {
                toggleSelection(position);
            } else {
                fileBroadCastManager.open(file);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            // In the picker, a long press selects instead of opening the bottom sheet.
            if (type == TYPE_PICK) {
                toggleSelection(position);
            } else {
                showDialog((File) adapter.objects.get(position));
            }
        }

        @Override
        public void onIconClick(View view, int position) {
            // An icon tap toggles in both modes, even when nothing is selected yet.
            toggleSelection(position);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_manager, container, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing "type" leaves browse mode.
            type = arguments.getInt("type", TYPE_BROWSE);
            if (arguments.getString("base") != null) {
                base = new File(arguments.getString("base"));
            }
        }
        if (base == null) {
            base = Environment.getExternalStorageDirectory();
        }
        File start = base;
        // A saved path overrides the starting folder so recreation reopens the folder that was
        // open, while base still limits Back.
        if (savedInstanceState != null && savedInstanceState.getString("path") != null) {
            start = new File(savedInstanceState.getString("path"));
        }

        pathView = (TextView) view.findViewById(R.id.current_path);
        empty = (TextView) view.findViewById(R.id.empty);
        spinKitView = (SpinKitView) view.findViewById(R.id.spin_kit);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // A GridLayoutManager with one span gives a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.spacing)));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.swipeRefreshColors));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe re-lists the current folder; onLoadComplete then stops the refresh
                // spinner.
                fileBroadCastManager.populateList(fileBroadCastManager.getFileManager().getCurrentDirectory());
            }
        });

        fabRevealLayout = (FABRevealLayout) view.findViewById(R.id.fab_reveal_layout);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating);
        // The picker has no action menu; the FAB layout is hidden and gets no reveal listener, and
        // toggleSelection returns before using it.
        if (type == TYPE_PICK) {
            fabRevealLayout.setVisibility(View.GONE);
        } else {
            configureFABReveal(fabRevealLayout);
            ScrollView menu = (ScrollView) view.findViewById(R.id.menu);
            LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.file_menu_layout, menu, false);
            menu.addView(menuLayout);
            // Cut, copy, delete and details share one handler; the captured id tells FileHandler
            // which operation to run.
            for (final int id : new int[]{R.id.cut, R.id.copy, R.id.delete, R.id.details}) {
                menuLayout.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is read when the button is pressed, not when the listener
                        // is made.
                        new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileManagerFragment.this, fileBroadCastManager, adapter.getSelectedItems(), id);
                    }
                });
            }
            menuLayout.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FileHandler().showShareDialog((AppCompatActivity) getActivity(), v, adapter.getSelectedItems());
                }
            });
        }

        // setAdapter runs before init so the manager receives a real adapter instead of null, and
        // the first populateList comes after init.
        fileBroadCastManager = new FileBroadCastManager();
        setAdapter(new ArrayList<File>());
        fileBroadCastManager.init(getActivity(), this, adapter);
        fileBroadCastManager.populateList(start);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped while the manager has no current folder, so recreation then falls back to the
        // starting folder.
        if (fileBroadCastManager != null && fileBroadCastManager.getFileManager().getCurrentDirectory() != null) {
            outState.putString("path", fileBroadCastManager.getFileManager().getCurrentDirectory().getAbsolutePath());
        }
    }

    /**
     * Goes one folder up and returns true; at the base folder returns false, so the host's Back
     * does its own work.
     */
    public boolean onBackPressed() {
        File current = fileBroadCastManager == null ? null : fileBroadCastManager.getFileManager().getCurrentDirectory();
        // With base /sdcard, Back from /sdcard/DCIM lists /sdcard and returns true; Back at
        // /sdcard returns false. The filesystem root also returns false.
        if (current == null || current.equals(base) || current.getParentFile() == null) {
            return false;
        }
        fileBroadCastManager.populateList(current.getParentFile());
        return true;
    }

    private void setAdapter(ArrayList<File> files) {
        // The files are copied into a new ArrayList of Object, the element type the adapter takes,
        // so the adapter does not share the passed list.
        adapter = new DisplayFragmentAdapter(new ArrayList<Object>(files), onItemClickListenerCallback, getActivity(), type);
        recyclerView.setAdapter(adapter);
        empty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting the first file opens the action menu; dropping the last one closes it.
     */
    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        // The picker keeps its selection in the adapter only, with no menu to show or hide.
        if (type == TYPE_PICK) {
            return;
        }
        if (adapter.getSelectedItemsCount() > 0) {
            fabRevealLayout.revealSecondaryView();
        } else {
            prepareBackTransition();
        }
    }

    private void showDialog(final File file) {
        new BottomSheet.Builder(getActivity()).title(file.getName()).sheet(R.menu.file).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<File> list = new ArrayList<>();
                list.add(file);
                // which is the chosen item's id from R.menu.file; Open on a folder navigates into
                // it instead.
                if (which == R.id.open) {
                    if (file.isDirectory()) {
                        fileBroadCastManager.populateList(file);
                    } else {
                        fileBroadCastManager.open(file);
                    }
                } else if (which == R.id.send) {
                    fileBroadCastManager.share(getActivity(), list);
                } else if (which == R.id.remove) {
                    // Menu ids differ from FileHandler's operation ids: remove maps to delete and
                    // move maps to cut.
                    new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileManagerFragment.this, fileBroadCastManager, list, R.id.delete);
                } else if (which == R.id.rename) {
                    new FileHandler().promptUserForRenameInput(getActivity(), fileBroadCastManager, file);
                } else if (which == R.id.copy) {
                    new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileManagerFragment.this, fileBroadCastManager, list, R.id.copy);
                } else if (which == R.id.move) {
                    new FileHandler().selectTargetAndPerformOperation((AppCompatActivity) getActivity(), FileManagerFragment.this, fileBroadCastManager, list, R.id.cut);
                }
            }
        }).show();
    }

    @Override
    public void updatePathStack() {
        pathView.setText(fileBroadCastManager.getFileManager().getCurrentDirectory().getAbsolutePath());
    }

    @Override
    public void showProgress(boolean show) {
        spinKitView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the listing the manager made of the folder; a new folder starts with no selection.
     */
    @Override
    public void refresh(File file) {
        // The listing comes from the manager rather than the argument; closing the menu matches
        // the fresh adapter, which has nothing selected.
        setAdapter(fileBroadCastManager.getFilesAndFolders());
        prepareBackTransition();
    }

    @Override
    public void onLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * After a file action: the selection is dropped and the folder listed again.
     */
    @Override
    public void resetAdapter() {
        File current = fileBroadCastManager.getFileManager().getCurrentDirectory();
        // With no current folder nothing has been listed yet, so there is nothing to re-list.
        if (current != null) {
            fileBroadCastManager.populateList(current);
        }
    }
}
