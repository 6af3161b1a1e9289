/*
 * Holds one piece of state, the current directory, which callers set and read; the listing and
 * file methods work on the paths given to them. Listing reads its settings from PrefsHelper on
 * every call, so a changed setting shows in the next listing. Renames and new folders report the
 * paths they touch to the media scanner through notifyMediaStore. That method and listTree are
 * shared with FileBroadCastManager in this package.
 */
package com.lorbeto.file.manager.explorer.managers;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folder being browsed and the plain file operations on it: listing a folder as the settings
 * ask (hidden files, sort field, sort order, case), renaming, making folders, extensions.
 */
public class CoreFileManager {

    /**
     * Values stored under "SORT_BY". Any value other than SORT_BY_SIZE sorts by name.
     */
    public static final int SORT_BY_NAME = 0;
    public static final int SORT_BY_SIZE = 1;
    /**
     * Values stored under "SORT_ORDER". Any value other than NONE or DESCENDING sorts ascending.
     */
    public static final int SORT_ORDER_NONE = 0;
    public static final int SORT_ORDER_ASCENDING = 1;
    public static final int SORT_ORDER_DESCENDING = 2;

    private File currentDirectory;

    /**
     * The folder last listed, or null while no folder is browsed (the category screens).
     */
    public File getCurrentDirectory() {
        return currentDirectory;
    }

    public void setCurrentDirectory(File dir) {
        currentDirectory = dir;
    }

    /**
     * The entries of the folder, hidden ones only when "enable_hidden_file" is on, ordered by
     * "SORT_BY" (name or size) and "SORT_ORDER" (as the file system lists them, ascending or
     * descending); names compare by "CASE_SENSITIVITY". An unreadable folder gives an empty list.
     */
    public ArrayList<File> getFilesAndFolders(File dir) {
        ArrayList<File> list = new ArrayList<>();
        // listFiles returns null when dir is not a folder or cannot be read, and that null becomes
        // the empty list.
        File[] files = dir.listFiles();
        if (files == null) {
            return list;
        }
        PrefsHelper prefs = PrefsHelper.getInstance(FileApp.ctx);
        boolean showHidden = prefs.getBooleanPrefs("enable_hidden_file", true);
        for (File file : files) {
            if (showHidden || !file.isHidden()) {
                list.add(file);
            }
        }
        int order = prefs.getIntPrefs("SORT_ORDER", SORT_ORDER_NONE);
        if (order != SORT_ORDER_NONE) {
            Comparator<File> comparator = getComparator(prefs.getIntPrefs("SORT_BY", SORT_BY_NAME),
                    prefs.getBooleanPrefs("CASE_SENSITIVITY", true));
            if (order == SORT_ORDER_DESCENDING) {
                // Reversing the whole comparator also reverses the name tie-break for files of
                // equal size.
                comparator = Collections.reverseOrder(comparator);
            }
            Collections.sort(list, comparator);
        }
        return list;
    }

    private Comparator<File> getComparator(int sortBy, final boolean caseSensitive) {
        final Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Case-sensitive compareTo orders by character code, so "Zeta" comes before
                // "alpha". Ignoring case puts "alpha" first.
                return caseSensitive ? a.getName().compareTo(b.getName()) : a.getName().compareToIgnoreCase(b.getName());
            }
        };
        if (sortBy != SORT_BY_SIZE) {
            return byName;
        }
        // Equal sizes fall back to the name, so the order is stable from one listing to the next.
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long la = a.length(), lb = b.length();
                // Example: sizes 10 and 20 give -1, while two 5-byte files are ordered by name.
                return la < lb ? -1 : (la > lb ? 1 : byName.compare(a, b));
            }
        };
    }

    /**
     * Renames within the same folder. A blank name, a name with a separator, or a name already
     * taken there fails.
     */
    public boolean renameFileTo(File file, String newName) {
        if (newName == null) {
            return false;
        }
        newName = newName.trim();
        // The name is trimmed first, so " a.txt " becomes "a.txt", and a name of only spaces ends
        // empty and fails.
        if (newName.isEmpty() || newName.contains(File.separator) || !file.exists()) {
            return false;
        }
        File target = new File(file.getParentFile(), newName);
        if (target.exists()) {
            return false;
        }
        // The tree is listed before renaming because the old paths no longer exist afterwards. The
        // scanner gets both the old and the new paths, so it drops the old entries and indexes the
        // new ones.
        List<String> oldPaths = listTree(file);
        boolean renamed = file.renameTo(target);
        AppConfig.log("renameFileTo " + file + " -> " + target + " " + renamed);
        if (renamed) {
            List<String> changed = new ArrayList<>(oldPaths);
            changed.addAll(listTree(target));
            notifyMediaStore(FileApp.ctx, changed);
        }
        return renamed;
    }

    /**
     * Makes the folder name inside dir; fails on a blank name, a separator, or a name taken.
     */
    public boolean newFolder(File dir, String name) {
        if (name == null) {
            return false;
        }
        name = name.trim();
        if (name.isEmpty() || name.contains(File.separator)) {
            return false;
        }
        File folder = new File(dir, name);
        if (folder.exists()) {
            return false;
        }
        // mkdir makes only this one folder, so it fails when dir itself is missing.
        boolean made = folder.mkdir();
        if (made) {
            notifyMediaStore(FileApp.ctx, Collections.singletonList(folder.getAbsolutePath()));
        }
        return made;
    }

    /**
     * The extension without its dot, "" when the name has none.
     */
    public String getExtension(String path) {
        return Util.getExtension(new File(path).getName());
    }

    /**
     * The path of the file and, for a folder, of everything below it.
     */
    static List<String> listTree(File file) {
        List<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Recursion follows every subfolder. An unreadable folder adds only its own path.
                paths.addAll(listTree(child));
            }
        }
        return paths;
    }

    /**
     * Asks the media scanner to look at each path again: a new or changed file is indexed, a gone
     * one is dropped from MediaStore.
     */
    static void notifyMediaStore(Context context, List<String> paths) {
        if (context == null || paths.isEmpty()) {
            return;
        }
        AppConfig.log("scan " + Arrays.toString(paths.toArray()));
        // scanFile runs in the background with no callback, so MediaStore may not be updated yet
        // when this returns.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths.toArray(new String[paths.size()]), null, null);
    }
}
