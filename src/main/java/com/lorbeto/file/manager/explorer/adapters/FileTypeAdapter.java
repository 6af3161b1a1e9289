/*
 * Fills each cell with the file's name, its size and short modified date read from disk, and its
 * type icon. Taps and long presses on the cell go to the shared OnItemClickListener with the
 * cell's position in this group. A tap on the check mark toggles the item in the parent's
 * selection, reports the new state to the SendItemSelectionListerner, tells the click listener and
 * redraws this cell. Because the state lives in the parent, the check mark is read back from
 * parent.selectedItems on every bind.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The cells of one group of a category list: grid cells for images and videos, rows otherwise.
 * Its CellHolder also serves the home's and the search's file cells.
 * Selection is kept in the parent StartTypeAdapter, so it spans all groups. The tapped cell's view
 * carries its SendItem as its tag.
 */
public class FileTypeAdapter extends BaseAdapter {

    private SendItemSelectionListerner sendItemSelectionListerner;
    /**
     * Index of this group within the parent, passed along whenever the selection is toggled.
     */
    private int groupPosition;
    private ArrayList<SendItem> files;
    private StartTypeAdapter parent;
    private StartTypeAdapter.OnItemClickListener onItemClickListener;
    private boolean grid;
    /**
     * Short date style of the device locale, used for the detail line.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public FileTypeAdapter(SendItemSelectionListerner sendItemSelectionListerner, int groupPosition, ArrayList<SendItem> files,
                           StartTypeAdapter parent, StartTypeAdapter.OnItemClickListener onItemClickListener, Activity context, boolean grid) {
        super(context);
        this.sendItemSelectionListerner = sendItemSelectionListerner;
        this.groupPosition = groupPosition;
        this.files = files;
        this.parent = parent;
        this.onItemClickListener = onItemClickListener;
        this.grid = grid;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new CellHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(grid ? R.layout.file_manager_grid_item : R.layout.file_list_item_new, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {
        final CellHolder holder = (CellHolder) hold;
        final SendItem item = files.get(position);
        // length and lastModified read the disk on each bind; a missing file gives 0 for both,
        // shown as size 0 and the date of time 0.
        File file = new File(item.getPath());
        holder.title.setText(item.getName());
        holder.detail.setText(Util.MakeSizeHumanReadable(file.length(), true) + " | " + dateFormat.format(new Date(file.lastModified())));
        // The tag lets the click listener get the SendItem back from the view it is handed.
        holder.base.setTag(item);
        holder.base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(holder.base, position);
            }
        });
        holder.base.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClickListener.onItemLongClick(holder.base, position);
                return true;
            }
        });
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.toggleSelection(groupPosition, item);
                // Read back after the toggle, so the listener gets the new state: true when the
                // item was just added, false when it was just removed.
                boolean selected = parent.selectedItems.containsKey(item);
                sendItemSelectionListerner.onItemSelected(item, selected);
                onItemClickListener.onIconClick(holder.base, position, item);
                // Redraws only this cell so its check mark matches the parent's state.
                notifyItemChanged(position);
            }
        });
        // Set on every bind, because a reused holder may still show the mark of the item it held
        // before.
        showChecked(holder.check, parent.selectedItems.containsKey(item));
        setIcon(file, holder.icon);
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        RelativeLayout base;
        ImageView icon, check;
        TextView title, detail;

        CellHolder(View view) {
            super(view);
            base = (RelativeLayout) view.findViewById(R.id.base);
            icon = (ImageView) view.findViewById(R.id.image);
            check = (ImageView) view.findViewById(R.id.check);
            title = (TextView) view.findViewById(R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
        }
    }
}
