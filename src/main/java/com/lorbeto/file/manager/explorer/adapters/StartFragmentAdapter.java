/*
 * Turns a mixed list of objects into dashboard rows, choosing each row's kind by the object's
 * class: an ArrayList becomes the horizontal strip of count tiles, an ad manager or ad details
 * object becomes an ad row, and anything else is cast to Type and shown as a group of file cells.
 * Count tiles open their category, a group header opens its folder in the folder browser, and file
 * cells report taps to the OnItemClickListener. Selection is a set of paths owned by this adapter;
 * the cells only report taps, and each bind draws the check marks from the set.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileTypeActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.FileCountType;
import com.lorbeto.file.manager.explorer.model.Type;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Rows of the home dashboard: the strip of category counts (an ArrayList of FileCountType), the
 * timeline groups of recent files (Type, shown as cells), and ad rows (NativeAdsManager,
 * NativeAdDetails). Files are selected by path.
 */
public class StartFragmentAdapter extends BaseAdapter {

    /**
     * Row kinds returned by getItemViewType; the values only need to match the ones
     * onCreateViewHolder tests.
     */
    private final int COUNTS = 1;
    private final int TYPE_GROUP = 2;
    private final int HORIZONTAL_AD_VIEW = 3;
    private final int STARTAPP_VIEW = 4;
    private ArrayList<Object> objects;
    private OnItemClickListener onItemClickListener;
    private Activity context;
    /**
     * Insertion-ordered and free of duplicates, so getSelectedItems returns paths in selection
     * order and each path counts once.
     */
    private LinkedHashSet<String> selectedItems = new LinkedHashSet<>();
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    public StartFragmentAdapter(ArrayList<Object> objects, OnItemClickListener onItemClickListener, Activity context) {
        super(context);
        this.objects = objects;
        this.onItemClickListener = onItemClickListener;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);
        // Any object that is not an ArrayList or one of the two ad classes falls through to
        // TYPE_GROUP, so onBindViewHolder casts it to Type.
        if (object instanceof ArrayList) {
            return COUNTS;
        } else if (object instanceof NativeAdsManager) {
            return HORIZONTAL_AD_VIEW;
        } else if (object instanceof NativeAdDetails) {
            return STARTAPP_VIEW;
        }
        return TYPE_GROUP;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == COUNTS) {
            return new CountsViewHolder(inflater.inflate(R.layout.start_counts_row, parent, false));
        } else if (viewType == HORIZONTAL_AD_VIEW) {
            return new HorizontalAdViewHolder(inflater.inflate(R.layout.horizontal_ad_holder, parent, false));
        } else if (viewType == STARTAPP_VIEW) {
            return new StartAppViewHolder(inflater.inflate(R.layout.startapp_native, parent, false));
        }
        return new FileGroupViewHolder(inflater.inflate(R.layout.file_group_layout, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object object = objects.get(position);
        if (holder instanceof CountsViewHolder) {
            ((CountsViewHolder) holder).counts.setAdapter(new CountsAdapter((ArrayList<FileCountType>) object));
        } else if (holder instanceof HorizontalAdViewHolder) {
            NativeAdsManager manager = (NativeAdsManager) object;
            CardView cardView = ((HorizontalAdViewHolder) holder).cardView;
            // The card may be reused from another ad row, so old ad views are removed first; if
            // the manager has not loaded yet, the card stays empty until the row is bound again.
            cardView.removeAllViews();
            if (manager.isLoaded()) {
                cardView.addView(new NativeAdScrollView(context, manager, NativeAdView.Type.HEIGHT_100));
            }
        } else if (holder instanceof StartAppViewHolder) {
            bindStartAppAd((StartAppViewHolder) holder, (NativeAdDetails) object);
        } else {
            bindGroup((FileGroupViewHolder) holder, (Type) object);
        }
    }

    private void bindGroup(FileGroupViewHolder holder, Type type) {
        holder.duration.setText(type.date);
        holder.folder.setText(type.parent);
        // The header gets a listener only when the group has files, and the folder it opens is the
        // first file's parent.
        if (!type.files.isEmpty()) {
            // For example, a first file /sdcard/DCIM/a.jpg makes the header open /sdcard/DCIM.
            final File parent = new File(type.files.get(0)).getParentFile();
            holder.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent(context, StartFileManagerActivity.class);
                    in.putExtra("path", parent.getAbsolutePath());
                    context.startActivity(in);
                }
            });
        }
        // Images and videos show as a three-column grid, other types as a single-column list; the
        // same flag picks the cell layout in FileCellAdapter.
        boolean grid = type.type == AppConfig.FileType.IMAGE || type.type == AppConfig.FileType.VIDEO;
        holder.child_list.setLayoutManager(new GridLayoutManager(context, grid ? 3 : 1));
        // A new FileCellAdapter on each bind, over the group's paths.
        holder.child_list.setAdapter(new FileCellAdapter(type.files, grid));
    }

    private void bindStartAppAd(StartAppViewHolder holder, final NativeAdDetails ad) {
        // Glide loads the ad image from its URL into the icon view.
        Glide.with(context).load(ad.getImageUrl()).into(holder.icon);
        holder.title.setText(ad.getTitle());
        holder.desc.setText(ad.getDescription());
        holder.rating.setText(String.valueOf(ad.getRating()));
        // An impression is sent on every bind, so scrolling the row back into view sends another.
        ad.sendImpression(context);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is only reported to the ad; nothing is opened here.
                ad.sendClick(context);
            }
        });
    }

    /**
     * Opens the category of a count tile: the Downloads folder in the folder browser, any other
     * category in FileTypeActivity.
     */
    private void openCategory(FileCountType countType) {
        Intent in;
        if (countType.type == AppConfig.FileType.DOWNLOAD) {
            in = new Intent(context, StartFileManagerActivity.class);
            // The public Downloads folder's absolute path becomes the browser's root.
            in.putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        } else {
            in = new Intent(context, FileTypeActivity.class);
            // The category travels as its getValue result under the extra named type.
            in.putExtra("type", countType.type.getValue());
        }
        context.startActivity(in);
    }

    /**
     * Returns a color resource id, not a color, so callers resolve it through getColor; types not
     * listed fall back to colorPrimary.
     */
    private int getTileColor(AppConfig.FileType type) {
        switch (type) {
            case IMAGE:
                return R.color.color_14;
            case AUDIO:
                return R.color.color_13;
            case VIDEO:
                return R.color.color_5;
            case APK:
                return R.color.color_4;
            case DOC:
                return R.color.color_10;
            case ZIP:
                return R.color.install;
            case DOWNLOAD:
                return R.color.color_1;
            default:
                return R.color.colorPrimary;
        }
    }

    /**
     * Selects the path, or drops it when already selected.
     */
    public void toggleSelection(int pos, String id) {
        // remove returns false when the path was absent, and only then is it added, so each call
        // flips that path's state.
        if (!selectedItems.remove(id)) {
            selectedItems.add(id);
        }
        // Redraws every row, because cells in any group may show this path.
        notifyDataSetChanged();
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The selected paths, in the order they were selected.
     */
    public ArrayList<String> getSelectedItems() {
        // Returns a copy, so changes made by the caller do not touch the selection.
        return new ArrayList<>(selectedItems);
    }

    /**
     * Fills the horizontal count strip with one tile per FileCountType, colored by getTileColor.
     */
    class CountsAdapter extends RecyclerView.Adapter<CountsAdapter.TileHolder> {
        private final ArrayList<FileCountType> counts;

        CountsAdapter(ArrayList<FileCountType> counts) {
            this.counts = counts;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.count_tile, parent, false));
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            final FileCountType countType = counts.get(position);
            // getTileColor gives a resource id, so it is resolved to a color value here.
            holder.card.setCardBackgroundColor(context.getResources().getColor(getTileColor(countType.type)));
            holder.count.setText(String.valueOf(countType.count));
            holder.title.setText(countType.title);
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // countType is captured per bind, so each tile opens the category it currently
                    // shows.
                    openCategory(countType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return counts.size();
        }

        class TileHolder extends RecyclerView.ViewHolder {
            CardView card;
            TextView count, title;

            TileHolder(View view) {
                super(view);
                card = (CardView) view.findViewById(R.id.tile_card);
                count = (TextView) view.findViewById(R.id.tile_count);
                title = (TextView) view.findViewById(R.id.tile_title);
            }
        }
    }

    /**
     * The files of one timeline group. The tapped cell's view carries the file's path as its tag.
     */
    class FileCellAdapter extends RecyclerView.Adapter<FileTypeAdapter.CellHolder> {
        /**
         * Paths of the group's files, as held in Type.files.
         */
        private final ArrayList<String> files;
        private final boolean grid;

        FileCellAdapter(ArrayList<String> files, boolean grid) {
            this.files = files;
            this.grid = grid;
        }

        @Override
        public FileTypeAdapter.CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FileTypeAdapter.CellHolder(LayoutInflater.from(parent.getContext())
                    .inflate(grid ? R.layout.file_manager_grid_item : R.layout.file_list_item_new, parent, false));
        }

        @Override
        public void onBindViewHolder(final FileTypeAdapter.CellHolder holder, final int position) {
            final String path = files.get(position);
            File file = new File(path);
            holder.title.setText(file.getName());
            holder.detail.setText(Util.MakeSizeHumanReadable(file.length(), true) + " | " + dateFormat.format(new Date(file.lastModified())));
            // The path tag tells listeners which file the cell shows, since pos alone is only the
            // place in this group.
            holder.base.setTag(path);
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
                    // The check mark does not change the selection itself; its mark changes only
                    // after toggleSelection or clearSelection runs and the rows are redrawn.
                    onItemClickListener.onIconClick(holder.base, position, path);
                }
            });
            // Read from the adapter-wide set, so a path selected in one group shows checked
            // wherever it appears.
            showChecked(holder.check, selectedItems.contains(path));
            setIcon(file, holder.icon);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    class CountsViewHolder extends RecyclerView.ViewHolder {
        RecyclerView counts;

        CountsViewHolder(View view) {
            super(view);
            counts = (RecyclerView) view.findViewById(R.id.counts_list);
            // Set once per holder, so the strip scrolls sideways.
            counts.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    class FileGroupViewHolder extends RecyclerView.ViewHolder {
        TextView duration, folder;
        RecyclerView child_list;
        RelativeLayout header;

        FileGroupViewHolder(View view) {
            super(view);
            duration = (TextView) view.findViewById(R.id.duration);
            folder = (TextView) view.findViewById(R.id.folder);
            // The nested list gets its layout manager in bindGroup, because grid or list depends
            // on the group bound.
            child_list = (RecyclerView) view.findViewById(R.id.childs_list);
            header = (RelativeLayout) view.findViewById(R.id.header);
        }
    }

    class HorizontalAdViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;

        HorizontalAdViewHolder(View view) {
            super(view);
            cardView = (CardView) view.findViewById(R.id.card);
        }
    }

    class StartAppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title, desc, rating;

        StartAppViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            desc = (TextView) view.findViewById(R.id.desc);
            // This view is used as a TextView; bindStartAppAd writes the rating number into it as
            // text.
            rating = (TextView) view.findViewById(R.id.ratingBar);
        }
    }

    /**
     * Taps on a file cell. The view passed is the cell, tagged with the file's path; position is
     * the cell's place in its group.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);

        void onItemLongClick(View v, int pos);

        /**
         * id is the path of the file whose check mark was tapped.
         */
        void onIconClick(View v, int pos, String id);
    }
}
