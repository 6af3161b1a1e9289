/*
 * Parses an APK's binary manifest in one pass inside the constructor. The whole entry is read into
 * a little-endian buffer. The chunk walk then fills the string table and the resource-id map
 * before the element chunks that need them, and startElement and endElement gather values into the
 * fields. Launcher detection shares state between those two handlers through currentActivity and
 * the two filter flags. The buffer is dropped once parsing ends, so the getters only return what
 * was gathered, and the lists they return are the parser's own.
 */
package com.fenrito.filehandler.apk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the package, version, SDK levels, permissions and components from an APK's compiled
 * (binary XML) AndroidManifest.xml. Values that are resource references come back as "@" and the
 * id in hex.
 */
public class ApkParser {

    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int CHUNK_RESOURCE_MAP = 0x0180;
    private static final int CHUNK_START_ELEMENT = 0x0102;
    private static final int CHUNK_END_ELEMENT = 0x0103;
    /**
     * Bit in the string pool's flags word that marks UTF-8 strings rather than UTF-16.
     */
    private static final int UTF8_FLAG = 1 << 8;
    /**
     * Value types read from an attribute's typed value; any other type is returned as its decimal
     * data.
     */
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING = 0x03;

    // Attribute resource ids of the android namespace; attributes are matched by these or by name.
    private static final int ATTR_NAME = 0x01010003;
    private static final int ATTR_VERSION_CODE = 0x0101021b;
    private static final int ATTR_VERSION_NAME = 0x0101021c;
    private static final int ATTR_MIN_SDK = 0x0101020c;
    private static final int ATTR_TARGET_SDK = 0x01010270;

    private String packageName;
    private String versionName;
    private String versionCode;
    private String minSdkVersion;
    private String targetSdkVersion;
    private String launcherActivity;
    private final List<String> permissions = new ArrayList<>();
    private final List<String> activities = new ArrayList<>();
    private final List<String> services = new ArrayList<>();
    private final List<String> receivers = new ArrayList<>();
    private final List<String> providers = new ArrayList<>();

    /**
     * Holds the manifest bytes while parsing, and is null afterwards.
     */
    private ByteBuffer buf;
    /**
     * Empty until the string pool is read, so lookups never hit a null array.
     */
    private String[] strings = new String[0];
    private int[] resourceIds = new int[0];
    private String currentActivity;
    /**
     * Set by MAIN and LAUNCHER entries of the current intent filter, and reset at each new filter.
     */
    private boolean filterMain;
    private boolean filterLauncher;

