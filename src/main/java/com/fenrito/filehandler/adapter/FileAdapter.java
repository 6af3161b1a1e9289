/*
 * Backs a list view of files and folders, giving each row an icon chosen from the item's type and
 * extension, plus the file name. Each row gets its own click listener whose action depends on the
 * host. Inside FileChooser2Activity, a folder is opened through listDirectory and a file is
 * returned as a file Uri result. In any other BaseActivity, the file is either passed to
 * importFile or returned as an extra, depending on the mode given at construction. The list is
 * kept by reference, not copied.
 */
package com.fenrito.filehandler.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;
import com.fenrito.filehandler.activities.BaseActivity;
import com.fenrito.filehandler.activities.FileChooser2Activity;

import java.io.File;
import java.util.List;

public class FileAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<File> files;
    /**
     * Sets the click action outside FileChooser2Activity: 105 sends the file to importFile, and
     * any other value returns it as the activity result.
     */
    private int mode;

    public FileAdapter(Context context, List<File> files, int mode) {
        this.context = context;
        this.files = files;
        this.mode = mode;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileViewHolder fileViewHolder = null;

        // a new row view is inflated every time
        View v = null;
        if (v == null) {
            v = inflater.inflate(R.layout.file_item_view, parent, false);
            fileViewHolder = new FileViewHolder(v);
            v.setTag(fileViewHolder);
        } else
            fileViewHolder = (FileViewHolder) v.getTag();

        final File file = (File) getItem(position);

        // A null entry leaves the inflated row with the layout's defaults, but the click listener
        // below is still attached.
        if (file != null) {
            if (file.isDirectory()) {
                fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_folder));
                fileViewHolder.name.setText(file.getName());
            } else {
                // Only .apk, .zip and the four media extensions get their own icon; .doc, .xls,
                // .pdf and every other extension end with the same document icon. The video types
                // .mp4 and .3gp share the audio icon.
                if (FileUtil.getExtension(file.getName()).equals(".apk"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_apk));
                else if (FileUtil.getExtension(file.getName()).equals(".zip"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_archive));
                else if (FileUtil.getExtension(file.getName()).equals(".doc"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
                else if (FileUtil.getExtension(file.getName()).equals(".xls"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
                else if (FileUtil.getExtension(file.getName()).equals(".pdf"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
                else if (FileUtil.getExtension(file.getName()).equals(".mp3") || FileUtil.getExtension(file.getName()).equals(".ogg") || FileUtil.getExtension(file.getName()).equals(".mp4") || FileUtil.getExtension(file.getName()).equals(".3gp"))
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_audio));
                else
                    fileViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
                fileViewHolder.name.setText(file.getName());
            }
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is not a FileChooser2Activity it is cast to BaseActivity, so
                // any other kind of context makes the cast throw ClassCastException on click.
                if (context instanceof FileChooser2Activity) {
                    // A path that is neither a directory nor a regular file, such as one deleted
                    // since the list was built, does nothing on click.
                    if (file.isDirectory())
                        ((FileChooser2Activity) context).listDirectory(file);
                    else if (file.isFile()) {
                        ((FileChooser2Activity) context).setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                        ((FileChooser2Activity) context).finish();
                    }
                } else {

                    if (mode == 105)
                        ((BaseActivity) context).importFile(file);
                    else {
                        Intent result = new Intent();
                        // The File travels as a Serializable extra under the key select_file, so a
                        // receiver must read it back with that same key.
                        result.putExtra("select_file", file);
                        ((BaseActivity) context).setResult(Activity.RESULT_OK, result);
                        ((BaseActivity) context).finish();
                    }
                }
            }
        });
        return v;
    }

    /**
     * Holds the row's icon and name views and is stored as the row's tag, so a reused row could
     * hand it back without new lookups.
     */
    class FileViewHolder {

        ImageView icon;
        TextView name;

        FileViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
        }
    }
}
