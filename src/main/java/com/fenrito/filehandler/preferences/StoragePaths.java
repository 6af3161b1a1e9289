/*
 * Absolute directory paths under external storage, computed once when the class loads, each ending
 * in a separator so a file name can be appended directly.
 */
package com.fenrito.filehandler.preferences;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static final String imagesDir = Environment.getExternalStorageDirectory() + File.separator + "File Handler" + File.separator + "Images" + File.separator;

    public static final String htmlDir = Environment.getExternalStorageDirectory() + File.separator + "File Handler" + File.separator + "html" + File.separator;
}
