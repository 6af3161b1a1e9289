/*
 * Connects a list screen's activity, fragment and adapter to the file actions, with init storing
 * them. Each copy, move or delete collects the paths it created or removed and ends in changed.
 * changed sends those paths to the media scanner, refreshes the adapter, then either resets the
 * FileHandleListener or relists the current folder through populateList. Without an activity,
 * intents start from the application context as a new task.
 */
package com.lorbeto.file.manager.explorer.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.fragments.BaseFileMangerFragment;
import com.lorbeto.file.manager.explorer.helper.Util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the file actions of a list screen (open, share, delete, copy, move, list a folder), tells
 * MediaStore of every path they change and lets the screen show the result. The work is done on
 * the calling thread, so a caller sees it finished when the call returns.
 */
public class FileBroadCastManager {

    private Activity activity;
    private BaseFileMangerFragment fragment;
    private RecyclerView.Adapter adapter;
    /**
     * Holds the current directory: populateList sets it, and changed reads it to relist after an
     * action.
     */
    private final CoreFileManager fileManager = new CoreFileManager();
    /**
     * Replaced, not refilled, on each populateList, so a list obtained earlier keeps the old
     * entries.
     */
    private ArrayList<File> filesAndFolders = new ArrayList<>();

    /**
     * The fragment hears the listing callbacks and, when it is a FileHandleListener, is reset
     * after each change.
     */
    public void init(Activity activity, BaseFileMangerFragment fragment, RecyclerView.Adapter adapter) {
        this.activity = activity;
        this.fragment = fragment;
        this.adapter = adapter;
    }

    public CoreFileManager getFileManager() {
        return fileManager;
    }

    /**
     * The entries of the folder last listed by populateList.
     */
    public ArrayList<File> getFilesAndFolders() {
        return filesAndFolders;
    }

    private Context getContext() {
        return activity != null ? activity : FileApp.ctx;
    }

    private void startActivity(Intent intent) {
        if (activity == null) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        getContext().startActivity(intent);
    }

