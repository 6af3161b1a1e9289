/*
 * Base for list adapters built on android.widget.BaseAdapter that show files. It offers the same
 * MIME type, album art uri and icon helpers as the RecyclerView BaseAdapter. setIcon classifies a
 * file by the extension from its CoreFileManager, then sets a drawable, starts a Glide load or
 * decodes embedded audio artwork. Unlike that class it has no APK case and uses a different set of
 * drawables, so a file classed as APK falls through to the generic file icon.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply getCount, getItem, getItemId and getView; this class only adds the shared
 * helpers.
 */
public abstract class ChildBaseAdapter extends android.widget.BaseAdapter{


    public ArrayList<File> filesAndFoldersList;
    Context context;
    CoreFileManager fileManager;
    public ChildBaseAdapter(Context context){
        super();
        this.context=context;
        fileManager = new CoreFileManager();
    }

    /**
     * Get the MIME data type of an information
     * @param url URL of the resource that's to be checked
     * @return MIME type if determined, else empty String
     */
    public String getFileType(String url) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Takes the text after the last dot, lowercased, so "clip.Mp4" gives "mp4"; an unknown
        // extension gives the empty string instead of null.
        int dotPos = url.toLowerCase(Locale.ENGLISH).lastIndexOf(".");
        String extension =  url.toLowerCase(Locale.ENGLISH).substring(dotPos + 1);
        String type = mime.getMimeTypeFromExtension(extension);
        return type==null?"":type;
    }
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    public static Uri getAlbumArtUri(long albumId) {
        // Appends albumId as the last path segment of sArtworkUri.
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * To set the icon of the file type
     */
    public void setIcon(File from , ImageView image){
        // Directories are decided by isDirectory alone, before any extension lookup.
        if(from.isDirectory()){
            image.setImageResource(R.drawable.circle_folder);
        }else {
            // Exceptions from the lookup or any load are swallowed at the end, leaving the view
            // unchanged.
            try {
                String extension = fileManager.getExtension(from.getAbsolutePath());
                AppConfig.FileType type=Util.getFileType(extension);
                switch (type) {
                    case IMAGE:
                        Glide.with(context).load(from).fitCenter().centerCrop().crossFade().placeholder(R.drawable.ic_launcher).into(image);
                        break;
                    case VIDEO:
                        Glide.with(context).load(Uri.fromFile(from)).fitCenter().centerCrop().crossFade().placeholder(R.drawable.ic_launcher).into(image);
                        break;
                    case AUDIO:
                        // Skipped while FileApp.is_scrolling is set, since setDataSource and
                        // getEmbeddedPicture run synchronously on this thread.
                        if (!FileApp.is_scrolling) {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                Uri uri = Uri.fromFile(from);
                                mmr.setDataSource(context, uri);
                                byte[] artwork = mmr.getEmbeddedPicture();
                                if (artwork != null) {
                                    Bitmap bMap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
                                    image.setImageBitmap(bMap);
                                    image.setPadding(0, 0, 0, 0);
                                } else {
                                    // Files without embedded art fall back to the audio drawable.
                                    image.setImageResource(R.drawable.ic_audio);
                                }
                            } catch (Exception e) {
                                AppConfig.log("exception in aloading artwork");
                            } finally {
                                // Released in finally so a failed read still frees the retriever.
                                mmr.release();
                            }
                        }
                        break;
                    case DOC:
                        image.setImageResource(R.drawable.ic_image);
                        break;
                    case ZIP:image.setImageResource(R.drawable.ic_archive);
                            break;
                    case OTHER:image.setImageResource(R.drawable.ic_file);
                            break;
                    // Covers every type with no case above, including APK.
                    default:image.setImageResource(R.drawable.ic_file);
                        break;
                }
            } catch (Exception e){}
        }
    }
}
