/*
 * Stateless helpers. File types come from one static map of lower-case extensions to
 * AppConfig.FileType, filled once by the static block; the type lookup and the per-type extension
 * lists both read it. The stream helpers open their own streams and close them in finally blocks.
 * The Wi-Fi helpers reach WifiManager through the application context in FileApp.ctx.
 */
package com.lorbeto.file.manager.explorer.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File types and MIME types from extensions, sizes, file copy and text files, and the addresses
 * and connectivity of the Wi-Fi that sharing runs over.
 */
public class Util {

    /**
     * Keys are lower-case extensions without the dot. If an extension were added twice, the type
     * added last would win.
     */
    private static final Map<String, AppConfig.FileType> TYPES = new HashMap<>();

    static {
        add(AppConfig.FileType.IMAGE, "jpg", "jpeg", "png", "gif", "bmp", "webp");
        add(AppConfig.FileType.VIDEO, "mp4", "3gp", "mkv", "webm", "avi", "mov");
        add(AppConfig.FileType.AUDIO, "mp3", "wav", "ogg", "m4a", "aac", "flac", "amr");
        add(AppConfig.FileType.APK, "apk");
        add(AppConfig.FileType.DOC, "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "html");
        add(AppConfig.FileType.ZIP, "zip", "rar", "7z", "tar", "gz");
        add(AppConfig.FileType.CONTACT, "vcf", "vcard");
    }

    private static void add(AppConfig.FileType type, String... extensions) {
        for (String extension : extensions) {
            TYPES.put(extension, type);
        }
    }

    /**
     * Walks the whole map, so the order of the result follows HashMap iteration, not the order in
     * which extensions were added.
     */
    private static ArrayList<String> extensions(AppConfig.FileType type) {
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry<String, AppConfig.FileType> entry : TYPES.entrySet()) {
            if (entry.getValue() == type) {
                list.add("." + entry.getKey());
            }
        }
        return list;
    }

    /**
     * The document extensions, each with its dot.
     */
    public static ArrayList<String> getDocExtensions() {
        return extensions(AppConfig.FileType.DOC);
    }

    /**
     * The archive extensions, each with its dot.
     */
    public static ArrayList<String> getZipExtensions() {
        return extensions(AppConfig.FileType.ZIP);
    }

    /**
     * The type of a file from its extension (without the dot, in any case); OTHER when unknown.
     */
    public static AppConfig.FileType getFileType(String extension) {
        // Lower-casing with Locale.US maps "JPG" to "jpg" under every default locale. Null and
        // unknown extensions both end as OTHER.
        AppConfig.FileType type = extension == null ? null : TYPES.get(extension.toLowerCase(Locale.US));
        return type == null ? AppConfig.FileType.OTHER : type;
    }

    /**
     * The MIME type of an extension (without the dot); null when unknown.
     */
    public static String getMimeTypeFromExtension(String extension) {
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /**
     * The extension of a file name without its dot, "" when it has none.
     */
    public static String getExtFromFileName(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // A dot before the last separator belongs to a folder name, so "dir.v2/file" gives "".
        // "file." gives "", and ".nomedia" gives "nomedia".
        return dot < 0 || dot < name.lastIndexOf(File.separatorChar) ? "" : name.substring(dot + 1);
    }

    public static String getExtension(String name) {
        return getExtFromFileName(name);
    }

    /**
     * A size such as "1.5 MB" (si: powers of 1000) or "1.5 MiB" (powers of 1024).
     */
    public static String MakeSizeHumanReadable(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes below one unit, including 0, return here, which also keeps log from seeing 0.
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes. Example: 1536 bytes with si false
        // gives log(1536)/log(1024) ≈ 1.06, so exp is 1 and the prefix is "Ki"; the text is "1.5
        // KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static int getBitmapByteSize(Bitmap bitmap) {
        // Bytes per row times rows: the memory the pixel data takes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8192-byte chunks until read returns -1. dst is created or truncated,
                // and both streams close even when a write fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Whether a copy of src must be made again: it is missing, differs in size, or src is newer.
     */
    public static boolean isStaleCopy(File copy, File src) {
        // File reports 0 for both the length and the last-modified time of a missing file, which
        // is how a missing copy counts as stale.
        return copy.length() != src.length() || copy.lastModified() < src.lastModified();
    }

    public static String readFromFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file's length up front. The loop repeats because one
            // read may return fewer bytes, and it stops early if the file ends sooner; only the
            // bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(data, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content with the text; a failure is logged.
     */
    public static void writeToFile(File file, String text) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Any IOException, including failure to open the file, is only logged, so callers
                // cannot tell success from failure.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppConfig.log("writeToFile " + e);
        }
    }

    /**
     * This phone's address on the Wi-Fi it has joined.
     */
    @SuppressWarnings("deprecation")
    public static String getIpAddress() {
        WifiManager wifiManager = (WifiManager) FileApp.ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * The address of the hotspot this phone has joined: the Wi-Fi's DHCP server.
     */
    @SuppressWarnings("deprecation")
    public static String getServerIp() {
        WifiManager wifiManager = (WifiManager) FileApp.ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wifiManager.getDhcpInfo().serverAddress);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected. Any network type counts,
        // not only Wi-Fi.
        return info != null && info.isConnected();
    }
}
