/*
 * Measures total and free bytes on the internal volume and on a separate external volume, and
 * lists mounted external storage roots. getSdCardPaths builds roots from the app's external cache
 * dirs, each lifted to its volume's top folder by getRootOfInnerSdCardFolder; getSdCardPath takes
 * the first. getMemoryInfos asks StorageHelper for typed volumes and, if that throws, falls back
 * to getSdCardPath or the primary external directory, then multiplies StatFs block counts by block
 * size. getMemoryInfo is a simpler variant that uses File space queries on the primary directory
 * and the SECONDARY_STORAGE variable.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.lorbeto.file.manager.explorer.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MemoryInfo {
    /**
     * Root of the separate volume; getMemoryInfos sets it to empty when that volume has the same
     * size as internal.
     */
    public String externalPath;
    /**
     * All four counts are bytes, not blocks.
     */
    public long mInternalTotal;
    public long mInternalFree;
    public long mExternalFree;
    public long mExternalTotal;
    public String internalPath;

    /**
     * Leaves every count at zero and both paths null; getMemoryInfo fills only what it can reach.
     */
    public MemoryInfo() {
    }

    /**
     * Takes external total and free before the internal ones, so callers must keep that order.
     */
    public MemoryInfo(long externalTotal, long externalFree, long internalTotal, long internalFree, String internal_path, String external_path) {
        mExternalFree = externalFree;
        mExternalTotal = externalTotal;
        mInternalTotal = internalTotal;
        mInternalFree = internalFree;
        this.internalPath = internal_path;
        this.externalPath = external_path;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static ArrayList<String> getSdCardPaths(final Context context, final boolean includePrimaryExternalStorage) {
        final File firstExternalStorage = Environment.getExternalStorageDirectory();
        String state = EnvironmentCompat.getStorageState(firstExternalStorage);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        // Entry 0 is the primary volume's cache dir and later entries are secondary volumes; an
        // entry can be null when its volume is not available.
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs==null||externalCacheDirs.length == 0) {
            return null;
        }
        for (File f : externalCacheDirs) {
            AppConfig.log("externalCacheDirs " + f);
        }
        // With one entry there is only the primary volume, so it must be mounted and, when the
        // primary is excluded, not emulated.
        if (externalCacheDirs.length == 1) {
            if (externalCacheDirs[0] == null) {
                return null;
            }
            state = EnvironmentCompat.getStorageState(externalCacheDirs[0]);
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return null;
            }
            if (!includePrimaryExternalStorage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated()) {
                return null;
            }
        }
        final ArrayList<String> result = new ArrayList<String>();
        // Index 0 is also added when it is the only entry and passed the checks above, so a
        // non-emulated primary counts as a card even when excluded.
        if (includePrimaryExternalStorage || externalCacheDirs.length == 1) {
            result.add(getRootOfInnerSdCardFolder(externalCacheDirs[0]));
        }
        // Null or unmounted secondary entries are skipped rather than ending the search.
        for (int i = 1; i < externalCacheDirs.length; ++i) {
            final File file = externalCacheDirs[i];
            if (file == null) {
                continue;
            }
            state = EnvironmentCompat.getStorageState(file);
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                result.add(getRootOfInnerSdCardFolder(externalCacheDirs[i]));
            }
        }
        // Example: primary excluded and the only secondary unmounted leaves the list empty, which
        // is reported as null.
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    // Walks up to the topmost parent that is still on the same volume.
    private static String getRootOfInnerSdCardFolder(File file) {
        if (file == null) {
            return null;
        }
        // Total space acts as a volume fingerprint: starting from .../Android/data/pkg/cache, the
        // loop climbs while each parent reports the same total and stops below the first parent
        // that reports a different one, or at the root.
        final long totalSpace = file.getTotalSpace();
        while (true) {
            final File parentFile = file.getParentFile();
            if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
                break;
            }
            file = parentFile;
        }
        return file.getAbsolutePath();
    }

    /**
     * Because the primary is included, the first entry is always the root derived from the primary
     * cache dir; null when getSdCardPaths returns null.
     */
    public static String getSdCardPath(Context context) {
        List<String> paths = getSdCardPaths(context, true);
        String sd = null;
        if (paths != null && !paths.isEmpty()) {
            AppConfig.log("sdcard paths " + paths);
            sd = paths.get(0);
        }
        return sd;
    }

    private static String getInternalDirectoryPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private static String getSDcardDirectoryPath() {
        // Null when the variable is unset, and getMemoryInfo then leaves the external counts at
        // zero.
        return System.getenv("SECONDARY_STORAGE");
    }

    public static MemoryInfo getMemoryInfo() {
        MemoryInfo mI = new MemoryInfo();
        String internalRoot = getInternalDirectoryPath();
        if (internalRoot != null) {
            File iRoot = new File(internalRoot);
            // getFreeSpace counts blocks reserved for the system, unlike the available-block
            // figures in getMemoryInfos.
            mI.mInternalFree = iRoot.getFreeSpace();
            mI.mInternalTotal = iRoot.getTotalSpace();
        }
        String externalRoot = getSDcardDirectoryPath();
        if (externalRoot != null) {
            File eRoot = new File(externalRoot);
            mI.mExternalFree = eRoot.getFreeSpace();
            mI.mExternalTotal = eRoot.getTotalSpace();
        }
        return mI;
    }

    public static MemoryInfo getMemoryInfos(Context context) {
        long mExternalAllBlocks = 0;
        long mExternalAvailableBlocks = 0;
        long mInternalAllBlocks = 0;
        long mInternalAvailableBlocks = 0;
        String external_path = null;
        StatFs mExternalStat = null;
        // The app's files dir is the default, so internal figures exist even if StorageHelper
        // lists no internal volume.
        StatFs mInternalStat = new StatFs(context.getFilesDir().getAbsolutePath());
        String internal_path = getRootOfInnerSdCardFolder(context.getFilesDir());
        AppConfig.log("storage helper " + StorageHelper.getStorages(false));

        try {
            // A later volume of the same type overwrites an earlier one, so the last internal and
            // last external entries win.
            for (StorageHelper.StorageVolume info : StorageHelper.getStorages(false)) {
                if (info.getType() == StorageHelper.StorageVolume.Type.INTERNAL) {
                    internal_path = info.file.getAbsolutePath();
                    mInternalStat = new StatFs(info.file.getAbsolutePath());

                } else if (info.getType() == StorageHelper.StorageVolume.Type.EXTERNAL) {
                    external_path = info.file.getAbsolutePath();
                    mExternalStat = new StatFs(info.file.getAbsolutePath());

                }
            }
        } catch (Exception ex) {
            // The fallback sets only the external side; internal keeps the files-dir default or
            // whatever the loop set before it threw.
            AppConfig.log("exception ex " + ex);
            AppConfig.log("internal path " + internal_path);
            String sd = getSdCardPath(context);
            if (sd != null) {
                File fsd = new File(sd);
                if (fsd.exists()) {
                    mExternalStat = new StatFs(fsd.getAbsolutePath());
                    external_path = getRootOfInnerSdCardFolder(fsd);
                } else {
                    // A card path that does not exist on disk is replaced by the primary external
                    // directory.
                    external_path = getRootOfInnerSdCardFolder(Environment.getExternalStorageDirectory());
                    mExternalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            } else {
                external_path = getRootOfInnerSdCardFolder(Environment.getExternalStorageDirectory());
                mExternalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }
        // Available blocks exclude blocks reserved for the system, so free is usually below the
        // raw free count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mInternalStat != null) {
                mInternalAllBlocks = mInternalStat.getBlockCountLong() * mInternalStat.getBlockSizeLong();
                mInternalAvailableBlocks = mInternalStat.getAvailableBlocksLong() * mInternalStat.getBlockSizeLong();
            }
            if (mExternalStat != null) {
                mExternalAllBlocks = mExternalStat.getBlockCountLong() * mExternalStat.getBlockSizeLong();
                mExternalAvailableBlocks = mExternalStat.getAvailableBlocksLong() * mExternalStat.getBlockSizeLong();
            }

        } else {
            if (mInternalStat != null) {
                // The cast to long comes before the multiply: 3,000,000 blocks of 4096 bytes is
                // about 12.3 GB, which would overflow int.
                mInternalAllBlocks = (long) mInternalStat.getBlockCount() * mInternalStat.getBlockSize();
                mInternalAvailableBlocks = (long) mInternalStat.getAvailableBlocks() * mInternalStat.getBlockSize();
            }

            if (mExternalStat != null) {
                mExternalAllBlocks = (long) mExternalStat.getBlockCount() * mExternalStat.getBlockSize();
                mExternalAvailableBlocks = (long) mExternalStat.getAvailableBlocks() * mExternalStat.getBlockSize();
            }
        }
        MemoryInfo mI;
        // Same size on both sides means the same volume, so there is no separate external storage.
        if (mInternalAllBlocks == mExternalAllBlocks) {
            mExternalAllBlocks = 0;
            // Example: both stats on one 64 GB volume give equal totals, so external is reported
            // as 0 bytes with an empty path.
            mI = new MemoryInfo(mExternalAllBlocks, 0L, mInternalAllBlocks, mInternalAvailableBlocks, internal_path, "");
        } else {
            // When no external stat was made, the external counts stay zero and external_path may
            // be null here.
            mI = new MemoryInfo(mExternalAllBlocks, mExternalAvailableBlocks, mInternalAllBlocks, mInternalAvailableBlocks, internal_path, external_path);
        }
        return mI;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final MemoryInfo that = (MemoryInfo) o;

        if (mInternalTotal != that.mInternalTotal)
            return false;
        if (mInternalFree != that.mInternalFree)
            return false;
        if (mExternalFree != that.mExternalFree)
            return false;
        if (mExternalTotal != that.mExternalTotal)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return "MemoryInfo{" +
                "externalPath='" + externalPath + '\'' +
                ", mInternalTotal=" + mInternalTotal +
                ", mInternalFree=" + mInternalFree +
                ", mExternalFree=" + mExternalFree +
                ", mExternalTotal=" + mExternalTotal +
                ", internalPath='" + internalPath + '\'' +
                '}';
    }
}
