/*
 * Shows the app entries of one group, each with label, size from getData and an icon loaded from
 * package name and APK path. Selection is kept in a map shared by every AppAdapter built with the
 * same listener, so a cell keeps its check mark when its adapter is rebuilt. A tap on the cell
 * flips the app in that map, reports the new state to the listener and redraws that cell.
 */
package com.lorbeto.file.manager.explorer.adapters.send;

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
import com.lorbeto.file.manager.explorer.adapters.BaseAdapter;
import com.lorbeto.file.manager.explorer.helper.App;
import com.lorbeto.file.manager.explorer.helper.AppIconLoader;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app cells of one group inside StartAppAdapter: icon, label and APK size, as grid cells or list
 * rows. A tap toggles the app and reports it to the SendItemSelectionListerner.
 */
public class AppAdapter extends BaseAdapter {

    /**
     * Layout code for grid cells; any other layout value gives list rows.
     */
    private int GRID = 0;
    private SendItemSelectionListerner sendItemSelectionListerner;
    private List<SendItem> apps;
    /**
     * Returned as the view type for every position, so all cells of one adapter share one layout.
     */
    private int layout;
    private HashMap<SendItem, Boolean> selectedItems;
    /**
     * Each listener's selection. StartAppAdapter builds a new AppAdapter on every bind and
     * AppsFragment a new StartAppAdapter on every load, so the selection lives with the listener.
     */
    private static final Map<SendItemSelectionListerner, HashMap<SendItem, Boolean>> selections = new WeakHashMap<>();

    public AppAdapter(Activity context, SendItemSelectionListerner sendItemSelectionListerner, List<SendItem> apps, int layout, boolean is_type) {
        super(context);
        this.sendItemSelectionListerner = sendItemSelectionListerner;
        this.apps = apps;
        this.layout = layout;
        // Maps are keyed by listener in a weak map, so an entry drops out once its listener is no
        // longer referenced elsewhere.
        selectedItems = selections.get(sendItemSelectionListerner);
        // The first adapter for a listener creates the map and later ones reuse it, whatever order
        // they are built in.
        if (selectedItems == null) {
            selectedItems = new HashMap<>();
            selections.put(sendItemSelectionListerner, selectedItems);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return layout;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == GRID ? R.layout.app_grid_item : R.layout.select_list_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hold, int position) {
        final AppViewHolder holder = (AppViewHolder) hold;
        final SendItem item = apps.get(position);
        holder.title.setText(item.getName());
        // getData is shown as the size, formatted by MakeSizeHumanReadable.
        holder.detail.setText(Util.MakeSizeHumanReadable(item.getData(), true));

        // For apps, path holds the package name and url the APK path.
        App app = new App();
        app.packgeName = item.getPath();
        app.path = item.getUrl();
        // The icon is loaded from these two fields only; no other App field is set.
        AppIconLoader.display(holder.icon, app);

        holder.base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time and may be NO_POSITION, which toggleSelection
                // ignores.
                toggleSelection(holder.getAdapterPosition());
            }
        });

        // Boolean.TRUE.equals treats a missing entry as unselected, and the mark is redrawn on
        // every bind because holders are reused.
        showChecked(holder.check, Boolean.TRUE.equals(selectedItems.get(item)));
    }

    /**
     * Selects an unselected app and deselects a selected one, then tells the listener.
     */
    public void toggleSelection(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        SendItem item = apps.get(position);
        // Absent means unselected: an absent app gives select true and is put in the map, a
        // present one gives false and is removed.
        boolean select = !Boolean.TRUE.equals(selectedItems.get(item));
        if (select)
            selectedItems.put(item, true);
        else
            selectedItems.remove(item);
        // With a null listener the shared map is still changed; the change is just not reported.
        if (sendItemSelectionListerner != null)
            sendItemSelectionListerner.onItemSelected(item, select);
        // Redraws only the tapped cell so its check mark follows the map.
        notifyItemChanged(position);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onIconClick(View view, int position);
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout base;
        ImageView icon;
        ImageView check;
        TextView title;
        TextView detail;

        public AppViewHolder(View itemView) {
            super(itemView);
            base = (RelativeLayout) itemView.findViewById(R.id.base);
            icon = (ImageView) itemView.findViewById(R.id.image);
            check = (ImageView) itemView.findViewById(R.id.check);
            title = (TextView) itemView.findViewById(R.id.title);
            detail = (TextView) itemView.findViewById(R.id.detail);
        }
    }
}
