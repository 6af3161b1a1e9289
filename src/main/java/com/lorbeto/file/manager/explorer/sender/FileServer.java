/*
 * Runs an embedded HTTP server on port 8888 that shares chosen files with peers and receives
 * files, chat messages and presence events from them. Items given to the constructor or
 * addSendItems become JSON descriptors and token-based download routes in processSendItems. The
 * shared request callback built in startServer serves those files, their thumbnails, the JSON
 * list, static web assets, the app's own APK and an HTML home page built by prepareHome. Separate
 * handlers turn /connect, /group, /disconnect, /message, /duration and /upload requests into User
 * or ShareChatItem objects posted on the default EventBus. fileInfos is the lookup table, shared
 * by all handlers, from a URL token to a device path. init starts listening before any items are
 * processed, so every per-item route is added to a server that is already live.
 */
package com.lorbeto.file.manager.explorer.sender;

import static com.lorbeto.file.manager.explorer.AppConfig.log;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.androidvcard.android.syncml.pim.vcard.ContactStruct;
import com.androidvcard.android.syncml.pim.vcard.VCardComposer;
import com.bumptech.glide.Glide;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.FileHtmlHelper;
import com.lorbeto.file.manager.explorer.helper.PrefsHelper;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;
import com.lorbeto.file.manager.explorer.model.User;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.koushikdutta.async.stream.OutputStreamDataCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one AsyncHttpServer and its AsyncServer reactor for its whole life; create it, optionally
 * add items, and call stop() once when sharing ends.
 */
public class FileServer {

    /**
     * The single handler created in startServer and reused for "/", "/lorbeto", "/list" and every
     * per-item /file/ and /thumb/ route, so it must exist before any route is registered.
     */
    HttpServerRequestCallback callback;
    /**
     * JSON descriptors of every processed send item, created on first use and appended to by each
     * processSendItems call; /list returns it as it stands.
     */
    JSONArray jsonArray;
    /**
     * Cleared by stop(); prepareHome fetches it again if it is null, but the thumbnail and
     * /lorbeto branches use it directly.
     */
    PackageManager pm;
    ArrayList<SendItem> sendItems = new ArrayList<>();
    /**
     * Device paths listed on the home page; prepareHome replaces any directory entry here with the
     * regular files beneath it.
     */
    ArrayList<String> files = new ArrayList<>();
    /**
     * Keeps init from calling startServer twice for this instance.
     */
    private boolean is_server_running = false;
    /**
     * Token-to-path table read by the /file/ and /thumb/ branches and by isShared;
     * processSendItems and every prepareHome call append to it, so it grows each time the home
     * page is rendered.
     */
    ArrayList<FileInfo> fileInfos = new ArrayList<>();
    String TAG = "FileServer";


    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_JS = "application/javascript";
    public static final String MIME_JSON = "application/json";
    public static final String MIME_CSS = "text/css";
    public static final String MIME_PNG = "image/png";
    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";
    public static final String MIME_XML = "text/xml";
    /**
     * Asset folder prefix; static requests map to it by dropping the leading slash of the request
     * path.
     */
    public static final String BASE = "files/";
    /**
     * Content type used when the /lorbeto branch serves the app's own package file.
     */
    public static final String MIME_APK = "application/vnd.android.package-archive";


    /**
     * One shared file: rep is the token that must occur in a request path, and url holds the
     * device path of the file, not a web address.
     */
    class FileInfo {
        String rep;
        String url;

        @Override
        public String toString() {
            return "FileInfo{" +
                    "rep='" + rep + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }


    /**
     * Route table and request dispatcher; it listens through mAsyncServer.
     */
    private AsyncHttpServer server;

    /**
     * Starts serving with no items; the home page then lists nothing until addSendItems is called.
     */
    public FileServer() throws IOException {
        super();
        init();
    }

    /**
     * init runs before processSendItems because processSendItems registers routes with callback,
     * which only startServer creates.
     */
    public FileServer(ArrayList<SendItem> sendItems) throws IOException {
        super();
        init();
        this.sendItems.addAll(sendItems);
        processSendItems(sendItems);
        log("FileServer called with " + sendItems);
    }

    /**
     * May be called while the server is running; the new routes take effect for later requests.
     */
    public void addSendItems(ArrayList<SendItem> sendItems) {
        this.sendItems.addAll(sendItems);
        processSendItems(sendItems);
    }

    /**
     * Clears the shared collections and stops both servers; no other method may be called
     * afterwards, since they dereference these fields without null checks.
     */
    public void stop() {
        sendItems = null;
        fileInfos = null;
        files = null;
        callback = null;
        pm = null;
        server.stop();
        mAsyncServer.stop();
    }