    public ApkParser(File apkFile) throws IOException {
        ZipFile zip = new ZipFile(apkFile);
        try {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                throw new IOException("No AndroidManifest.xml in " + apkFile);
            }
            // Binary XML is little-endian, so every absolute get below reads in that order.
            buf = ByteBuffer.wrap(readAll(zip.getInputStream(entry))).order(ByteOrder.LITTLE_ENDIAN);
        } finally {
            zip.close();
        }
        // The file is one XML chunk: its header, then the string pool, resource map and the nodes.
        int pos = buf.getShort(2) & 0xffff;
        // Each chunk begins with its type (u16), header size (u16) and total size (u32). The walk
        // stops when fewer than 8 bytes remain.
        while (pos + 8 <= buf.limit()) {
            int type = buf.getShort(pos) & 0xffff;
            int headerSize = buf.getShort(pos + 2) & 0xffff;
            int size = buf.getInt(pos + 4);
            if (type == CHUNK_STRING_POOL) {
                readStrings(pos, headerSize);
            } else if (type == CHUNK_RESOURCE_MAP) {
                // The map is a run of 4-byte ids after its header, one for each leading
                // string-pool entry, so (size - headerSize) / 4 gives the count: a 48-byte chunk
                // with an 8-byte header holds 10 ids.
                resourceIds = new int[(size - headerSize) / 4];
                for (int i = 0; i < resourceIds.length; i++) {
                    resourceIds[i] = buf.getInt(pos + headerSize + 4 * i);
                }
            } else if (type == CHUNK_START_ELEMENT) {
                startElement(pos + headerSize);
            } else if (type == CHUNK_END_ELEMENT) {
                // In an end-element chunk, the name index follows the namespace index, 4 bytes
                // into the chunk's body.
                endElement(strings[buf.getInt(pos + headerSize + 4)]);
            }
            // Advancing by the chunk's own size skips any body this loop doesn't read.
            pos += size;
        }
        // Releases the manifest bytes; the parser keeps only the extracted values.
        buf = null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        // The stream is closed here, before the constructor's finally closes the zip file.
        in.close();
        return out.toByteArray();
    }

    private void readStrings(int chunk, int headerSize) {
        // The string pool header holds the string count at +8, the flags at +16 and, at +20, the
        // offset of the string data from the chunk start. The table of per-string offsets begins
        // right after the header.
        int count = buf.getInt(chunk + 8);
        boolean utf8 = (buf.getInt(chunk + 16) & UTF8_FLAG) != 0;
        int stringsStart = chunk + buf.getInt(chunk + 20);
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Each table entry is an offset from stringsStart, not from the chunk.
            int p = stringsStart + buf.getInt(chunk + headerSize + 4 * i);
            strings[i] = utf8 ? readUtf8(p) : readUtf16(p);
        }
    }

    // UTF-8 entries hold the length in UTF-16 units, then in bytes (each 1 or 2 bytes), then the bytes.
    private String readUtf8(int p) {
        // Skips the UTF-16 length, which takes two bytes when its high bit is set.
        p += (buf.get(p) & 0x80) != 0 ? 2 : 1;
        int len = buf.get(p) & 0xff;
        if ((len & 0x80) != 0) {
            // A set high bit makes the byte length two bytes: 0x81 0x05 gives (0x01 << 8) | 0x05 =
            // 261.
            len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
            p += 2;
        } else {
            p += 1;
        }
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = buf.get(p + i);
        }
        // Only the byte length is used, so the terminating zero is never read.
        return new String(bytes, Charset.forName("UTF-8"));
    }

    // UTF-16 entries hold the length in units (1 or 2 shorts), then the units.
    private String readUtf16(int p) {
        int len = buf.getShort(p) & 0xffff;
        if ((len & 0x8000) != 0) {
            // With the high bit set, two shorts form the length: 0x8001 then 0x0002 give (1 << 16)
            // | 2 = 65538 units.
            len = ((len & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
            p += 4;
        } else {
            p += 2;
        }
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // getChar reads little-endian like the rest of the buffer.
            chars[i] = buf.getChar(p + 2 * i);
        }
        return new String(chars);
    }

    /**
     * ext points past the chunk header, at the element's namespace index; the name index follows
     * at ext + 4.
     */
    private void startElement(int ext) {
        String element = strings[buf.getInt(ext + 4)];
        if (element.equals("manifest")) {
            // package has no resource id, so passing 0 makes attribute match it by name only.
            packageName = attribute(ext, 0, "package");
            versionCode = attribute(ext, ATTR_VERSION_CODE, "versionCode");
            versionName = attribute(ext, ATTR_VERSION_NAME, "versionName");
        } else if (element.equals("uses-sdk")) {
            minSdkVersion = attribute(ext, ATTR_MIN_SDK, "minSdkVersion");
            targetSdkVersion = attribute(ext, ATTR_TARGET_SDK, "targetSdkVersion");
        } else if (element.equals("uses-permission")) {
            permissions.add(attribute(ext, ATTR_NAME, "name"));
        } else if (element.equals("activity")) {
            // Remembered so that intent filters nested in this activity can make it the launcher.
            currentActivity = className(attribute(ext, ATTR_NAME, "name"));
            activities.add(currentActivity);
        } else if (element.equals("service")) {
            services.add(className(attribute(ext, ATTR_NAME, "name")));
        } else if (element.equals("receiver")) {
            receivers.add(className(attribute(ext, ATTR_NAME, "name")));
        } else if (element.equals("provider")) {
            providers.add(className(attribute(ext, ATTR_NAME, "name")));
        } else if (element.equals("intent-filter")) {
            // Each filter is judged on its own; MAIN from one filter and LAUNCHER from another
            // never combine.
            filterMain = false;
            filterLauncher = false;
        } else if (element.equals("action")) {
            // |= keeps the flag once it is set, since a filter can hold several actions.
            filterMain |= "android.intent.action.MAIN".equals(attribute(ext, ATTR_NAME, "name"));
        } else if (element.equals("category")) {
            filterLauncher |= "android.intent.category.LAUNCHER".equals(attribute(ext, ATTR_NAME, "name"));
        }
    }

    private void endElement(String element) {
        if (element.equals("intent-filter")) {
            // launcherActivity == null keeps the first match. currentActivity is null for filters
            // outside an activity, such as a service's.
            if (filterMain && filterLauncher && currentActivity != null && launcherActivity == null) {
                launcherActivity = currentActivity;
            }
        } else if (element.equals("activity")) {
            // Clears the activity so that later filters of services or receivers can't name it.
            currentActivity = null;
        }
    }

    /**
     * The value of the element's attribute with the given resource id (0 for none) or name, as text;
     * null if the element has no such attribute.
     */
    private String attribute(int ext, int resId, String name) {
        // In the element body, the attribute start (relative to ext) is at +8, the size of each
        // attribute at +10 and the count at +12.
        int start = ext + (buf.getShort(ext + 8) & 0xffff);
        int size = buf.getShort(ext + 10) & 0xffff;
        int count = buf.getShort(ext + 12) & 0xffff;
        for (int i = 0; i < count; i++) {
            int a = start + i * size;
            // Each attribute record holds its name index at +4, the raw value's string index at
            // +8, the typed value's type byte at +15 and its data at +16.
            int nameIndex = buf.getInt(a + 4);
            // Resource ids cover only the leading string indices, so the bounds check leaves names
            // beyond the map to name matching.
            boolean byId = resId != 0 && nameIndex < resourceIds.length && resourceIds[nameIndex] == resId;
            if (!byId && !name.equals(strings[nameIndex])) {
                continue;
            }
            int raw = buf.getInt(a + 8);
            int type = buf.get(a + 15) & 0xff;
            int data = buf.getInt(a + 16);
            // A raw value index of -1 means there is no raw string; otherwise the raw text is
            // returned as written.
            if (raw != -1) {
                return strings[raw];
            } else if (type == TYPE_STRING) {
                return strings[data];
            } else if (type == TYPE_REFERENCE) {
                // data 0x7f030001 gives "@7f030001".
                return "@" + Integer.toHexString(data);
            }
            // Integers, booleans and other types come back as decimal data, so a versionCode of 12
            // becomes "12".
            return String.valueOf(data);
        }
        return null;
    }

    // Component names may be given relative to the package: ".Main" or "Main".
    private String className(String name) {
        // An absent name, or any name seen before the package is known, is returned unchanged.
        if (name == null || packageName == null) {
            return name;
        }
        if (name.startsWith(".")) {
            return packageName + name;
        }
        // With package p.q, "Main" becomes p.q.Main, ".Main" also becomes p.q.Main, and "r.s.T" is
        // kept as it is.
        return name.indexOf('.') < 0 ? packageName + "." + name : name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getMinSdkVersion() {
        return minSdkVersion;
    }

    public String getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public List<String> getActivities() {
        return activities;
    }

    public List<String> getServices() {
        return services;
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public List<String> getProviders() {
        return providers;
    }

    /**
     * The first activity with an intent filter holding both MAIN and LAUNCHER, or null.
     */
    public String getLauncherActivity() {
        return launcherActivity;
    }
}
