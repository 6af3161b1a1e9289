/*
 * Base for expandable list adapters that show files and folders. It exposes a public file list,
 * which is left unset here, maps a path's extension to a MIME type and builds album-art content
 * URIs. It also fills an ImageView with an icon chosen by file category. setIcon uses the
 * CoreFileManager created in the constructor to read the extension and Util to classify it. Images
 * and videos are loaded by Glide, and other categories get fixed drawables.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ExpandableBaseAdapter extends BaseExpandableListAdapter {
    CoreFileManager fileManager;
    Context context;

    public ArrayList<File> filesAndFoldersList;

    public ExpandableBaseAdapter(Context context) {
        super();
        this.context = context;
        fileManager = new CoreFileManager();
    }

    public String getFileType(String filePath) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = filePath.toLowerCase(Locale.ENGLISH);
        // When there is no dot, lastIndexOf gives -1, so the whole lowercased path becomes the
        // extension; "A/Song.MP3" gives "mp3".
        ext = ext.substring(ext.lastIndexOf(".") + 1);
        String type = mime.getMimeTypeFromExtension(ext);
        // An unknown extension returns an empty string instead of null.
        type = (type != null) ? type : "";
        return type;
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris
            .withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public void setIcon(File file, ImageView iconView) {
        if (file.isDirectory()) {
            iconView.setImageResource(R.drawable.circle_folder);
        } else {
            // Any exception from the extension lookup, classification or Glide call is caught
            // below, and the view keeps its current image.
            try {
                String ext = fileManager.getExtension(file.getAbsolutePath());
                AppConfig.FileType fileType = Util.getFileType(ext);
                switch (fileType) {
                    case IMAGE:
                        // The launcher icon shows as a placeholder until Glide finishes loading
                        // the image.
                        Glide.with(context).load(file).fitCenter().centerCrop()
                            .placeholder(R.drawable.ic_launcher).crossFade().into(iconView);
                        break;
                    case VIDEO:
                        Glide.with(context).load(Uri.fromFile(file)).fitCenter().centerCrop()
                            .placeholder(R.drawable.ic_launcher).crossFade().into(iconView);
                        break;
                    case ZIP:
                        iconView.setImageResource(R.drawable.circle_zip);
                        break;
                    case AUDIO:
                        // Audio files keep the view's current image
                        break;
                    case DOC:
                        iconView.setImageResource(R.drawable.circle_doc);
                        break;
                    case OTHER:
                        iconView.setImageResource(R.drawable.ic_file);
                        break;
                    default:
                        iconView.setImageResource(R.drawable.circle_file);
                        break;
                }
            } catch (Exception e) {

            }
        }
    }
}
