/*
 * Shows search hits in the same cell holder as the file lists, with the file's name as title and
 * its parent folder path as detail. Check marks are hidden because hits are not selectable here.
 * Taps, long presses and icon taps go to the listener with the hit's index in files.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorbeto.file.manager.explorer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The hits of a file search: name and folder of each file or folder found.
 */
public class SearchListAdapter extends BaseAdapter {

    private ArrayList<File> files;
    private OnItemClickListener onItemClickListener;

    public SearchListAdapter(ArrayList<File> files, OnItemClickListener onItemClickListener, Activity context) {
        super(context);
        this.files = files;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses FileTypeAdapter's holder, so hit rows share the file row layout and view ids.
        return new FileTypeAdapter.CellHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item_new, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, final int position) {
        FileTypeAdapter.CellHolder holder = (FileTypeAdapter.CellHolder) hold;
        File file = files.get(position);
        holder.title.setText(file.getName());
        // getParent is null for a path with no parent part, which leaves the detail line empty.
        holder.detail.setText(file.getParent());
        // Hidden on every bind; hits offer no selection.
        holder.check.setVisibility(View.GONE);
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
        // The icon gets its own handler, so a tap on it goes to onIconClick and not to the row's
        // onItemClick.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onIconClick(v, position);
            }
        });
        setIcon(file, holder.icon);
    }

    /**
     * Positions passed here are indexes into the list given at construction.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onIconClick(View view, int position);
    }
}
