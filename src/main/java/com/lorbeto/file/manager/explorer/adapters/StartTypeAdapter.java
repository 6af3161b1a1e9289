/*
 * Feeds a RecyclerView of folder groups, each row wrapping a nested RecyclerView run by a
 * FileTypeAdapter. Once ads arrive, it splices a horizontally scrolling native ad row into the
 * list. The constructor starts an ad request through a NativeAdsManager that reports back to
 * onAdsLoaded, which inserts the manager itself as a list entry at index 3 and refreshes the whole
 * list. getItemViewType maps that entry to the ad holder, and onBindViewHolder treats every other
 * entry as a FolderType whose header opens StartFileManagerActivity on the group's folder.
 * Selection lives in the public selectedItems map, and both listeners are passed into each child
 * adapter.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.fragments.FileTypeFragment;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StartTypeAdapter extends BaseAdapter implements NativeAdsManager.Listener {

    /**
     * Handed to every child FileTypeAdapter together with onItemClickListener; this class calls
     * neither itself.
     */
    SendItemSelectionListerner sendItemSelectionListerner;
    /**
     * Same object as the caller's list, so the ad row that onAdsLoaded inserts also appears there.
     */
    private ArrayList<Object> objects;
    private CoreFileManager fileManager;
    private Activity context;
    private OnItemClickListener onItemClickListener;
    public HashMap<SendItem, Boolean> selectedItems;
    private int AD_VIEW = 1;
    private int FILE_GROUP = 2;
    private int HORIZONTAL_AD_VIEW = 3;
    /**
     * Serves as the ad source and, after onAdsLoaded, also as a row entry in objects.
     */
    NativeAdsManager manager;
    /**
     * Set once the ad row is placed, so later onAdsLoaded callbacks do not insert a second one.
     */
    private boolean is_horizontal_added = false;
    int deviceWidth = 0;
    private boolean grid_spacing_set = false, list_spacing_set = false;

    public StartTypeAdapter(ArrayList<Object> files, SendItemSelectionListerner sendItemSelectionListerner, OnItemClickListener onItemClickListener, Activity context) {
        super(context);
        this.onItemClickListener = onItemClickListener;
        this.sendItemSelectionListerner = sendItemSelectionListerner;
        selectedItems = new HashMap<SendItem, Boolean>();
        this.context = context;
        fileManager = new CoreFileManager();
        objects = files;

            // Requests up to four ads. This adapter is registered as the listener, so the result
            // arrives in onAdsLoaded or onAdError.
            manager = new NativeAdsManager(context, "YOUR_PLACEMENT_ID", 4);
            manager.setListener(this);
            if (!is_horizontal_added) {
                // A load starts only when the manager has nothing loaded yet, the app reports a
                // network connection, and AppConfig.DEBUG is false. Otherwise nothing here
                // triggers onAdsLoaded.
                if (!manager.isLoaded() && Util.isConnected(FileApp.ctx) && !AppConfig.DEBUG) {
                    manager.loadAds(com.facebook.ads.NativeAd.MediaCacheFlag.ALL);
                }
            }

        WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        deviceWidth = size.x;
    }

    /**
     * Failures are ignored, so the list simply stays without an ad row.
     */
    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {
        // place the horizontal ad row at the fourth position
        if (objects.size() > 3) {
            if (!is_horizontal_added) {
                if (manager.isLoaded()) {
                    is_horizontal_added = true;

                    if (!(objects.get(3) instanceof NativeAdsManager)) {
                        objects.add(3, manager);
                    } else
                        objects.set(3, manager);
                    // A full refresh is used because, after an insert, every entry from index 3
                    // onward has moved one place down.
                    notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // NativeAd maps to AD_VIEW, NativeAdsManager to HORIZONTAL_AD_VIEW, and any other entry to
        // FILE_GROUP.
        return objects.get(position) instanceof NativeAd
                ? AD_VIEW
                : ((objects.get(position) instanceof NativeAdsManager) ? HORIZONTAL_AD_VIEW : FILE_GROUP);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder hold) {
        super.onViewDetachedFromWindow(hold);
        // Clears the nested list's scroll listeners and animation when a group row leaves the
        // screen, before the holder is reused.
        if (hold instanceof FileGroupViewHolder) {
            FileGroupViewHolder holder = ((FileGroupViewHolder) hold);
            holder.child_list.clearOnScrollListeners();
            holder.child_list.clearAnimation();
        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Any type other than HORIZONTAL_AD_VIEW, AD_VIEW included, gets the folder group layout.
        if (viewType == HORIZONTAL_AD_VIEW) {
            holder = new HorizontalAdViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_ad_holder, parent, false));

        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_group_layout, parent, false);
            holder = new FileGroupViewHolder(view);
        }
        return holder;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // On each bind the ad card is refilled with a new NativeAdScrollView over the manager's
        // ads at the HEIGHT_100 template. removeAllViews runs first so that a recycled card does
        // not stack scroll views. If the manager has not loaded, the card keeps whatever it
        // already held.
        if (holder instanceof HorizontalAdViewHolder) {
            if (manager.isLoaded()) {
                ((HorizontalAdViewHolder) holder).cardView.removeAllViews();
                ((HorizontalAdViewHolder) holder).cardView.addView(new NativeAdScrollView(context, manager, NativeAdView.Type.HEIGHT_100));
            }
        } else {

            // Every non-ad row is cast to FolderType. The group needs at least one file, because
            // its first file's parent directory is both the label source and the folder that gets
            // opened.
            final FolderType type = (FolderType) objects.get(position);
            ((FileGroupViewHolder) holder).duration.setText(type.date);
            final File file = new File(type.files.get(0).getPath());
            ((FileGroupViewHolder) holder).header.setClickable(true);
            // One listener is shared by the header, the folder label and the date label. Tapping
            // any of them starts StartFileManagerActivity with the parent directory's absolute
            // path in the path extra.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, StartFileManagerActivity.class);
                    in.putExtra("path", file.getParentFile().getAbsolutePath());
                    context.startActivity(in);
                }
            };
            ((FileGroupViewHolder) holder).header.setOnClickListener(listener);


            ((FileGroupViewHolder) holder).folder.setClickable(true);
            ((FileGroupViewHolder) holder).duration.setClickable(true);

            ((FileGroupViewHolder) holder).folder.setOnClickListener(listener);
            ((FileGroupViewHolder) holder).duration.setOnClickListener(listener);
            // Audio groups show their stored parent value. Other types show only the last segment
            // of the first file's parent directory: a first file at /sdcard/DCIM/Camera/a.jpg
            // shows Camera.
            if (type.type.equals(AppConfig.FileType.AUDIO)) {
                ((FileGroupViewHolder) holder).folder.setText(type.parent);
            } else
                ((FileGroupViewHolder) holder).folder.setText(file.getParentFile().getName());


            FileTypeAdapter adapter = null;

            // Images and videos use a three-column grid and other types a one-column grid. A new
            // FileTypeAdapter is created on every bind from both listeners, the row position, the
            // files and this adapter, and its final flag is true only in the grid case.
            if (type.type.equals(AppConfig.FileType.IMAGE) || type.type.equals(AppConfig.FileType.VIDEO)) {
                ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(context, 3));
                AppConfig.log("RecyclerView with  FileTypeAdapter ");
                adapter = new FileTypeAdapter(sendItemSelectionListerner, position, type.files, this, onItemClickListener, context, true);
                ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);


            } else {
                ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(context, 1));
                AppConfig.log("list folderType " + type);
                adapter = new FileTypeAdapter(sendItemSelectionListerner, position, type.files, this, onItemClickListener, context, false);
                ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);
            }

        }


    }




    /**
     * Counts every key, including any mapped to false, which toggleSelection itself never stores.
     */
    public int getSelectedItemsCount() {
        return selectedItems.size();
    }


    /**
     * A key mapped to true is removed, a key mapped to false becomes true, and a missing key is
     * added as true, so two toggles of one item leave it unselected.
     */
    public void toggleSelection(int pos, SendItem item) {
        if (selectedItems.containsKey(item)) {
            if (selectedItems.get(item)) {
                selectedItems.remove(item);
            } else
                selectedItems.put(item, true);
        } else {
            selectedItems.put(item, true);
        }

    }


    /**
     * notifyDataSetChanged makes every visible row rebind, which builds new child adapters.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }


    public ArrayList<SendItem> getSelectedItems() {
        ArrayList<SendItem> list = new ArrayList<>();
        // Prints each entry to standard output and returns only keys mapped to true, in HashMap
        // order, which is not guaranteed.
        for (Map.Entry<SendItem, Boolean> entry : selectedItems.entrySet()) {
            System.out.println("Key : " + entry.getKey()
                    + " Value : " + entry.getValue());
            if (entry.getValue())
                list.add(entry.getKey());
        }
        return list;
    }

    /**
     * Main list's content ViewHolder
     */

    class FileGroupViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView duration, folder;
        RecyclerView child_list;
        RelativeLayout header;

        public FileGroupViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card);
            duration = (TextView) itemView.findViewById(R.id.duration);
            folder = (TextView) itemView.findViewById(R.id.folder);
            child_list = (RecyclerView) itemView.findViewById(R.id.childs_list);
            header = (RelativeLayout) itemView.findViewById(R.id.header);
            // The scroll listener, tagged with the FileTypeFragment class name, is attached once
            // when the holder is created, not on each bind.
            child_list.setOnScrollListener(new GlideRecyclerScrollListener(context, FileTypeFragment.class.getSimpleName()));
        }
    }

    /**
     * Holder for the ad row; onBindViewHolder places the NativeAdScrollView into its card.
     */
    class HorizontalAdViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        public HorizontalAdViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card);
        }
    }

    /**
     * Callbacks for taps, long presses and icon taps on child items. This adapter only passes the
     * listener on to each FileTypeAdapter, along with the row position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        /**
         * Unlike the other two callbacks, this one also carries the SendItem whose icon was
         * tapped.
         */
        void onIconClick(View view, int position, SendItem item);
    }


}
