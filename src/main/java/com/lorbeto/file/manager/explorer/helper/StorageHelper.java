/*
 * Builds the list of mounted storage roots, with the primary external storage first. The roots of
 * secondary volumes come next, found by cutting the app's per-volume files directories back to
 * their volume root. Every candidate passes through add, which drops volumes that are not mounted
 * (read-only ones unless asked for) and any root already listed. The result therefore follows the
 * order in which volumes are found.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.lorbeto.file.manager.explorer.FileApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storage volumes: the primary shared storage (INTERNAL unless it is removable) and
 * each secondary one such as an SD card (EXTERNAL).
 */
public class StorageHelper {

    /**
     * Uses FileApp.ctx as the context for finding the secondary volumes.
     */
    public static List<StorageVolume> getStorages(boolean includeReadOnly) {
        return getStorages(FileApp.ctx, includeReadOnly);
    }

    static List<StorageVolume> getStorages(Context context, boolean includeReadOnly) {
        List<StorageVolume> volumes = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        add(volumes, primary, Environment.isExternalStorageRemovable() ? StorageVolume.Type.EXTERNAL : StorageVolume.Type.INTERNAL, includeReadOnly);
        File[] appDirs = ContextCompat.getExternalFilesDirs(context, null);
        // The first entry lies on the primary storage; the others lie on secondary volumes, each
        // under <volume root>/Android/data/<package>.
        for (int i = 1; i < appDirs.length; i++) {
            if (appDirs[i] != null) {
                add(volumes, volumeRoot(appDirs[i]), StorageVolume.Type.EXTERNAL, includeReadOnly);
            }
        }
        return volumes;
    }

    private static File volumeRoot(File appDir) {
        String path = appDir.getAbsolutePath();
        int android = path.indexOf(File.separator + "Android" + File.separator);
        // Example: /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1. A match at
        // index 0, or no match (-1), returns the directory unchanged.
        return android > 0 ? new File(path.substring(0, android)) : appDir;
    }

    private static void add(List<StorageVolume> volumes, File root, StorageVolume.Type type, boolean includeReadOnly) {
        String state = EnvironmentCompat.getStorageState(root);
        boolean readOnly = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        // A volume is kept when mounted, or when mounted read-only and includeReadOnly is true.
        // Any other state, such as removed or unmounted, drops it.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !(readOnly && includeReadOnly)) {
            return;
        }
        // File.equals compares paths, so a secondary entry that resolves to a root already listed
        // appears once, with the type it was first given.
        for (StorageVolume volume : volumes) {
            if (volume.file.equals(root)) {
                return;
            }
        }
        volumes.add(new StorageVolume(root, type));
    }

    public static class StorageVolume {

        public enum Type {
            INTERNAL, EXTERNAL
        }

        public final File file;
        private final Type type;

        StorageVolume(File file, Type type) {
            this.file = file;
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return "StorageVolume{" + file + " " + type + "}";
        }
    }
}