    /**
     * A folder opens in the folder browser; a file in the app that views its MIME type.
     */
    public void open(File file) {
        if (file.isDirectory()) {
            Intent intent = new Intent(getContext(), StartFileManagerActivity.class);
            intent.putExtra("path", file.getAbsolutePath());
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An unknown extension gives a null MIME type, and the intent then carries only the file
        // Uri.
        intent.setDataAndType(Uri.fromFile(file), Util.getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName())));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppConfig.log("open " + file + " " + e);
            Toast.makeText(getContext(), R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the files to any app that takes them; one file goes with its own MIME type.
     */
    public void share(Activity activity, ArrayList<File> files) {
        if (files.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        if (files.size() == 1) {
            String mime = Util.getMimeTypeFromExtension(FilenameUtils.getExtension(files.get(0).getName()));
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(mime != null ? mime : "*/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files.get(0)));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) {
                uris.add(Uri.fromFile(file));
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            // Uses the activity passed in, not the one from init.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public void delete(ArrayList<File> files) {
        delete(defaultListener(), files);
    }

    /**
     * Deletes the files and folders with all they hold, then resets the listener (or reloads the
     * folder shown when there is none).
     */
    public void delete(FileHandler.FileHandleListener listener, ArrayList<File> files) {
        List<String> changed = new ArrayList<>();
        for (File file : files) {
            // The tree is listed before deleting, because the paths are gone afterwards and the
            // scanner needs them to drop their entries.
            List<String> paths = CoreFileManager.listTree(file);
            // deleteQuietly returns false rather than throwing. A folder only partly deleted
            // counts as failed, and none of its paths are reported.
            if (FileUtils.deleteQuietly(file)) {
                changed.addAll(paths);
            } else {
                AppConfig.log("could not delete " + file);
            }
        }
        changed(listener, changed);
    }

    /**
     * Copies the files and folders into the target folder. A name already taken there is kept
     * and the copy gets a free name ("a (1).txt"); a folder is never copied into itself.
     */
    public void copy(ArrayList<File> files, File target) {
        if (target == null || !target.isDirectory()) {
            return;
        }
        List<String> changed = new ArrayList<>();
        for (File file : files) {
            // Skips a folder whose copy would land inside itself, as when copying /a into /a/b.
            if (!file.exists() || isInside(target, file)) {
                AppConfig.log("not copied " + file + " to " + target);
                continue;
            }
            // The destination is chosen before copying, so an existing file in the target is never
            // overwritten.
            File dest = freeName(target, file.getName());
            try {
                if (file.isDirectory()) {
                    FileUtils.copyDirectory(file, dest);
                } else {
                    FileUtils.copyFile(file, dest);
                }
                // Only the new tree is scanned, since the sources are unchanged. A failed copy is
                // logged, the loop moves on to the next file, and anything it wrote is not
                // reported.
                changed.addAll(CoreFileManager.listTree(dest));
            } catch (IOException e) {
                AppConfig.log("copy " + file + " " + e);
            }
        }
        changed(defaultListener(), changed);
    }

    /**
     * Moves the files and folders into the target folder, with the same naming rule as copy. A
     * file already in the target, or a folder moved into itself, stays where it is.
     */
    public void move(ArrayList<File> files, File target) {
        if (target == null || !target.isDirectory()) {
            return;
        }
        List<String> changed = new ArrayList<>();
        for (File file : files) {
            // A file already in the target would only get a "(n)" duplicate name from freeName, so
            // it is skipped.
            if (!file.exists() || target.equals(file.getParentFile()) || isInside(target, file)) {
                AppConfig.log("not moved " + file + " to " + target);
                continue;
            }
            // The old paths are listed before moving, since they vanish. Both trees are scanned,
            // so the index drops one and adds the other.
            List<String> oldPaths = CoreFileManager.listTree(file);
            File dest = freeName(target, file.getName());
            try {
                if (file.isDirectory()) {
                    FileUtils.moveDirectory(file, dest);
                } else {
                    FileUtils.moveFile(file, dest);
                }
                changed.addAll(oldPaths);
                changed.addAll(CoreFileManager.listTree(dest));
            } catch (IOException e) {
                AppConfig.log("move " + file + " " + e);
            }
        }
        changed(defaultListener(), changed);
    }

    /**
     * Lists the folder, makes it the current one and hands it to the fragment to show.
     */
    public void populateList(File dir) {
        if (fragment != null) {
            fragment.showProgress(true);
        }
        fileManager.setCurrentDirectory(dir);
        // The current directory is set even when dir cannot be read; the list is then empty.
        filesAndFolders = fileManager.getFilesAndFolders(dir);
        if (fragment != null) {
            // The fragment is told in this order: path stack, new contents, progress off, then
            // load done.
            fragment.updatePathStack();
            fragment.refresh(dir);
            fragment.showProgress(false);
            fragment.onLoadComplete();
        }
    }

    private FileHandler.FileHandleListener defaultListener() {
        // Null when no fragment is set or it does not implement the listener; changed then falls
        // back to relisting.
        return fragment instanceof FileHandler.FileHandleListener ? (FileHandler.FileHandleListener) fragment : null;
    }

    private void changed(FileHandler.FileHandleListener listener, List<String> paths) {
        CoreFileManager.notifyMediaStore(getContext(), paths);
        if (adapter != null) {
            // Runs even when no path changed, for example when every copy failed. The scan is then
            // skipped, but the screen still refreshes.
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            listener.resetAdapter();
        } else if (fileManager.getCurrentDirectory() != null) {
            populateList(fileManager.getCurrentDirectory());
        }
    }

    /**
     * True when dir is the folder itself or lies below it.
     */
    private static boolean isInside(File dir, File folder) {
        if (!folder.isDirectory()) {
            return false;
        }
        // Both paths end in a separator, so a sibling with a shared prefix does not match. /a/bc
        // is not inside /a/b, while /a/b and /a/b/c are.
        String d = dir.getAbsolutePath() + File.separator;
        String f = folder.getAbsolutePath() + File.separator;
        return d.startsWith(f);
    }

    /**
     * The name itself when free in dir, else "base (n).ext" with the first free n.
     */
    static File freeName(File dir, String name) {
        File dest = new File(dir, name);
        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);
        // Counts up until a name is free. With a.txt and a (1).txt both taken, the result is a
        // (2).txt; a name without an extension, such as "notes", becomes "notes (1)".
        for (int n = 1; dest.exists(); n++) {
            dest = new File(dir, base + " (" + n + ")" + (ext.isEmpty() ? "" : "." + ext));
        }
        return dest;
    }
}
