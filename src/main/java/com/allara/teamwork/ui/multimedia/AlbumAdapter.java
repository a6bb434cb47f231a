/*
 * Adapts a caller-owned list of Album objects to grid cells, one cell per album.
 * onCreateViewHolder inflates the cell and hands it the current listener. onBindViewHolder fills
 * in the name, count and cover. The holder turns taps on the cover into onItemEvent calls with the
 * tapped position. The list is kept by reference, so the caller must notify the adapter after
 * changing it.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;
import unnamed.ServiceLocator;

/**
 * Binds Album cells for the album grid: the cover thumbnail, the album name and its item count.
 * A tap on the cover reports "EVENT_MAIN_IMAGE_CLICK", the name AlbumListFragment listens for.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private LayoutInflater inflater;
    private OnAlbumClickListener listener;
    private ArrayList<Album> items;
    private Context context;

    public AlbumAdapter(Context context, ArrayList<Album> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setListener(OnAlbumClickListener listener) {
        this.listener = listener;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.list_item_image_album, parent, false);
        return new AlbumViewHolder(itemView, listener);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        Album album = items.get(position);
        // Holders made before setListener was called keep the old listener, so each bind refreshes
        // it.
        holder.listener = listener;
        holder.name.setText(album.name);
        holder.count.setText(Integer.toString(album.items.size()));

        // Covers are decoded to a square with th_thumbnail_size on each side, turned by the
        // cover's rotation and center-cropped into it.
        final int dim = context.getResources().getDimensionPixelSize(R.dimen.th_thumbnail_size);
        MultimediaItem cover = album.cover;
        if (cover != null && !TextUtils.isEmpty(cover.getOriginalUri())) {
            ServiceLocator.getImageLoader(context)
                    .load(Uri.parse(cover.getOriginalUri()))
                    .placeholder(R.drawable.bg_image_placeholder_light)
                    .resize(dim, dim)
                    .rotate((float) cover.getRotation())
                    .centerCrop()
                    .into(holder.cover);
        } else {
            // Setting the placeholder explicitly also clears a cover left over from a recycled
            // holder's earlier album.
            holder.cover.setImageResource(R.drawable.bg_image_placeholder_light);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        /**
         * Event name passed to onItemEvent for a cover tap; listeners compare against it.
         */
        public static final String EVENT_MAIN_IMAGE_CLICK = "EVENT_MAIN_IMAGE_CLICK";

        public ImageView cover;
        public TextView name;
        public TextView count;
        public OnAlbumClickListener listener;

        public AlbumViewHolder(View itemView, OnAlbumClickListener listener) {
            super(itemView);
            this.listener = listener;

            cover = (ImageView) itemView.findViewById(R.id.image_view);
            name = (TextView) itemView.findViewById(R.id.album_name);
            count = (TextView) itemView.findViewById(R.id.album_count);

            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the cell is no longer bound to an item (removed, or
                    // awaiting layout). Such taps are ignored, as are taps when there is no
                    // listener.
                    if (AlbumViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        AlbumViewHolder.this.listener.onItemEvent(getAdapterPosition(), EVENT_MAIN_IMAGE_CLICK);
                    }
                }
            });
        }
    }

    public interface OnAlbumClickListener {
        void onItemEvent(int position, String eventName);
    }
}
