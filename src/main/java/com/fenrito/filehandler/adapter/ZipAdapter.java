/*
 * Shows the entries of an open ZipFile as list rows with an icon, the entry name and a readable
 * size. Tapping a row extracts that entry into the app's cache directory, refusing names that
 * resolve outside it. The extracted file is played with a MediaPlayer when its name has an audio
 * extension; other types are only written out. The ZipFile is read on every tap, so it has to stay
 * open as long as the adapter is in use.
 */
package com.fenrito.filehandler.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;
import com.fenrito.filehandler.activities.BaseActivity;
import com.fenrito.filehandler.logging.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<ZipEntry> entries;
    private ZipFile zipFile;

    public ZipAdapter(Context context, ZipFile zipFile, List<ZipEntry> entries) {
        this.context = context;
        this.zipFile = zipFile;
        this.entries = entries;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZipViewHolder zipViewHolder = null;

        // a new row view is inflated every time
        View v = null;
        if (v == null) {
            v = inflater.inflate(R.layout.zip_view_item, parent, false);
            zipViewHolder = new ZipViewHolder(v);
            v.setTag(zipViewHolder);
        } else
            zipViewHolder = (ZipViewHolder) v.getTag();

        final ZipEntry zipEntry = (ZipEntry) getItem(position);
        String fileName = zipEntry.getName();

        // Only audio names get a distinct icon; doc, spreadsheet, web and all other names get the
        // same document icon. Matching uses endsWith, so it is case-sensitive: track.MP3 does not
        // count as audio.
        if (isAudioFile(fileName))
            zipViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_audio));
        else if (isDocFile(fileName))
            zipViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
        else if (isSpreadsheetFile(fileName))
            zipViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
        else if (isWebFile(fileName))
            zipViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));
        else
            zipViewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_doc));

        zipViewHolder.name.setText(zipEntry.getName());
        // getSize returns -1 when the archive records no size, and that value is passed on
        // unchanged; the int cast wraps sizes above Integer.MAX_VALUE.
        zipViewHolder.size.setText(FileUtil.getReadableFileSize((int) zipEntry.getSize()));

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File cacheDir = context.getCacheDir();
                    // An entry name can contain folders or ../ segments, so the target path is
                    // built first and checked by its canonical form before anything is written.
                    File file = new File(cacheDir + File.separator + zipEntry.getName());
                    String cachePath = cacheDir.getCanonicalPath() + File.separator;
                    // Example: with the cache at /data/x/cache, an entry named ../a.mp3
                    // canonicalizes to /data/x/a.mp3, which lacks the /data/x/cache/ prefix and is
                    // rejected. The trailing separator also keeps a sibling folder such as cache2
                    // from passing.
                    if (!file.getCanonicalPath().startsWith(cachePath))
                        throw new IOException("Zip entry is outside of the cache directory: " + zipEntry.getName());
                    // No parent folders are created. An entry such as dir/a.mp3 makes
                    // createNewFile throw unless dir already exists in the cache, and the
                    // IOException is caught below.
                    if (!file.exists())
                        file.createNewFile();
                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    // The copy overwrites any earlier extraction, so tapping the same row again
                    // rewrites the cached file.
                    File savedFile = saveStream(inputStream, file.getAbsolutePath());
                    inputStream.close();
                    if (savedFile.exists()) {
                        String name = savedFile.getName();
                        if (isAudioFile(name)) {
                            AppLog.log(BaseActivity.TAG, "File name: " + savedFile.getAbsolutePath() + ", file size: " + savedFile.length());
                            playAudio(savedFile.getAbsolutePath());
                        } else if (isWebFile(name)) {
                            // web files are not opened here
                        }
                    }
                } catch (IOException e) {
                    // Every failure here, the path check included, is only printed, and the tap
                    // has no visible effect.
                    e.printStackTrace();
                }
            }
        });
        return v;
    }

    /**
     * Prepares and starts playback synchronously on the calling thread. A background thread then
     * polls isPlaying in a loop and releases the player once playback ends. Each call makes its
     * own player, independent of any earlier one.
     */
    private void playAudio(String audioUrl) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.prepare();
            mediaPlayer.start();
            Thread playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean done = false;
                    while (!done) {
                        if (!mediaPlayer.isPlaying()) {
                            done = true;
                            mediaPlayer.release();
                            AppLog.log("media player released");
                        }
                    }
                }
            });
            playThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    /**
     * Copies the stream to pathName in 4096-byte chunks and returns a File for that path.
     * FileOutputStream truncates any existing content, and the finally block closes the output
     * even when a read fails. The input stream is left open; the click handler closes it after the
     * call.
     */
    public File saveStream(InputStream inputStream, String pathName) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pathName));
        byte[] buf = new byte[4096];
        int c;
        try {
            while ((c = inputStream.read(buf)) != -1)
                bos.write(buf, 0, c);
        } finally {
            bos.close();
        }
        return new File(pathName);
    }

    private boolean isAudioFile(String fileName) {
        return (fileName.endsWith(".ogg") || fileName.endsWith(".mp3") || fileName.endsWith(".cda") || fileName.endsWith(".avr") || fileName.endsWith(".m4a") || fileName.endsWith(".aac"));
    }

    private boolean isDocFile(String fileName) {
        return fileName.endsWith(".doc");
    }

    private boolean isSpreadsheetFile(String fileName) {
        return (fileName.endsWith(".xls") || fileName.endsWith(".xlsx"));
    }

    private boolean isWebFile(String fileName) {
        return (fileName.endsWith(".xml") || fileName.endsWith(".html"));
    }

    class ZipViewHolder {

        @BindView(R.id.icon)
        ImageView icon;
        @BindView(R.id.name)
        TextView name;
        @BindView(R.id.size)
        TextView size;

        ZipViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }
}
