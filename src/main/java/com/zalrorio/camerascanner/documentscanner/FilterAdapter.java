/*
 * Binds two lists that share positions: the ToolItems and a thumbnail list that the adapter keeps
 * by reference, so the caller can fill it in later and rebind. A cell shows the thumbnail at its
 * position, falling back to the item's icon while that slot is missing or null. A tap writes the
 * tapped position into the static ScanActivity.scanFlag, then calls the hosting context if it
 * implements OnFilterSelectedListener, which reads the choice from that flag.
 */
package com.zalrorio.camerascanner.documentscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scanlibrary.ScanActivity;

import java.util.List;

/**
 * The horizontal row of filters: each shows its thumbnail once it exists, else its icon, with its
 * title. A tap stores the filter's code in ScanActivity.scanFlag and tells the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Takes no argument: the chosen filter's index is already in ScanActivity.scanFlag when this
     * is called.
     */
    public interface OnFilterSelectedListener {
        void onFilterSelected();
    }

    private final Context context;
    private final List<ToolItem> items;
    private final List<Bitmap> thumbnails;

    public FilterAdapter(Context context, List<ToolItem> items, List<Bitmap> thumbnails) {
        this.context = context;
        this.items = items;
        this.thumbnails = thumbnails;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.filter_itemview, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        ToolItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // The thumbnail list may be shorter than items or hold nulls while thumbnails are still
        // being made, so both cases use the drawable icon.
        if (position < thumbnails.size() && thumbnails.get(position) != null) {
            holder.icon.setImageBitmap(thumbnails.get(position));
        } else {
            holder.icon.setImageResource(item.getIcon());
        }
        holder.itemView.setOnClickListener(v -> {
            // Reads the holder's position at click time rather than the position it was bound at,
            // so a moved item still stores its current index.
            ScanActivity.scanFlag = holder.getAdapterPosition();
            // A context that does not implement the listener still gets scanFlag set, but nothing
            // is told of the change.
            if (context instanceof OnFilterSelectedListener) {
                ((OnFilterSelectedListener) context).onFilterSelected();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        FilterViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.filterIcon);
            title = view.findViewById(R.id.filterTitle);
        }
    }
}
