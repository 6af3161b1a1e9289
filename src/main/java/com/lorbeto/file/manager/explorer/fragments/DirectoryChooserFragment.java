/*
 * Shows one folder's subfolders at a time, starting from the last folder shown or else the
 * external storage root. The user goes down by tapping a folder and up with a button. show fills
 * folders and the adapter's names in step, so a list position always maps to its File. Select
 * gives the listener the current folder's absolute path. With a listener set, the fragment itself
 * never dismisses on select or cancel; without one, both buttons only dismiss.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog that walks the folders from the external storage root and hands the chosen one to its
 * listener; copy and move ask it for their destination.
 */
public class DirectoryChooserFragment extends DialogFragment {

    /**
     * Set through setDirectoryChooserListener before the dialog is shown; it may stay null.
     */
    private OnFragmentInteractionListener listener;
    private final CoreFileManager fileManager = new CoreFileManager();
    /**
     * If a view is created again on this same instance, it reopens at this folder instead of the
     * storage root.
     */
    private File current;
    /**
     * Kept parallel to the adapter's name list: index i in each refers to the same folder.
     */
    private final ArrayList<File> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView path;
    private TextView empty;

    public void setDirectoryChooserListener(OnFragmentInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.prompt_select_destination);
        View view = inflater.inflate(R.layout.directory_chooser, container, false);
        path = (TextView) view.findViewById(R.id.chooser_path);
        empty = (TextView) view.findViewById(R.id.chooser_empty);
        ListView list = (ListView) view.findViewById(R.id.chooser_list);
        adapter = new ArrayAdapter<>(getActivity(), R.layout.directory_chooser_item, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes folders directly because show adds to both lists in the same
                // order.
                show(folders.get(position));
            }
        });
        view.findViewById(R.id.chooser_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filesystem root has no parent, so the button does nothing there.
                if (current.getParentFile() != null) {
                    show(current.getParentFile());
                }
            }
        });
        view.findViewById(R.id.chooser_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelChooser();
                } else {
                    dismiss();
                }
            }
        });
        view.findViewById(R.id.chooser_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectDirectory(current.getAbsolutePath());
                } else {
                    dismiss();
                }
            }
        });
        show(current != null ? current : Environment.getExternalStorageDirectory());
        return view;
    }

    /**
     * Shows the folder's subfolders, ordered and filtered as the settings ask.
     */
    private void show(File dir) {
        current = dir;
        path.setText(dir.getAbsolutePath());
        // Both lists are cleared together so they stay aligned after the refill.
        folders.clear();
        adapter.clear();
        for (File file : fileManager.getFilesAndFolders(dir)) {
            // Plain files are skipped; only folders can be entered or chosen.
            if (file.isDirectory()) {
                folders.add(file);
                adapter.add(file.getName());
            }
        }
        adapter.notifyDataSetChanged();
        // The empty notice appears for a folder with no subfolders, even if it holds files.
        empty.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public interface OnFragmentInteractionListener {
        void onCancelChooser();

        void onSelectDirectory(@NonNull String path);
    }
}
