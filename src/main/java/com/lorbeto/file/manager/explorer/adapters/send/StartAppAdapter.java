/*
 * Outer adapter of a grouped list. packageItems mixes String headers, ad objects and FolderType
 * groups, and getItemViewType maps each by its class to a view type code. onCreateViewHolder
 * builds a horizontal ad holder for the NativeAdsManager type and a group card with a nested
 * RecyclerView for every other type. onBindViewHolder fills only FolderType rows, giving the child
 * list a fresh AppAdapter in a 4-column grid or a single column, depending on layout. Selection
 * here is a separate map: toggleSelection changes it without rebinding, and clearSelection rebinds
 * everything.
 */
package com.lorbeto.file.manager.explorer.adapters.send;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.adapters.BaseAdapter;
import com.lorbeto.file.manager.explorer.fragments.FileTypeFragment;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.GlideRecyclerScrollListener;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartAppAdapter extends BaseAdapter {

    String TAG = AppAdapter.class.getSimpleName();
    /**
     * This is compared with GRID in onBindViewHolder, where any value other than 0 gives one
     * column. It is also returned as the view type for rows that match no other class.
     */
    int layout = 0;
    boolean is_type = false;
    SendItemSelectionListerner sendItemSelectionListerner;
    PackageManager pm;
    private LayoutInflater inflater;
    private Activity context;
    private List<Object> packageItems;
    public HashMap<SendItem, Boolean> selectedItems;
    /**
     * The row kind codes 2, 11, 13 and 15 stay distinct from the layout values 0 and 1, because
     * layout itself is returned as a view type.
     */
    private int GRID = 0;
    private int LIST = 1;
    private int AD_VIEW = 11;
    private int HORIZONTAL_AD_VIEW = 13;
    private int STARTAPP_VIEW = 15;
    private int TYPE = 2;
    private boolean grid_spacing_set = false;
    private boolean list_spacing_set = false;

    public StartAppAdapter(Activity context, SendItemSelectionListerner sendItemSelectionListerner, List<Object> apkList, int lay, boolean is_type) {
        super(context);
        this.context = context;
        this.packageItems = apkList;
        this.sendItemSelectionListerner = sendItemSelectionListerner;
        this.inflater = LayoutInflater.from(this.context);
        selectedItems = new HashMap<SendItem, Boolean>();
        this.layout = lay;
        pm = context.getPackageManager();
        this.is_type = is_type;
        AppConfig.log("AppsAdapter layout " + lay + " is_type " + is_type);
        AppConfig.log("apps adapter list " + apkList.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order: String gives 2, NativeAd 11, NativeAdDetails 15,
        // NativeAdsManager 13, and anything else, such as a FolderType, gives layout. For example,
        // with layout 0 a FolderType row has type 0.
        return packageItems.get(position) instanceof String ? TYPE :
                packageItems.get(position) instanceof NativeAd ? AD_VIEW :
                        packageItems.get(position) instanceof NativeAdDetails ? STARTAPP_VIEW :
                                packageItems.get(position) instanceof NativeAdsManager ? HORIZONTAL_AD_VIEW : this.layout;

    }

    @Override
    public int getItemCount() {
        return this.packageItems.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder hold) {
        super.onViewDetachedFromWindow(hold);
        // Only group holders own a child list, so ad holders are skipped.
        if (hold instanceof FileGroupViewHolder) {
            FileGroupViewHolder holder = (FileGroupViewHolder) hold;
            // This removes every scroll listener on the child list, including the Glide listener
            // added in the holder's constructor, and binding does not add it back.
            holder.child_list.clearOnScrollListeners();
            holder.child_list.clearAnimation();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Only the NativeAdsManager type gets the ad holder. Headers, NativeAd and NativeAdDetails
        // rows also get a group card, which onBindViewHolder then leaves unfilled.
        if (viewType == this.HORIZONTAL_AD_VIEW) {
            holder = new HorizontalAdViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_ad_holder, parent, false));
        } else {
            // The card is inflated without a parent, so the root's XML layout attributes are not
            // resolved against the list.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_group_layout, null);
            holder = new FileGroupViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only FolderType rows are bound; header and ad rows are left as built. Each bind builds a
        // fresh AppAdapter over that group's files.
        if (!(this.packageItems.get(position) instanceof FolderType)) {
            return;
        }
        FolderType type = (FolderType) this.packageItems.get(position);
        ((FileGroupViewHolder) holder).duration.setVisibility(View.GONE);
        ((FileGroupViewHolder) holder).folder.setText(type.parent);
        // Both branches build the AppAdapter with the same arguments and differ only in column
        // count: 4 for GRID, 1 otherwise.
        if (this.layout == GRID) {
            ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(this.context, 4));
            AppConfig.log("RecyclerView with  FileTypeAdapter ");
            AppAdapter adapter = new AppAdapter(this.context, this.sendItemSelectionListerner, type.files, this.layout, this.is_type);
            ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);
        } else {
            ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(this.context, 1));
            AppConfig.log("list folderType " + type);
            AppAdapter adapter = new AppAdapter(this.context, this.sendItemSelectionListerner, type.files, this.layout, this.is_type);
            ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);
        }


    }

    /**
     * This is an inner class so the constructor can reach the adapter's context for the scroll
     * listener.
     */
    class FileGroupViewHolder extends RecyclerView.ViewHolder {

        TextView duration;
        TextView folder;
        CardView cardView;
        RecyclerView child_list;
        RelativeLayout header;

        public FileGroupViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card);
            duration = (TextView) itemView.findViewById(R.id.duration);
            folder = (TextView) itemView.findViewById(R.id.folder);
            child_list = (RecyclerView) itemView.findViewById(R.id.childs_list);
            header = (RelativeLayout) itemView.findViewById(R.id.header);
            // The scroll listener is attached once, when the holder is created, and is tagged with
            // FileTypeFragment's name.
            child_list.setOnScrollListener(new GlideRecyclerScrollListener(context, FileTypeFragment.class.getSimpleName()));
        }
    }

    class HorizontalAdViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        public HorizontalAdViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card);
        }

    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    /**
     * The pos argument is not read, and nothing is rebound or reported. Worked cases: an absent
     * item becomes true, a true item is removed, and a false item becomes true.
     */
    public void toggleSelection(int pos, SendItem item) {
        if (selectedItems.containsKey(item)) {
            if (selectedItems.get(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.put(item, true);
            }
        } else {
            selectedItems.put(item, true);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public ArrayList<SendItem> getSelectedItems() {
        ArrayList<SendItem> items = new ArrayList<>();
        // The order follows the HashMap's iteration, not packageItems, and each entry is also
        // printed to standard output.
        for (Map.Entry<SendItem, Boolean> entry : selectedItems.entrySet()) {
            System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());

            if (entry.getValue()) {
                items.add(entry.getKey());
            }

        }
        return items;
    }
}
