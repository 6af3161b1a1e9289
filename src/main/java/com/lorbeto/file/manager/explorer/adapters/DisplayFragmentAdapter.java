/*
 * Feeds a RecyclerView of files that ends with a Blank row, shown either as list rows or as grid
 * cells, and tracks which positions are selected. Each file row forwards clicks, long clicks and
 * check-mark taps to an OnItemClickListener by position. Selection lives in a SparseBooleanArray
 * keyed by adapter position. toggleSelection also reports each change as a SendItem to a hosting
 * FileSelectActivity. deleteSelectedItemsFromList removes the selected entries and clears the
 * selection. Stored positions do not follow items when objects is changed in any other way.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileSelectActivity;
import com.lorbeto.file.manager.explorer.adapters.holders.BlankHolder;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.managers.CoreFileManager;
import com.lorbeto.file.manager.explorer.model.Blank;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DisplayFragmentAdapter extends BaseAdapter {

    private final int FILE_GROUP = 2;
    /**
     * Must hold only File objects and Blank markers; a File is cast from every non-Blank position
     * that is bound or selected.
     */
    public ArrayList<Object> objects = new ArrayList<>();

    int type = 0;
    private SparseBooleanArray selectedItems;
    private OnItemClickListener onItemClickListener;
    private CoreFileManager fileManager;
    private Activity context;
    SimpleDateFormat df ;
    /**
     * 0 picks the list row layout and 1 the grid layout when view holders are created.
     */
    public int current_view = 0;

    public DisplayFragmentAdapter( ArrayList<Object> filesAndFolders, OnItemClickListener onItemClickListener, Activity context, int type) {
        super(context);
        // Keeps the caller's list itself, so the Blank added below also appears in that list.
        this.objects = filesAndFolders;
        this.onItemClickListener = onItemClickListener;
        this.selectedItems = new SparseBooleanArray();
        this.context = context;
        fileManager = new CoreFileManager();
        Calendar.getInstance();
        df = new SimpleDateFormat();
        this.type = type;

        Blank blank = new Blank();
        // After this block a non-empty list always ends with a Blank. One is appended if the last
        // item isn't a Blank; otherwise the first entry equal to a new Blank is removed and then
        // one is appended. An empty list gets no Blank.
        if(objects.size()>0){
            if(!(objects.get(objects.size()-1) instanceof Blank)){
               objects.add(blank);
            }else{
                if(objects.contains(blank))
                    objects.remove(blank);
                objects.add(blank);
            }
        }

    }


    public void toggleView(){
        // Only ever sets the grid layout; nothing in this class sets it back to 0.
        current_view = 1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The trailing Blank gets its own type so it inflates the bottom layout instead of a file
        // row.
        if(objects.get(position) instanceof Blank){
            return BLANK;
        }else
            return FILE_GROUP;
    }

    private final int BLANK = 6;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Both file layouts go through ListItemViewHolder, so each must contain the ids that
        // holder looks up.
        if(viewType==FILE_GROUP){
            View  view;
            if(current_view==0){
                view        = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item_new, parent, false);
                holder = new ListItemViewHolder( view);
            }else{
                view         = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_manager_grid_item, parent, false);
                holder = new ListItemViewHolder( view);
            }
        }else{
            View  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom, parent, false);
            holder = new BlankHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {

        if(hold instanceof ListItemViewHolder){
            final ListItemViewHolder holder = (ListItemViewHolder) hold;

            if(objects.size()>position) {
                File singleItem = (File) objects.get(position);
                holder.title.setText(singleItem.getName());
                holder.lastModified.setText(Util.MakeSizeHumanReadable(singleItem.length(),true)+" | "+df.format(new Date(singleItem.lastModified())));
                holder.base.setClickable(true);
                // These listeners capture this bind's position; after objects changes they report
                // the right item only once the row is bound again.
                holder.base.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClickListener.onItemClick(v, position);
                    }
                });
                holder.base.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onItemClickListener.onItemLongClick(v, position);
                        return true;
                    }
                });
                holder.check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole row view, not the check mark, to the listener.
                        onItemClickListener.onIconClick(holder.base, position);
                    }
                });

                // Draws the same two check-mark states as BaseAdapter.showChecked, and in both
                // states brings the mark in front of its siblings.
                if (selectedItems.get(position, false)) {
                    holder.check.setBackgroundResource(R.drawable.green_selected);
                    holder.check.setImageResource(R.drawable.ic_check);
                    holder.check.bringToFront();

                } else {
                    holder.check.setBackgroundResource(R.color.transparent);
                    holder.check.setImageResource(R.drawable.gray_stroke);
                    holder.check.bringToFront();

                }
                setIcon(singleItem, holder.icon);
            }
        }else if(hold instanceof BlankHolder){

        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }


    public void select(int position){
        selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    public void unselect(int position){
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        }
        notifyItemChanged(position);
    }

    public void toggleSelection(int pos) {
        // pos must point at a File; the Blank row would fail this cast.
        File file = (File) objects.get(pos);
        SendItem item = new SendItem();
        item.setName(file.getName());
        item.setPath(file.getPath());
        if(!file.isDirectory()){
            item.setType(AppConfig.FileType.FILE);
        }else{
            item.setType(AppConfig.FileType.FOLDER);
        }
        // Flips the stored state and tells a hosting FileSelectActivity whether item was added or
        // removed; other hosts get only the redraw.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
            if(context instanceof FileSelectActivity)
                ((FileSelectActivity) context).onItemSelected(item,false);
        } else {
            selectedItems.put(pos, true);
            if(context instanceof FileSelectActivity)
                ((FileSelectActivity) context).onItemSelected(item,true);
        }
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        // walk backwards so deleting entries does not skip any
        for(int i=selectedItems.size()-1;i>=0;i--) {
            int pos = selectedItems.keyAt(i);
            selectedItems.delete(pos);
            notifyItemChanged(pos);
        }
    }

    /**
     * SparseBooleanArray keeps its keys ascending, so the files come back in list order.
     */
    public ArrayList<File> getSelectedItems() {
        ArrayList<File> items = new ArrayList();
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add((File) objects.get(selectedItems.keyAt(i)));
        }
        return items;
    }

    /**
     * With selections {1, 3} in [a, b, c, d, Blank], index 3 is removed and then 1, leaving [a, c,
     * Blank] and nothing selected.
     */
    public void deleteSelectedItemsFromList(){
        // remove highest positions first so lower indices stay valid
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            // keyAt returns an int, so this calls remove by index, not by value.
            objects.remove(selectedItems.keyAt(i));
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Counts the stored positions; unselect and toggleSelection delete entries instead of storing
     * false, so this equals the number of selected rows.
     */
    public int getSelectedItemsCount(){
        return selectedItems.size();
    }


    /**
     * Looks up its views once per holder; a layout missing one of these ids leaves that field
     * null.
     */
    static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RelativeLayout base;
        ImageView icon;
        ImageView check;
        TextView lastModified;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.image);
            base = (RelativeLayout) itemView.findViewById(R.id.base);
            lastModified = (TextView) itemView.findViewById(R.id.detail);
            check = (ImageView) itemView.findViewById(R.id.check);

        }
    }

    /**
     * Callbacks receive adapter positions, and the caller of onItemLongClick always consumes the
     * long press.
     */
    public interface OnItemClickListener {

        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);

        public void onIconClick(View view, int position);
    }

}
