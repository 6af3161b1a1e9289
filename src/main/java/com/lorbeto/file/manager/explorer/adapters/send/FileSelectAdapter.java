/*
 * Shows one picker group's SendItems as grid thumbnails or as rows with name and size, with the
 * layout fixed once per adapter by is_grid. A tap calls StartSelectAdapter.toggleSelection with
 * this adapter's group position. It then reads the new state back from the parent's selectedItems
 * map, tells the context if it implements SendItemSelectionListerner, and redraws that one cell.
 * Each bind also takes the check mark from that map rather than from holder state.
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
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.adapters.BaseAdapter;
import com.lorbeto.file.manager.explorer.adapters.StartSelectAdapter;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.io.File;
import java.util.ArrayList;

/**
 * The file cells of one picker group inside StartSelectAdapter: thumbnails in a grid, or rows with
 * name and size. Picks are kept in the parent adapter, so they survive rebinding, and are reported
 * to the hosting activity.
 */
public class FileSelectAdapter extends BaseAdapter {

    /**
     * Index of this group in StartSelectAdapter, sent with every toggle so the parent knows which
     * group the item came from.
     */
    private int groupPosition;
    private ArrayList<SendItem> files;
    private StartSelectAdapter startSelectAdapter;
    private Context context;
    /**
     * Chooses the inflated layout for every holder this adapter creates; it cannot change after
     * construction.
     */
    private boolean is_grid;

    public FileSelectAdapter(int groupPosition, ArrayList<SendItem> files, StartSelectAdapter startSelectAdapter, Context context, boolean is_grid) {
        super(context);
        this.groupPosition = groupPosition;
        this.files = files;
        this.startSelectAdapter = startSelectAdapter;
        this.context = context;
        this.is_grid = is_grid;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(is_grid ? R.layout.file_select_grid_item : R.layout.select_list_item, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, int pos) {
        final FileViewHolder holder = (FileViewHolder) hold;
        SendItem item = files.get(pos);
        File file = new File(item.getPath());
        // The grid cell shows the thumbnail only.
        if (holder.title != null) {
            holder.title.setText(item.getName());
            holder.detail.setText(Util.MakeSizeHumanReadable(file.length(), true));
        }
        setIcon(file, holder.icon);

        holder.base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read when the tap happens, not the pos it was bound at,
                // so a cell that has moved since binding still toggles the item it now shows.
                toggleSelection(holder.getAdapterPosition());
            }
        });

        // An item missing from the map gives null, which Boolean.TRUE.equals treats as unchecked.
        showChecked(holder.check, Boolean.TRUE.equals(startSelectAdapter.selectedItems.get(item)));
    }

    public void toggleSelection(int pos) {
        // NO_POSITION (-1) comes from a holder that is removed or not yet laid out; files.get(-1)
        // would throw.
        if (pos == RecyclerView.NO_POSITION)
            return;
        SendItem item = files.get(pos);
        startSelectAdapter.toggleSelection(groupPosition, item);
        // Read after the parent has toggled, so the listener receives the state the item now has,
        // not the state before the tap.
        boolean selected = Boolean.TRUE.equals(startSelectAdapter.selectedItems.get(item));
        if (context instanceof SendItemSelectionListerner)
            ((SendItemSelectionListerner) context).onItemSelected(item, selected);
        // Rebinds only this cell, which redraws its check mark from the parent map.
        notifyItemChanged(pos);
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout base;
        ImageView icon;
        ImageView check;
        TextView title;
        TextView detail;

        public FileViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for ids a layout lacks; onBindViewHolder tests only title
            // and uses detail whenever title is present.
            base = (RelativeLayout) itemView.findViewById(R.id.base);
            icon = (ImageView) itemView.findViewById(R.id.image);
            check = (ImageView) itemView.findViewById(R.id.check);
            title = (TextView) itemView.findViewById(R.id.title);
            detail = (TextView) itemView.findViewById(R.id.detail);
        }
    }
}
