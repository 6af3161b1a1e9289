/*
 * Feeds a RecyclerView whose rows are folder groups of files, each row holding its own nested
 * RecyclerView run by a FileSelectAdapter. The constructor also forces a memory info card into the
 * second slot of the list. It changes the caller's list in place, because objects and the list
 * passed in are the same object. The row type is picked from the runtime class of each list entry,
 * and only FolderType entries get bound. Selection state lives in the public selectedItems map,
 * which toggleSelection, getSelectedItems and clearSelection read or change; each child adapter is
 * handed this adapter.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.content.Context;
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

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.adapters.send.FileSelectAdapter;
import com.lorbeto.file.manager.explorer.fragments.send.FileSelectFragment;
import com.lorbeto.file.manager.explorer.helper.MemoryInfo;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;
import com.lorbeto.file.manager.explorer.model.FolderType;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StartSelectAdapter extends BaseAdapter {
    /**
     * Mixed row list whose entries may be FolderType, MemoryInfo, NativeAd or NativeAdsManager;
     * getItemViewType dispatches on which one sits at a position.
     */
    private ArrayList<Object> objects;
    private CoreFileManager fileManager;
    private Context context;
    FileSelectFragment.OnItemClickListener onItemClickListener;
    /**
     * Selection keyed by item. getSelectedItems returns only keys mapped to true, while
     * getSelectedItemsCount counts every key.
     */
    public HashMap<SendItem, Boolean> selectedItems;
    /**
     * View-type codes returned by getItemViewType. onCreateViewHolder only tells
     * HORIZONTAL_AD_VIEW apart, so AD_VIEW and FILE_GROUP both get the file group layout.
     */
    private int AD_VIEW = 1;
    private int FILE_GROUP = 2;
    private int HORIZONTAL_AD_VIEW=3;
    /**
     * Width in pixels of the default display, read once in the constructor.
     */
    int deviceWidth=0;
    private  boolean is_horizontal_added=false;
    private boolean grid_spacing_set = false, list_spacing_set = false;

    public StartSelectAdapter(ArrayList<Object> files, Context context, FileSelectFragment.OnItemClickListener onItemClickListener) {
        super(context);
        this.onItemClickListener=onItemClickListener;
        selectedItems = new HashMap<SendItem, Boolean>();
        this.context = context;
        fileManager = new CoreFileManager();
        objects=files;

        // keep the memory info card at the second position
        MemoryInfo memoryInfo=MemoryInfo.getMemoryInfos(context);
        AppConfig.log(memoryInfo.toString());
        // Inserting at index 1 shifts the rest down, so [g0, g1, g2] becomes [g0, memory, g1, g2].
        // If index 1 already holds a MemoryInfo, it is replaced by the fresh one, so building the
        // adapter again over the same list does not stack cards.
        if(objects.size()>1) {
            if(!(objects.get(1) instanceof MemoryInfo)){
                objects.add(1,memoryInfo);
            }else
            objects.set(1, memoryInfo);
        }else {
            // With one entry, add(1, ...) appends and gives [g0, memory]. An empty list is left
            // empty, since index 1 would be out of range.
            if(objects.size()>0)

                objects.add(1,memoryInfo);
        }
            WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowmanager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            deviceWidth= size.x;

    }


    @Override
    public int getItemViewType(int position) {
        // Chosen by the entry's class: NativeAd maps to AD_VIEW, NativeAdsManager to
        // HORIZONTAL_AD_VIEW, and everything else, including FolderType and MemoryInfo, maps to
        // FILE_GROUP.
        return objects.get(position) instanceof NativeAd
                ? AD_VIEW
                : ((objects.get(position) instanceof NativeAdsManager)?HORIZONTAL_AD_VIEW:FILE_GROUP);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == HORIZONTAL_AD_VIEW) {
            holder = new HorizontalAdViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.horizontal_ad_holder, parent, false));
        } else {
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View view=LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_group_layout, parent, false);
            holder = new FileGroupViewHolder(view);
        }

        return holder;
    }


    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder hold) {
        super.onViewDetachedFromWindow(hold);
        // Only group rows own a nested list. Dropping its scroll listeners and stopping its
        // animation when the row leaves the screen keeps a recycled holder from carrying them into
        // its next bind.
        if(hold instanceof FileGroupViewHolder){
            FileGroupViewHolder holder=((FileGroupViewHolder) hold);
            holder.child_list.clearOnScrollListeners();
            holder.child_list.clearAnimation();
        }

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {


        // Only FolderType rows are bound; the memory info card and the ad rows are left as built.
        if (objects.get(position) instanceof FolderType) {
            final FolderType type = (FolderType) objects.get(position);
                ((FileGroupViewHolder) holder).duration.setText(type.date);
                // The group's first file supplies the folder label, so a FolderType that reaches
                // this point must hold at least one file, or get(0) throws.
                final File file = new File(type.files.get(0).getPath());
                ((FileGroupViewHolder) holder).folder.setText(file.getParentFile().getName());
            FileSelectAdapter adapter = null;
            // Images and videos go in a three-column grid and other types in a single-column grid.
            // The child adapter is rebuilt on every bind from the row position, the files and this
            // adapter, and its last argument is true only in the grid case.
            if (type.type.equals(AppConfig.FileType.IMAGE) || type.type.equals(AppConfig.FileType.VIDEO)) {
                ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(context, 3));
                adapter = new FileSelectAdapter(position, type.files, this, context, true);
                ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);

            } else {
                ((FileGroupViewHolder) holder).child_list.setLayoutManager(new GridLayoutManager(context, 1));
                adapter = new FileSelectAdapter(position, type.files, this,context, false);
                ((FileGroupViewHolder) holder).child_list.setAdapter(adapter);
            }
        }


    }


    /**
     * Counts every key in the map, including any mapped to false; toggleSelection itself never
     * stores false.
     */
    public int getSelectedItemsCount() {
        return selectedItems.size();
    }


    /**
     * A key mapped to true is removed, a key mapped to false is set to true, and a missing key is
     * added as true. Toggling the same item twice therefore leaves it unselected.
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
     * Also calls notifyDataSetChanged, so every visible row rebinds and gets a new child adapter.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }


    public ArrayList<SendItem> getSelectedItems() {
        ArrayList<SendItem> list = new ArrayList<>();
        // Prints each entry to standard output and keeps only keys whose value is true, in no
        // guaranteed order, since the map is a HashMap.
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
    class FileGroupViewHolder extends RecyclerView.ViewHolder{

        /**
         * Views are looked up once from file_group_layout, so binding does not repeat
         * findViewById.
         */
        TextView duration,folder;
        CardView cardView;
        RecyclerView child_list;
        RelativeLayout header;
        public FileGroupViewHolder(View itemView) {
            super(itemView);
            cardView=(CardView)itemView.findViewById(R.id.card);
            duration=(TextView)itemView.findViewById(R.id.duration);
            folder=(TextView)itemView.findViewById(R.id.folder);
            child_list=(RecyclerView)itemView.findViewById(R.id.childs_list);
            header=(RelativeLayout)itemView.findViewById(R.id.header);
        }
    }


    class HorizontalAdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holder for the ad row. This adapter's onBindViewHolder does not fill its card, since
         * only FolderType entries are bound.
         */
        CardView cardView;

        public HorizontalAdViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card);
        }
    }


}
