/*
 * Searches the device's storage roots for files and folders whose names contain a query, lists the
 * matches, and opens the one tapped. onCreate sets up the toolbar, the ad area and the list, then
 * starts GetFilesTask. That task gathers storage roots from StorageUtils and walks each one
 * recursively through getListFiles on a background thread. Its onPostExecute either builds a new
 * adapter over the results or shows the empty view. Taps reach open through
 * onItemClickListenerCallback, which indexes the shared filesAndFolders list. The ad area is
 * filled by a native ads manager, and onAdError swaps in a single fallback native ad in the same
 * container.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.SearchListAdapter;
import com.lorbeto.file.manager.explorer.helper.StorageUtils;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.lorbeto.file.manager.explorer.view.SpacesItemDecoration;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileSearchActivity extends AppCompatActivity implements NativeAdsManager.Listener {

    RecyclerView recyclerView;
    SearchListAdapter adapter;
    ProgressBar progressBar;
    /**
     * Holds the rows the attached adapter shows. It is replaced by the task's result, and item
     * clicks read it by position, so it must stay the same list the current adapter was built
     * over.
     */
    private ArrayList<File> filesAndFolders;
    TextView empty;
    String temp;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation starts the main file manager screen and finishes this one. The call still
        // falls through to super.
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(this, StartFileManagerActivity.class);
            startActivity(i);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, "STARTAPP_DEVELOPER_ID", "STARTAPP_APP_ID", false);
        StartAppSDK.enableReturnAds(false);
        setContentView(R.layout.drawer_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        temp = "/";
        // Asks for up to 4 native ads. The result comes back to this activity through onAdsLoaded
        // or onAdError.
        manager = new NativeAdsManager(this, "FB_PLACEMENT_ID", 4);
        manager.setListener(this);
        manager.loadAds(NativeAd.MediaCacheFlag.ALL);

        // The search query; it is also shown as the toolbar title.
        String query = "";
        // Without the extra the query stays empty. Every name contains the empty string, so the
        // search then returns every non-hidden entry under the roots.
        if (getIntent().hasExtra("search")) {
            query = getIntent().getStringExtra("search");
            getSupportActionBar().setTitle(query);
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_recycler);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        // A grid with a span of 1 lays the results out as a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.spacing);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new GlideRecyclerScrollListener(getApplicationContext(), FileSearchActivity.class.getSimpleName()));
        filesAndFolders = new ArrayList<>();
        // The RecyclerView is given an adapter only in onPostExecute, which builds its own over
        // the search results.
        adapter = new SearchListAdapter(filesAndFolders, onItemClickListenerCallback, FileSearchActivity.this);
        empty = (TextView) findViewById(R.id.empty);
        // From Honeycomb on, plain execute runs AsyncTasks one at a time. Using the thread pool
        // executor lets the scan run alongside other tasks, while older releases use execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        } else {
            new GetFilesTask().execute(query);
        }

        // Merges the storage roots the same way doInBackground does: SD card paths first, then
        // storage list entries not yet present. Here the merged list is only written to the log.
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> sds = StorageUtils.getSdCardPath(getApplicationContext());
        if (sds != null) {
            paths.addAll(sds);
        }
        List<StorageUtils.StorageInfo> infos = StorageUtils.getStorageList();
        if (infos != null) {
            for (StorageUtils.StorageInfo storageInfo : infos) {
                if (!paths.contains(storageInfo.path)) {
                    paths.add(storageInfo.path);
                }
            }
        }
        AppConfig.log("storage paths " + paths);
    }

    NativeAdsManager manager;
    NativeAdScrollView scrollView;

    @Override
    public void onAdError(AdError adError) {
        if (adError != null && adError.getErrorMessage() != null)
            AppConfig.log("error inloadign fb native " + adError.getErrorMessage());
        startAppNativeAd = new StartAppNativeAd(this);
        NativeAdPreferences nativePrefs = new NativeAdPreferences()
                .setAdsNumber(1)                // Load only one ad
                .setAutoBitmapDownload(false)    // Do not download the Bitmap
                .setPrimaryImageSize(1);
        startAppNativeAd.loadAd(nativePrefs, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad arg0) {
                final ArrayList<NativeAdDetails> ads = startAppNativeAd.getNativeAds();
                for (NativeAdDetails details : ads) {
                    AppConfig.log("loaded startapp native ads ", details.toString());
                }
                if (ads.size() > 0) {
                    // The ad can arrive after the activity has begun finishing. In that case
                    // nothing is inflated or attached.
                    if (!isFinishing()) {
                        final RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(FileSearchActivity.this).inflate(R.layout.startapp_native, null);
                        ImageView icon = (ImageView) relativeLayout.findViewById(R.id.image);
                        TextView title = (TextView) relativeLayout.findViewById(R.id.title);
                        TextView desc = (TextView) relativeLayout.findViewById(R.id.desc);
                        TextView ratingBar = (TextView) relativeLayout.findViewById(R.id.ratingBar);
                        // Only the first ad is bound. Its impression is reported once it is filled
                        // in, and a tap on the whole layout reports the click.
                        Glide.with(FileSearchActivity.this).load(ads.get(0).getImageUrl()).into(icon);
                        title.setText(ads.get(0).getTitle());
                        desc.setText(ads.get(0).getDescription());
                        // A TextView with marquee ellipsizing scrolls only while selected, so both
                        // fields are selected and given focus.
                        desc.setSelected(true);
                        title.setSelected(true);
                        desc.requestFocus();
                        title.requestFocus();
                        ratingBar.setText("" + ads.get(0).getRating());
                        ads.get(0).sendImpression(FileSearchActivity.this);
                        relativeLayout.setClickable(true);
                        relativeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ads.get(0).sendClick(FileSearchActivity.this);
                            }
                        });
                        final LinearLayout ad = (LinearLayout) findViewById(R.id.ad);
                        // Clears the container so the fallback replaces anything already shown
                        // there.
                        ad.removeAllViews();
                        ad.addView(relativeLayout);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(Ad arg0) {
                AppConfig.log("FileApp", "Error while loading Ad");
            }

        });
    }

    private StartAppNativeAd startAppNativeAd;

    @Override
    public void onAdsLoaded() {
        if (scrollView != null) {
            final LinearLayout ad = (LinearLayout) findViewById(R.id.ad);
            ad.removeAllViews();
        }
        scrollView = new NativeAdScrollView(this, manager, NativeAdView.Type.HEIGHT_100);
        LinearLayout ad = (LinearLayout) findViewById(R.id.ad);
        ad.addView(scrollView);
    }

    /**
     * Takes the query as its single parameter and returns every match found under all storage
     * roots.
     */
    class GetFilesTask extends AsyncTask<String, Void, ArrayList<File>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<File> doInBackground(String... strings) {
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> sds = StorageUtils.getSdCardPath(getApplicationContext());
            if (sds != null) {
                paths.addAll(sds);
            }
            List<StorageUtils.StorageInfo> infos = StorageUtils.getStorageList();
            // Roots are de-duplicated by exact string equality. The same root reported under two
            // different path strings is scanned twice.
            for (StorageUtils.StorageInfo storageInfo : infos) {
                if (!paths.contains(storageInfo.path)) {
                    paths.add(storageInfo.path);
                }
            }
            AppConfig.log("storage paths " + paths);

            ArrayList<File> inFiles = new ArrayList<>();
            for (String searchPath : paths) {
                File dir = new File(searchPath);
                // The query is lowercased once here, and getListFiles lowercases each name.
                // Matching is therefore case-insensitive: "Doc" matches "MyDocs.txt".
                inFiles.addAll(getListFiles(dir, strings[0].toLowerCase()));
            }
            return inFiles;
        }

        @Override
        protected void onPostExecute(ArrayList<File> files) {
            super.onPostExecute(files);
            progressBar.setVisibility(View.GONE);
            // With no matches, the adapter and list are left as they were and only the empty view
            // is shown.
            if (files.size() > 0) {
                // The field is assigned before the adapter is built, so click lookups index the
                // same list the adapter displays.
                filesAndFolders = files;
                adapter = new SearchListAdapter(filesAndFolders, onItemClickListenerCallback, FileSearchActivity.this);
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                empty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Recursive depth-first search that skips hidden entries and never descends into hidden
     * folders. A matching folder is added before its contents: query "pic" over Pictures/pic1.jpg
     * yields Pictures, then pic1.jpg. If listFiles returns null, as for an unreadable folder, the
     * result is empty.
     */
    private ArrayList<File> getListFiles(File parentDir, String query) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    if (file.getName().toLowerCase().contains(query) && !file.isHidden()) {
                        inFiles.add(file);
                    }
                    inFiles.addAll(getListFiles(file, query));
                } else {
                    if (file.getName().toLowerCase().contains(query) && !file.isHidden()) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    private SearchListAdapter.OnItemClickListener onItemClickListenerCallback = new SearchListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The position is valid here because the adapter was built over this same list.
            File singleItem = filesAndFolders.get(position);
            open(singleItem);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }

        @Override
        public void onIconClick(View view, int position) {

        }
    };

    /**
     * Unreadable entries only show a toast. Files open through a view intent typed by extension,
     * and folders are opened by the main file manager screen through its "path" extra.
     */
    private void open(File file) {
        if (!file.canRead()) {
            Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
            return;
        }
        if (file.isFile()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // For "song.mp3" the extension "mp3" maps to "audio/mpeg". An unknown extension yields
            // a null type.
            String type = mime.getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName()));
            intent.setDataAndType(Uri.fromFile(file), type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(this, StartFileManagerActivity.class);
            intent.putExtra("path", file.getAbsolutePath());
            startActivity(intent);
        }
    }
}
