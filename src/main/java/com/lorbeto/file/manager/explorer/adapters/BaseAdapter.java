/*
 * Base for RecyclerView adapters that show files. It gives them helpers to pick a MIME type, build
 * an album art uri, draw a selection check mark and set a thumbnail or icon for each file. setIcon
 * gets the extension from the CoreFileManager created in the constructor and lets Util.getFileType
 * classify it. It then sets a fixed icon, starts a Glide load, decodes embedded audio artwork or
 * loads an app icon. Audio artwork and app icons are skipped while FileApp.is_scrolling is set.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.App;
import com.lorbeto.file.manager.explorer.helper.AppIconLoader;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;

import java.io.File;
import java.util.Locale;

public abstract class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    Context context;
    CoreFileManager fileManager;
    public BaseAdapter(Context context) {
        super();
        this.context = context;
        fileManager = new CoreFileManager();
    }

    /**
     * Get the MIME data type of an information
     *
     * @param url URL of the resource that's to be checked
     * @return MIME type if determined, else empty String
     */
    public String getFileType(String url) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // For "Photo.JPG" the last dot is at index 5, giving "jpg" and then image/jpeg. With no
        // dot lastIndexOf is -1, so the whole lowercased url is looked up as if it were an
        // extension.
        int dotPos = url.toLowerCase(Locale.ENGLISH).lastIndexOf(".");
        String extension = url.toLowerCase(Locale.ENGLISH).substring(dotPos + 1);
        String type = mime.getMimeTypeFromExtension(extension);
        return type == null ? "" : type;
    }

    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

    public static Uri getAlbumArtUri(long albumId) {
        // Appends albumId as the last path segment, so id 42 gives the album art uri ending in
        // /42.
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * Shows a cell's check mark as selected or not.
     */
    public static void showChecked(ImageView check, boolean selected) {
        check.setBackgroundResource(selected ? R.drawable.green_selected : R.color.transparent);
        check.setImageResource(selected ? R.drawable.ic_check : R.drawable.gray_stroke);
    }

    /**
     * To set the icon of the file type
     */
    public void setIcon(File from, ImageView image) {
        // Folders get a fixed icon and never reach the type lookup.
        if (from.isDirectory()) {
            image.setImageResource(R.drawable.circle_folder);
        } else {

        // Any exception from the lookup or a load is swallowed at the end, leaving the image as it
        // was.
        try {
            String extension = fileManager.getExtension(from.getAbsolutePath());
            AppConfig.FileType type = Util.getFileType(extension);
            AppConfig.log("setIcon baseAdapter type was "+type);
            switch (type) {
                case IMAGE:
                    Glide.with(context).load(from).fitCenter().centerCrop().crossFade().placeholder(R.drawable.ic_launcher).into(image);
                    break;
                case VIDEO:
                    Glide.with(context).load(Uri.fromFile(from)).fitCenter().centerCrop().crossFade().placeholder(R.drawable.ic_launcher).into(image);
                    break;
                case AUDIO:
                    // Reading embedded artwork runs synchronously on the calling thread, so it is
                    // skipped while scrolling; the image then keeps whatever it showed before.
                    if (!FileApp.is_scrolling) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            Uri uri = Uri.fromFile(from);
                            mmr.setDataSource(context, uri);
                            byte[] artwork = mmr.getEmbeddedPicture();
                            if (artwork != null) {
                                Bitmap bMap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                                image.setImageBitmap(bMap);
                                // Clears padding so the artwork fills the view.
                                image.setPadding(0,0,0,0);
                            } else {
                                image.setImageResource(R.drawable.circle_audio);
                            }
                        } catch (Exception e) {
                            AppConfig.log("exception in aloading artwork");
                        } finally {
                            // Runs on success and failure alike, so the retriever is released
                            // either way.
                            mmr.release();
                        }
                    }
                    break;
                case APK:
                    if (!FileApp.is_scrolling) {
                        try {
                            App app = new App();
                            // getPackageArchiveInfo gives null for a file it cannot parse; the
                            // resulting exception is caught below and only logged.
                            app.packgeName = FileApp.ctx.getPackageManager().getPackageArchiveInfo(from.getAbsolutePath(), 0).packageName;
                            app.path = from.getAbsolutePath();
                            AppIconLoader.display(image, app);

                        } catch (Exception e) {
                            AppConfig.log("exception in aloading apk icon");
                        }
                    }
                    break;
                case DOC:
                    image.setImageResource(R.drawable.circle_doc);
                    break;
                case ZIP:
                    image.setImageResource(R.drawable.circle_zip);
                    break;
                case OTHER:
                    image.setImageResource(R.drawable.circle_file);
                    break;
                // Types without a case of their own get the generic file icon.
                default:
                    image.setImageResource(R.drawable.circle_file);
            }
        }
        catch (Exception e){}
        }
      }
}