    /**
     * Dedicated reactor passed to listen; stopping it together with server ends all network
     * activity of this instance.
     */
    private AsyncServer mAsyncServer;

    /**
     * Both servers must exist before startServer, which registers routes on server and listens on
     * mAsyncServer.
     */
    private void init() {
        server = new AsyncHttpServer();
        mAsyncServer = new AsyncServer();
        pm = FileApp.ctx.getPackageManager();
        if (!is_server_running) {
            is_server_running = true;
            startServer();
        }
    }

    /**
     * Builds one JSON descriptor per item (type, name, path, size, MIME type and download URL),
     * records a FileInfo and registers the route "/file/<token>/.*" that leads to it. The token is
     * the second segment of the download URL: for "file/<token>/song.mp3", split("/") gives
     * ["file", "<token>", "song.mp3"] and index 1 is the token. A JSONException stops the loop, so
     * items after a failing one are skipped.
     */
    private void processSendItems(ArrayList<SendItem> sendItems) {
        try {
            // Created lazily, so repeated calls extend one array instead of replacing it.
            if (jsonArray == null) jsonArray = new JSONArray();
            log("send items " + sendItems);
            for (SendItem item : sendItems) {
                JSONObject jO = new JSONObject();
                jO.put("data_type", item.getType());
                jO.put("data_basename", item.getName());
                // Contacts have no file of their own, so a vCard is written first and the item's
                // path is pointed at it; data_path and data_size below then describe that vCard.
                if (item.getType() == AppConfig.FileType.CONTACT) {
                    jO.put("data_contact_name", item.getContactName());
                    jO.put("data_contact_number", item.getContactNumber());

                    try {
                        // The vCard is written into the app's current directory and named after
                        // the item, so two contacts with the same name share one file and the
                        // later one overwrites it.
                        File file = new File(FileApp.getCurrentDirectory(FileApp.ctx), item.getName() + ".vcard");
                        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), "UTF-8");
                        VCardComposer composer = new VCardComposer();
                        ContactStruct contact = new ContactStruct();
                        contact.name = item.getContactName();
                        contact.addPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, item.getContactNumber(), null, true);
                        String vcardString = composer.createVCard(contact, 2);
                        writer.write(vcardString);
                        writer.write("\n");
                        writer.close();
                        // Runs only after the write succeeds; if writing fails the item keeps its
                        // earlier path and the failure is only logged.
                        item.setPath(file.getAbsolutePath());
                    } catch (Exception ioe) {
                        log("exception in writng contact to file" + ioe);
                    }
                }
                jO.put("data_path", item.getPath());
                // File.length() reports 0 for a path that does not exist, so a missing file is
                // still listed, with size 0.
                jO.put("data_size", new File(item.getPath()).length());
                String url;
                // For APKs the item's url field holds the file location: it becomes the path and
                // the listed file before setUrl overwrites it, so these three lines must stay in
                // this order.
                if (item.getType() == AppConfig.FileType.APK) {
                    String rep = FileApp.randomString(24);
                    url = "file/" + rep + "/" + item.getName();
                    item.setPath(item.getUrl());
                    files.add(item.getUrl());
                    item.setUrl(url);
                    // getUrl() now returns the download URL, so the MIME type comes from the
                    // extension at the end of the item name.
                    jO.put("data_mime", Util.getMimeTypeFromExtension(Util.getExtension(item.getUrl())));
                } else {
                    String rep = FileApp.randomString(24);
                    url = "file/" + rep + "/" + item.getName();
                    item.setUrl(url);
                    // For other types the item's existing path is listed, and its extension
                    // chooses the MIME type.
                    files.add(item.getPath());
                    jO.put("data_mime", Util.getMimeTypeFromExtension(Util.getExtension(item.getPath())));
                }
                jO.put("data_download_url", url);
                jsonArray.put(jO);
                // The table entry pairs the token with the item path, which is what the /file/
                // branch serves.
                FileInfo info = new FileInfo();
                info.rep = url.split("/")[1];
                info.url = item.getPath();
                fileInfos.add(info);
                // The trailing ".*" lets any file name follow the token, so the name in the link
                // only serves as a label for the download.
                server.get("/file/" + info.rep + "/.*", callback);

            }
            log("contructor files size " + files);
            // Pretty-printing here feeds only the log, but a JSONException thrown by it still ends
            // in the catch below.
            String jsonString = jsonArray.toString(4);
            log("json was " + jsonString);
            log("FileServer init done " + jsonArray);
        } catch (JSONException e1) {
            log("Exception FileServer 1 " + e1);
        }
    }

    /**
     * Loads the index.html asset, expands shared directories into their files, and replaces the
     * "{BODY}" placeholder with a list section that has a thumbnail, label, size and download link
     * for each file. Every call creates new tokens (except for APKs, whose token is the package
     * name), adds matching FileInfo entries and registers their /file/ and /thumb/ routes, so
     * links from older pages keep working. Returns null when the asset cannot be read.
     */
    private InputStream prepareHome() {
        try {
            StringBuilder buff = new StringBuilder();
            InputStream htmlStream;
            htmlStream = FileApp.ctx.getAssets().open("files/index.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(htmlStream, "UTF-8"));
            String str;
            // readLine drops line terminators, so the whole template is joined into a single line.
            while ((str = reader.readLine()) != null) {
                buff.append(str);
            }
            reader.close();
            log("index.html loaded");
            log("Files " + files);
            // Expands directories in place: the entry is removed and i is stepped back so the
            // element that moved into slot i is checked next, while traverse appends regular files
            // at the end. Example: [a.jpg, dir] with dir holding x and y becomes [a.jpg, x, y],
            // and the loop goes on at x.
            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i));
                log("File " + file);
                if (file.isDirectory()) {
                    files.remove(i);
                    i--;
                    traverse(file);
                }
            }
            log("prepareHome files size " + files.size());
            String body = "{BODY}";
            // The template must contain "{BODY}"; if it does not, indexOf returns -1, replace
            // throws, and the request callback answers 500.
            int index = buff.indexOf(body);
            buff.replace(index, index + body.length(), "");
            String file_html = FileHtmlHelper.SECTION_START;
            file_html += "<h3> Files " + files.size() + "</h3>";
            file_html += FileHtmlHelper.UL_START;
            for (String path : files) {
                try {
                    File file = new File(path);
                    log("file exists " + file.exists());
                    // A new token per file on every render, so /file/ and /thumb/ links differ
                    // from one page load to the next.
                    String rep = FileApp.randomString(24);
                    String name = file.getName();
                    String label = FilenameUtils.getBaseName(file.getName());
                    FileInfo info = new FileInfo();
                    log("Prepare path was " + path);
                    AppConfig.FileType sendType = Util.getFileType(Util.getExtFromFileName(file.getName()));
                    if (pm == null)
                        pm = FileApp.ctx.getPackageManager();
                    // APKs are labelled with their application name, download as that name with
                    // spaces turned into underscores plus ".apk", and use the package name as
                    // token. If the archive cannot be parsed, the lookup fails and the catch below
                    // drops this file from the page.
                    if (sendType == AppConfig.FileType.APK) {
                        info.url = path;
                        PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        // The archive paths are set on the ApplicationInfo so the package manager
                        // can load the label from the archive itself.
                        pi.applicationInfo.sourceDir = file.getAbsolutePath();
                        pi.applicationInfo.publicSourceDir = file.getAbsolutePath();
                        name = pm.getApplicationLabel(pi.applicationInfo).toString();
                        label = name;
                        name = name.replace(" ", "_");
                        name += ".apk";
                        rep = pi.packageName;
                        info.rep = rep;
                    } else {
                        info.url = path;
                        info.rep = rep;
                    }
                    // Recorded before the markup so /file/ and /thumb/ requests for this token can
                    // resolve it.
                    fileInfos.add(info);

                    file_html += "<li>";
                    file_html += "<div class=\"ui-avatar\">";
                    // Relative link; the route registered next lets the /thumb/ branch render the
                    // image for this token.
                    file_html += "<img src=\"thumb/" + rep + "\">";
                    server.get("/thumb/" + rep, callback);
                    file_html += "</div>";
                    file_html += "<div class=\"ui-list-info ui-border-b\">";
                    file_html += "<h4 class=\"ui-nowrap\">";
                    file_html += label;
                    file_html += "</h4>";
                    file_html += "<h4 class=\"ui-nowrap\">";
                    file_html += Util.MakeSizeHumanReadable(file.length(), true);
                    file_html += "</h4>";
                    file_html += FileHtmlHelper.UI_WRAP_DOWNLOAD;
                    // Example: token T and file "clip.mp4" give href "file/T/clip.mp4", which the
                    // route "/file/T/.*" accepts.
                    file_html += "<a href=\"file/" + rep + "/" + name + "\"></a>";
                    server.get("/file/" + rep + "/.*", callback);
                    file_html += "</div>";
                    file_html += "</li>";
                } catch (Exception ex) {
                    log("exception in loop prepHome " + ex);
                }
            }
            log("file add loop complete fileinfos " + fileInfos.size());
            file_html += "</ul>";
            file_html += "</section>";
            // index still points where the placeholder was removed, so the list takes its place.
            buff.insert(index, file_html);
            log("buff was " + buff);
            // An in-memory stream, so available() reports the full length that sendStream is told
            // to send.
            return new ByteArrayInputStream(buff.toString().getBytes("UTF-8"));
        } catch (IOException ioe) {
            log("io exception makeHome" + ioe);
            return null;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * check. A trailing separator is added to the base so "/mnt/sdcard2/a" does not count as
     * inside "/mnt/sdcard". The base itself does not count as inside itself, which is why isShared
     * also checks for equality.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /** Whether the file is one of the shared items or lies inside a shared folder. */
    private boolean isShared(File file) throws IOException {
        // Each table entry counts both as an exact file and as a folder whose contents are shared;
        // entries added by prepareHome after expansion are single files.
        for (FileInfo info : fileInfos) {
            File shared = new File(info.url);
            if (shared.getCanonicalPath().equals(file.getCanonicalPath()) || isInsideDirectory(shared, file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the tree depth-first and appends the absolute path of every non-directory entry to
     * files; directories themselves are never added.
     */
    private void traverse(File dir) {
        if (dir.exists()) {
            File[] children = dir.listFiles();
            for (int i = 0; i < children.length; ++i) {
                File file = children[i];
                if (file.isDirectory()) {
                    traverse(file);
                } else {
                    files.add(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Builds the shared GET handler, registers the fixed routes and per-purpose POST handlers, and
     * starts listening; server and mAsyncServer must already exist.
     */
    private void startServer() {
        callback = new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                log("request was for " + request.getPath());
                try {
                    // Dispatch uses substring tests, so a path containing "/file/" anywhere is
                    // handled here before any other branch is tried.
                    if (request.getPath().contains("/file/")) {
                        log(TAG, "request for file " + request.getPath() + " infos " + fileInfos);
                        File req = null;
                        // The loop has no break, so when several tokens occur in the path the last
                        // matching entry in fileInfos wins.
                        for (FileInfo info : fileInfos) {
                            if (request.getPath().contains(info.rep)) {
                                req = new File(info.url);
                            }
                        }

                        // An unknown token or a file that has since gone missing gets the home
                        // page instead of an error.
                        if (req != null && req.exists()) {
                            response.setContentType(Util.getMimeTypeFromExtension(Util.getExtFromFileName(req.getName())));
                            response.sendFile(req);
                        } else {
                            log("req was null");
                            InputStream mbuffer = prepareHome();
                            // If prepareHome returned null this call throws, and the outer catch
                            // answers 500.
                            response.sendStream(mbuffer, mbuffer.available());
                        }
                    } else {
                        // Returns the send-item descriptors, or "{}" when none have been
                        // processed; the return keeps the later branches from also writing a
                        // response.
                        if (request.getPath().contains("/list")) {
                            String str = "{}";
                            if (jsonArray != null && jsonArray.toString() != null) {
                                str = jsonArray.toString(4);
                            }
                            InputStream mbuffer = new ByteArrayInputStream(str.getBytes("UTF-8"));
                            response.sendStream(mbuffer, mbuffer.available());
                            return;
                        }
                        // Unlike the /file/ branch, the first matching token is used here.
                        if (request.getPath().contains("/thumb/")) {
                            log(TAG, "request for thumbs " + request.getPath());
                            File req = null;
                            for (FileInfo info : fileInfos) {
                                if (request.getPath().contains(info.rep)) {
                                    req = new File(info.url);
                                    break;
                                }
                            }
                            InputStream filembuffer = null;
                            if (req != null) {
                                Bitmap bitmap;
                                String sendPath = req.getAbsolutePath();
                                AppConfig.FileType sendType = Util.getFileType(Util.getExtFromFileName(req.getName()));
                                log("sendType was " + sendType);
                                if (sendType == AppConfig.FileType.APK) {
                                    PackageInfo pi = pm.getPackageArchiveInfo(req.getAbsolutePath(), 0);
                                    pi.applicationInfo.sourceDir = req.getAbsolutePath();
                                    pi.applicationInfo.publicSourceDir = req.getAbsolutePath();
                                    // draw the icon, which may be an adaptive or vector drawable
                                    Drawable icon = pm.getApplicationIcon(pi.applicationInfo);
                                    // The icon is drawn into a bitmap at its intrinsic size, so
                                    // drawables that are not plain bitmaps still come out as a
                                    // PNG.
                                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                    icon.draw(new Canvas(bitmap));
                                    if (bitmap != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality argument has no effect
                                        // on the result.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        filembuffer = new ByteArrayInputStream(stream.toByteArray());
                                    }
                                } else if (sendType == AppConfig.FileType.IMAGE || sendType == AppConfig.FileType.VIDEO) {
                                    try {
                                        // Blocks the request thread until Glide has decoded a
                                        // 100×100 bitmap; for videos this is a frame of the clip.
                                        // A failure leaves filembuffer null, so the generic icon
                                        // is used.
                                        bitmap = Glide.with(FileApp.ctx).load(sendPath).asBitmap().into(100, 100).get();
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        filembuffer = new ByteArrayInputStream(stream.toByteArray());
                                    } catch (Exception ex) {
                                        log("filemBuffer for image/vid will be null exception " + ex);
                                    }
                                } else if (sendType == AppConfig.FileType.AUDIO) {
                                    try {
                                        // Uses the cover art embedded in the audio file; with no
                                        // art or on any error, filembuffer stays null and the
                                        // generic icon is sent.
                                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                        mmr.setDataSource(sendPath);
                                        byte[] data = mmr.getEmbeddedPicture();
                                        if (data != null) {
                                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                            filembuffer = new ByteArrayInputStream(stream.toByteArray());
                                        }

                                    } catch (Exception ex) {

                                    }
                                }
                            }
                            if (filembuffer == null) {
                                // fall back to the generic file icon
                                Drawable drawable = FileApp.ctx.getResources().getDrawable(R.drawable.ic_file_color);
                                // Needs the drawable resource to be a BitmapDrawable; otherwise
                                // the cast throws and the request ends with 500.
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                Bitmap bitmap = bitmapDrawable.getBitmap();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                filembuffer = new ByteArrayInputStream(stream.toByteArray());
                            }

                            response.sendStream(filembuffer, filembuffer.available());

                        } else if (request.getPath() != null) {
                            InputStream mbuffer;
                            if (request.getPath().contains(".js")) {
                                mbuffer = FileApp.ctx.getAssets().open(BASE + request.getPath().substring(1));
                                response.sendStream(mbuffer, mbuffer.available());
                            } else if (request.getPath().contains(".css")) {
                                mbuffer = FileApp.ctx.getAssets().open(BASE + request.getPath().substring(1));
                                response.sendStream(mbuffer, mbuffer.available());
                            } else if (request.getPath().contains(".png")) {
                                mbuffer = FileApp.ctx.getAssets().open(BASE + request.getPath().substring(1));
                                response.sendStream(mbuffer, mbuffer.available());
                            } else if (request.getPath().contains("/mnt/sdcard")) {
                                Log.d(TAG, "request for media on sdCard " + request.getPath());
                                File req = new File(request.getPath());
                                if (isInsideDirectory(new File("/mnt/sdcard"), req) && isShared(req)) {
                                    mbuffer = new FileInputStream(req);
                                    FileNameMap fileNameMap = URLConnection.getFileNameMap();
                                    String mime = fileNameMap.getContentTypeFor(request.getPath());
                                    response.sendStream(mbuffer, mbuffer.available());
                                } else {
                                    mbuffer = prepareHome();
                                    response.sendStream(mbuffer, mbuffer.available());
                                }
                            } else if (request.getPath().contains("/lorbeto")) {
                                PackageInfo pi = pm.getPackageInfo(FileApp.ctx.getPackageName(), 0);
                                // Zero requests no extra ApplicationInfo data; only packageName
                                // and sourceDir are read.
                                int flags = 0;
                                String apk_path = pi.applicationInfo.sourceDir;
                                if (apk_path == null || !new File(apk_path).exists()) {
                                    List<ApplicationInfo> apps = pm.getInstalledApplications(flags);
                                    for(ApplicationInfo app :  apps) {
                                        if (app.packageName.equals(FileApp.ctx.getPackageName())) {
                                            apk_path = app.sourceDir;
                                            break;
                                        }
                                    }
                                }
                                if (apk_path != null) {
                                    File req = new File(apk_path);
                                    if (req != null && req.exists()) {
                                        response.setContentType(MIME_APK);
                                        response.sendFile(req);
                                    } else {
                                        mbuffer = prepareHome();
                                        response.sendStream(mbuffer, mbuffer.available());
                                    }
                                } else {
                                    mbuffer = prepareHome();
                                    response.sendStream(mbuffer, mbuffer.available());
                                }

                            } else {
                                // Any other path, including "/", receives the generated home page.
                                mbuffer = prepareHome();
                                response.sendStream(mbuffer, mbuffer.available());
                            }

                        }
                    }
                } catch (Exception ex) {
                    // Any exception in the branches above ends the request with an empty 500
                    // response.
                    log(" path for " + request.getPath() + "  exception" + ex);
                    response.code(500).end();

                }


            }
        };

        // Only these fixed GET routes are registered here; per-file routes are added later by
        // processSendItems and prepareHome.
        server.get("/", callback);
        server.get("/lorbeto", callback);
        server.get("/list", callback);

        // A peer announces itself with form fields data_ip, data_basename and data_avatar_id. They
        // are posted as a User on EventBus even when the body is not a form, in which case all
        // three are null. The reply carries this device's name, IP and avatar.
        server.post("/connect", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String serverIp = null;
                String serverName = null;
                String serverAvtar = null;
                log("getQuery " + request.getQuery());
                log("getBody " + request.getBody());
                if (request.getBody() instanceof UrlEncodedFormBody) {
                    UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
                    for (NameValuePair pair : body.get()) {
                        if (pair.getName().equals("data_ip")) {
                            serverIp = pair.getValue();
                        }
                        if (pair.getName().equals("data_basename")) {
                            serverName = pair.getValue();
                        }
                        if (pair.getName().equals("data_avatar_id")) {
                            serverAvtar = pair.getValue();
                        }
                    }
                }
                User sender = new User();
                sender.username = serverName;
                sender.ip = serverIp;
                sender.avatar_id = serverAvtar;
                EventBus.getDefault().post(sender);
                // get my info
                String name = FileApp.getUsername();
                // The default avatar comes from the user name hash, e.g. a hash of -123 gives abs
                // 123, 123 % 50 = 23 and "avatar_23".
                String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + (Math.abs(name.hashCode()) % 50));

                String ip = Util.getIpAddress();
                // Built by concatenation, so the IP and avatar are inserted exactly as returned,
                // while the name is placed in quotes.
                String str = "{\n" +
                        "  \"data_basename\": " + "\"" + name + "\"" + ",\n" +
                        "  \"data_ip\": " + ip + ",\n" +
                        "  \"data_avatar_id\": " + avatar + "\n" +
                        "}";
                response.send(str);
            }
        });

        // Receives the peer list as a JSON array string in the "data" form field and posts a User
        // with state 1 for each entry whose data_basename differs from the stored "ssid"
        // preference. A missing field or a bad entry throws, which ends the loop early, and the
        // reply is always an empty JSON object.
        server.post("/group", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String dataArray = null;
                log("getQuery " + request.getQuery());
                log("getBody " + request.getBody());
                if (request.getBody() instanceof UrlEncodedFormBody) {
                    UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
                    for (NameValuePair pair : body.get()) {
                        if (pair.getName().equals("data")) {
                            dataArray = pair.getValue();
                        }
                    }
                }
                try {
                    JSONArray jsonArray = new JSONArray(dataArray);
                    String ssid = PrefsHelper.getInstance(FileApp.getAppContext()).getStringPrefs("ssid", "");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (!ssid.equals(obj.getString("data_basename"))) {
                            User sender = new User();
                            sender.username = obj.getString("data_basename");
                            sender.ip = obj.getString("data_ip");
                            sender.avatar_id = obj.getString("data_avatar_id");
                            sender.state = 1;
                            EventBus.getDefault().post(sender);
                        }
                    }
                } catch (Exception ex) {
                    log("exception in retirving group" + ex);
                }
                String str = "{\n" +
                        "}";
                response.send(str);
            }
        });

        // Turns a peer's disconnect notice into a DISCONNECT chat item with a localised "just
        // disconnected" message. The reply carries this device's own name, IP and avatar, in the
        // same format as /connect.
        server.post("/disconnect", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                log("disconnect called ");
                String serverIp = null;
                String serverName = null;
                String serverAvtar = null;
                log("getQuery " + request.getQuery());
                log("getBody " + request.getBody());
                if (request.getBody() instanceof UrlEncodedFormBody) {
                    UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
                    for (NameValuePair pair : body.get()) {
                        if (pair.getName().equals("data_ip")) {
                            serverIp = pair.getValue();
                        }
                        if (pair.getName().equals("data_basename")) {
                            serverName = pair.getValue();
                        }
                        if (pair.getName().equals("data_avatar_id")) {
                            serverAvtar = pair.getValue();
                        }
                    }
                }
                ShareChatItem chatItem = new ShareChatItem();
                chatItem.type = AppConfig.ShareChatItemType.DISCONNECT;
                chatItem.username = serverName;
                chatItem.is_other = true;
                chatItem.msg = serverName + " " + FileApp.ctx.getResources().getString(R.string.just_disconnnected);
                chatItem.timestamp = System.currentTimeMillis();
                chatItem.avatar_id = serverAvtar;
                EventBus.getDefault().post(chatItem);
                // get my info
                String name = FileApp.getUsername();
                String avatar = PrefsHelper.getInstance(FileApp.ctx).getStringPrefs("data_avatar_id", "avatar_" + (Math.abs(name.hashCode()) % 50));

                String ip = Util.getIpAddress();
                String str = "{\n" +
                        "  \"data_basename\": " + "\"" + name + "\"" + ",\n" +
                        "  \"data_ip\": " + ip + ",\n" +
                        "  \"data_avatar_id\": " + avatar + "\n" +
                        "}";
                response.send(str);
            }
        });


        // Chat message in form fields: send_name carries the text and send_id a numeric timestamp.
        // An empty text posts nothing, and a non-numeric send_id throws before the post, so the
        // item is dropped. The reply is always {"result":"Cool"}.
        server.post("/message", new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                log("req received for message");
                final ShareChatItem sender = new ShareChatItem();
                try {
                    String msg = "";
                    String timestamp = "";
                    String detail = "";
                    String username = "";
                    String avatar_id = "";
                    if (request.getBody() instanceof UrlEncodedFormBody) {
                        UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
                        for (NameValuePair pair : body.get()) {
                            if (pair.getName().equals("send_name")) {
                                msg = pair.getValue();
                            }
                            if (pair.getName().equals("send_id")) {
                                timestamp = pair.getValue();
                            }
                            if (pair.getName().equals("send_detail")) {
                                detail = pair.getValue();
                            }
                            if (pair.getName().equals("send_username")) {
                                username = pair.getValue();
                            }
                            if (pair.getName().equals("data_avatar_id")) {
                                avatar_id = pair.getValue();
                            }
                        }
                    }
                    if (!msg.equals("")) {
                        sender.msg = msg;
                        sender.is_other = true;
                        sender.type = AppConfig.ShareChatItemType.MESSAGE;
                        sender.fileType = AppConfig.FileType.NONE;
                        sender.timestamp = Long.parseLong(timestamp);
                        sender.detail = detail;
                        sender.username = username;
                        sender.avatar_id = avatar_id;
                        EventBus.getDefault().post(sender);
                    }
                } catch (Exception e) {

                }
                try {
                    JSONObject js = new JSONObject();
                    js.put("result", "Cool");
                    response.send(js);

                } catch (Exception e1) {

                }
            }
        });

        // A sender reports a finished transfer in headers; a FILE item with progress 100 and the
        // given duration is posted only when send_name is present. A missing or non-numeric
        // send_size, send_id, send_file_type or send_duration throws before the post, so nothing
        // is posted.
        server.get("/duration", new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                log("request was for duration " + request.getHeaders().get("send_duration"));
                final ShareChatItem sender = new ShareChatItem();
                try {
                    if (request.getHeaders().get("send_name") != null) {
                        sender.msg = request.getHeaders().get("send_name");
                        sender.is_other = true;
                        sender.type = AppConfig.ShareChatItemType.FILE;
                        sender.size = Long.parseLong(request.getHeaders().get("send_size"));
                        sender.timestamp = Long.parseLong(request.getHeaders().get("send_id"));
                        if (request.getHeaders().get("send_detail") != null)
                            sender.detail = request.getHeaders().get("send_detail");

                        // When the numeric type has no enum value, the type is guessed below from
                        // the extension of send_name.
                        sender.fileType = AppConfig.FileType.fromInt(Integer.parseInt(request.getHeaders().get("send_file_type")));
                        if (request.getHeaders().get("send_username") != null)
                            sender.username = request.getHeaders().get("send_username");
                        if (request.getHeaders().get("data_avatar_id") != null)
                            sender.avatar_id = request.getHeaders().get("data_avatar_id");

                        if (request.getHeaders().get("send_path") != null)
                            sender.path = request.getHeaders().get("send_path");

                        sender.progress = 100;
                        sender.duration = Long.parseLong(request.getHeaders().get("send_duration"));
                        if (sender.fileType == null) {
                            sender.fileType = Util.getFileType(Util.getExtFromFileName(request.getHeaders().get("send_name")));
                        }
                        EventBus.getDefault().post(sender);
                    }
                } catch (Exception e) {

                }
                // The reply waits for the request to end and includes the completion exception as
                // text, so a clean end sends "Coolnull".
                request.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        try {
                            JSONObject js = new JSONObject();
                            js.put("result", "Cool" + ex);
                            response.send(js);

                        } catch (Exception e1) {

                        }
                    }
                });
            }
        });


        // Receives a file as multipart data described by send_* headers. A FILE item is posted at
        // once without a set progress, the file part is streamed to disk, and when the request
        // ends the same item object is posted again with progress 100, its duration and its saved
        // path.
        server.post("/upload", new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                final long start = System.currentTimeMillis();
                final ShareChatItem sender = new ShareChatItem();
                // A one-element array lets the part callback store the output stream that the end
                // callback later closes.
                final OutputStreamDataCallback[] written = new OutputStreamDataCallback[1];
                try {
                    if (request.getHeaders().get("send_name") != null) {
                        sender.msg = request.getHeaders().get("send_name");
                        sender.is_other = true;
                        sender.type = AppConfig.ShareChatItemType.FILE;
                        sender.size = Long.parseLong(request.getHeaders().get("send_size"));
                        sender.timestamp = Long.parseLong(request.getHeaders().get("send_id"));
                        if (request.getHeaders().get("send_detail") != null)
                            sender.detail = request.getHeaders().get("send_detail");

                        sender.fileType = AppConfig.FileType.fromInt(Integer.parseInt(request.getHeaders().get("send_file_type")));

                        if (request.getHeaders().get("send_username") != null)
                            sender.username = request.getHeaders().get("send_username");
                        if (request.getHeaders().get("data_avatar_id") != null)
                            sender.avatar_id = request.getHeaders().get("data_avatar_id");
                        if (sender.fileType == null) {
                            sender.fileType = Util.getFileType(Util.getExtFromFileName(request.getHeaders().get("send_name")));
                        }
                        log("upload received filetype" + sender.fileType);
                        EventBus.getDefault().post(sender);
                    }

                    // A body that is not multipart makes this cast throw, and the request is
                    // answered with 500.
                    final MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
                    body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
                        @Override
                        public void onPart(Part part) {
                            if (part.isFile()) {
                                log("part was file " + part.getName());
                                FileOutputStream last = null;
                                try {
                                    if (last != null) {
                                        last.close();
                                        last.flush();
                                    }
                                    // The stored name keeps the sender's base name but takes the
                                    // extension of the uploaded part, e.g. send_name "photo.jpeg"
                                    // with part "IMG.jpg" gives "photo.jpg".
                                    String name = FilenameUtils.getBaseName(request.getHeaders().get("send_name")) + "." + Util.getExtFromFileName(part.getFilename());
                                    File file = new File(FileApp.getCurrentDirectory(FileApp.ctx) + sender.fileType + File.separator, name);
                                    // On a name clash a random three-character suffix is added
                                    // once, e.g. "photo.jpg" becomes "photo_<suffix>.jpg" in the
                                    // same type folder.
                                    if (file.exists()) {
                                        if (name.contains(".")) {
                                            name = FilenameUtils.getBaseName(name) + "_" + FileApp.randomString(3) + "." + Util.getExtFromFileName(name);
                                        }
                                        file = new File(FileApp.getCurrentDirectory(FileApp.ctx) + sender.fileType + File.separator, name);
                                    }
                                    if (!file.getParentFile().exists())
                                        file.getParentFile().mkdirs();
                                    written[0] = new OutputStreamDataCallback(new FileOutputStream(file));
                                    // From here on the part's bytes are written straight into the
                                    // file through this callback.
                                    body.setDataCallback(written[0]);
                                    // Saved on the shared item so the end callback can report and
                                    // scan the file.
                                    sender.path = file.getAbsolutePath();
                                    log("path set to " + file.getAbsolutePath());

                                } catch (Exception e1) {

                                }

                            } else {
                                log("name " + part.toString());
                                if (part.getName().equals("send_name")) {
                                    log("name " + part.toString());
                                }
                            }
                        }
                    });
                    request.setEndCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            // Closing first flushes the file before it is reported or scanned.
                            if (written[0] != null) {
                                written[0].close();
                            }
                            if (ex != null) {
                                try {
                                    JSONObject js = new JSONObject();
                                    // A failed transfer answers with the exception under "error"
                                    // and does not post the item again.
                                    js.put("error", ex);
                                    response.send(js);

                                } catch (Exception ex1) {

                                }
                            } else {


                                try {
                                    // the file is complete only now that the request has ended
                                    sender.progress = 100;
                                    // Time in milliseconds from the start of the request, e.g. a
                                    // start of 1000 and an end of 4500 give 3500.
                                    sender.duration = System.currentTimeMillis() - start;
                                    EventBus.getDefault().post(sender);
                                    // Asks the media scanner to index the new file so gallery and
                                    // music apps can find it.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(new File(sender.path)));
                                    FileApp.ctx.sendBroadcast(intent);
                                    JSONObject json = new JSONObject();
                                    // The reply echoes the sender's name and type headers together
                                    // with the path the file was saved under.
                                    json.put("send_name", request.getHeaders().get("send_name"));
                                    json.put("send_file_type", request.getHeaders().get("send_file_type"));
                                    json.put("send_path", sender.path);
                                    response.send(json);
                                    log("download completed ");

                                } catch (JSONException e) {

                                }
                            }

                        }
                    });
                } catch (Exception e) {
                    Log.e("MainActivity", e.getMessage(), e);
                    response.code(500).end();
                }
            }
        });


        // Starts accepting connections on port 8888; routes added later by processSendItems or
        // prepareHome apply to requests that arrive after they are added.
        server.listen(mAsyncServer, 8888);

    }
}
