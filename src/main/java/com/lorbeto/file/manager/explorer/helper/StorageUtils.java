/*
 * Turns StorageHelper's volumes into plain path strings for code that walks the storage, always
 * counting read-only mounts.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage roots for walking the whole device, as paths, from StorageHelper's volumes.
 */
public class StorageUtils {

    /**
     * The roots of the secondary volumes (SD cards), or null when there is none.
     */
    public static ArrayList<String> getSdCardPath(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        // Only EXTERNAL volumes count, so a removable primary storage is returned along with the
        // SD cards.
        for (StorageHelper.StorageVolume volume : StorageHelper.getStorages(context, true)) {
            if (volume.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) {
                paths.add(volume.file.getAbsolutePath());
            }
        }
        // Callers must check for null here, not for an empty list.
        return paths.isEmpty() ? null : paths;
    }

    /**
     * Every mounted volume, the primary storage first.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        for (StorageHelper.StorageVolume volume : StorageHelper.getStorages(true)) {
            list.add(new StorageInfo(volume.file.getAbsolutePath()));
        }
        return list;
    }

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }
}
