/*
 * Shows contacts as rows with name, number, a person icon and a check mark, and tapping a row
 * toggles its selection. Selection lives in the selectedItems map keyed by SendItem.
 * onBindViewHolder reads that map to draw each check. toggleSelection updates the map, reports the
 * change to the hosting FileSelectActivity and rebinds the row, so the context passed in must be
 * that activity. select and unselect change the map and rebind without telling the activity.
 * Deleting the selected rows goes through getSelectedItems, which keeps list order.
 */
package com.lorbeto.file.manager.explorer.adapters.send;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileSelectActivity;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public ArrayList<SendItem> contacts;
    /**
     * This class only ever stores true here: selecting puts true, and deselecting removes the key
     * instead of storing false.
     */
    public HashMap<SendItem, Boolean> selectedItems;
    private Context context;

    public ContactSelectAdapter(ArrayList<SendItem> contacts, Context context) {
        this.contacts = contacts;
        selectedItems = new HashMap<>();
        this.context = context;

    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_list_item_new, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {
        // The cast holds because onCreateViewHolder builds a ListItemViewHolder for every view
        // type.
        ListItemViewHolder holder = (ListItemViewHolder) hold;

        SendItem singleItem = contacts.get(position);
        holder.title.setText(singleItem.getContactName());
        holder.detail.setText(singleItem.getContactNumber());
        // The icon is looked up by id and may be null, so it is set only when found.
        if (holder.icon != null) {

            holder.icon.setImageResource(R.drawable.ic_person);
        }

        holder.base.setClickable(true);
        // The listener uses the position this row was bound at, and each rebind replaces it.
        holder.base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(position);
            }
        });

        // Only a true entry draws the check. A missing key or a false value gets the plain stroke
        // in its place and as background.
        if (selectedItems.containsKey(contacts.get(position))) {
            if (selectedItems.get(contacts.get(position))) {
                holder.check.setImageResource(R.drawable.ic_check);
                holder.check.setBackgroundResource(R.drawable.circle_color_4);
            } else {
                holder.check.setImageResource(R.drawable.gray_stroke);
                holder.check.setBackgroundResource(R.drawable.gray_stroke);

            }
        } else {
            holder.check.setImageResource(R.drawable.gray_stroke);
            holder.check.setBackgroundResource(R.drawable.gray_stroke);
        }


    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void select(int position) {

        // The notifyItemChanged call rebinds the row, so the check mark is redrawn from the map.
        selectedItems.put(contacts.get(position), true);
        notifyItemChanged(position);
    }

    public void unselect(int position) {


        // Only a true entry is removed, so a false entry stays. The row is rebound either way.
        if (selectedItems.containsKey(contacts.get(position))) {
            if (selectedItems.get(contacts.get(position))) {

                selectedItems.remove(contacts.get(position));

            }

        }
        notifyItemChanged(position);


    }

    public void toggleSelection(int position) {

        // Worked cases: an absent key becomes true and reports true; a true key is removed and
        // reports false; a false key becomes true and reports true.
        if (selectedItems.containsKey(contacts.get(position))) {

            if (selectedItems.get(contacts.get(position))) {

                selectedItems.remove(contacts.get(position));
                ((FileSelectActivity) context).onItemSelected(contacts.get(position), false);

            } else {
                selectedItems.put(contacts.get(position), true);
                ((FileSelectActivity) context).onItemSelected(contacts.get(position), true);
            }
        } else {
            selectedItems.put(contacts.get(position), true);
            ((FileSelectActivity) context).onItemSelected(contacts.get(position), true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection() {

        selectedItems.clear();
        // This uses a full refresh because any row may have lost its check.
        this.notifyDataSetChanged();
    }

    public ArrayList<SendItem> getSelectedItems() {
        ArrayList<SendItem> items = new ArrayList<>();

        // Keep list order, return only the items that are marked as selected
        for (SendItem item : contacts) {
            if (Boolean.TRUE.equals(selectedItems.get(item))) {
                items.add(item);
            }
        }
        return items;
    }

    public void deleteSelectedItemsFromList() {
        // The loop runs over a separate list from getSelectedItems, so removing from contacts does
        // not disturb it.
        for (SendItem item : getSelectedItems()) {
            contacts.remove(item);
            selectedItems.remove(item);
        }
        this.notifyDataSetChanged();
    }

    public int getSelectedItemsCount() {
        // This counts every map entry, so a false value set from outside would count here but not
        // in getSelectedItems.
        return selectedItems.size();
    }

    static class ListItemViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        ImageView check;
        RelativeLayout base;
        TextView detail;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.image);
            check = (ImageView) itemView.findViewById(R.id.check);
            base = (RelativeLayout) itemView.findViewById(R.id.base);
            detail = (TextView) itemView.findViewById(R.id.detail);
        }
    }
}
