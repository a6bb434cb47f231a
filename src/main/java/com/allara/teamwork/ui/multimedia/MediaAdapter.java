/*
 * Binds MultimediaItem entries to grid cells that show a thumbnail, a checkbox, a selected icon
 * and a numbered badge giving each pick's place in the selection order. The item list and the
 * selected positions are owned by the caller and kept by reference, so the caller changes them and
 * then calls the notify methods. Each MediaViewHolder forwards taps on the thumbnail and the
 * checkbox to one OnMediaClickListener, as an adapter position plus an event name.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;
import unnamed.ServiceLocator;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {

    private LayoutInflater inflater;
    private MediaAdapter.OnMediaClickListener listener;
    private ArrayList<MultimediaItem> items;
    /**
     * Positions into items in the order they were picked; bindItem takes each badge number from an
     * entry's index here.
     */
    private ArrayList<Integer> selectedPositions;
    private Context context;

    public MediaAdapter(Context context, ArrayList<MultimediaItem> items, ArrayList<Integer> selectedPositions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectedPositions = selectedPositions;
    }

    //region Getters & Setters
    public ArrayList<MultimediaItem> getItems() {
        return items;
    }

    /**
     * Only swaps the reference, so the caller has to trigger a rebind afterwards, as
     * ImagePickerFragment does with swapAdapter.
     */
    public void setItems(ArrayList<MultimediaItem> items) {
        this.items = items;
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void setSelectedPositions(ArrayList<Integer> selectedPositions) {
        this.selectedPositions = selectedPositions;
    }

    /**
     * Holders copy the listener when they are created, so it must be set before the first
     * createHolder call; holders made earlier keep the old listener.
     */
    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }
    //endregion

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Despite its name, the second argument is the view type that RecyclerView passes;
        // createHolder ignores it because every cell uses one layout.
        return createHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public MediaViewHolder createHolder(ViewGroup parent, int position) {
        View itemView = inflater.inflate(R.layout.list_item_image_picker, parent, false);
        return new MediaViewHolder(itemView, listener);
    }

    public void bindItem(final MediaViewHolder holder, int position) {
        final MultimediaItem item = items.get(position);
        final int dim = context.getResources().getDimensionPixelSize(R.dimen.th_thumbnail_size);
        // A null or empty original URI skips the image loader and shows the placeholder. Otherwise
        // the image is loaded into a square of th_thumbnail_size pixels, rotated by the item's
        // rotation in degrees, and center-cropped.
        if (!TextUtils.isEmpty(item.getOriginalUri())) {
            final Uri imageUri = Uri.parse(item.getOriginalUri());
            ServiceLocator.getImageLoader(context)
                    .load(imageUri)
                    .placeholder(R.drawable.bg_image_placeholder_light)
                    .resize(dim, dim)
                    .rotate((float) item.getRotation())
                    .centerCrop()
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.bg_image_placeholder_light);
        }

        // The checkbox shows the item's own selected flag through its selected state.
        holder.checkBox.setSelected(item.isSelected());
        // Disabled items swap the checkbox for the disabled icon. The checkbox click listener
        // stays attached, but its view is gone.
        if (item.isDisabled()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.disabledIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.disabledIcon.setVisibility(View.GONE);
        }
        // The badge is 1-based: with selectedPositions [6, 2], the cell at position 2 shows 2 and
        // the cell at position 6 shows 1.
        if (selectedPositions.contains(position)) {
            int index = selectedPositions.indexOf(position);
            holder.orderBadge.setText(Integer.toString(index + 1));
            holder.orderBadge.setVisibility(View.VISIBLE);
        } else {
            holder.orderBadge.setVisibility(View.GONE);
        }

        // The selected icon follows the item's flag while the badge follows selectedPositions, so
        // callers update both together.
        if (item.isSelected()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {

        /**
         * Event names sent to the listener; the image-click value is the same string that
         * AlbumListFragment compares against.
         */
        public static final String EVENT_IMAGE_CLICK = "EVENT_MAIN_IMAGE_CLICK";
        public static final String EVENT_CHECK_BOX_CLICK = "EVENT_CHECK_BOX_CLICK";

        public ImageView thumbnail;
        public ImageView disabledIcon;
        public ImageView selectedIcon;
        public TextView orderBadge;
        public FrameLayout checkBox;
        public OnMediaClickListener listener;

        public MediaViewHolder(View itemView, OnMediaClickListener listener) {
            super(itemView);
            this.listener = listener;

            thumbnail = (ImageView) itemView.findViewById(R.id.image_view);
            disabledIcon = (ImageView) itemView.findViewById(R.id.disabled_icon_view);
            selectedIcon = (ImageView) itemView.findViewById(R.id.selected_icon_view);
            checkBox = (FrameLayout) itemView.findViewById(R.id.checkbox_container);
            orderBadge = (TextView) itemView.findViewById(R.id.text_view);

            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the holder is being removed or
                    // before a pending layout. Such taps are dropped, so the listener never
                    // receives -1.
                    if (MediaViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MediaViewHolder.this.listener.onItemEvent(getAdapterPosition(), EVENT_IMAGE_CLICK);
                    }
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MediaViewHolder.this.listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MediaViewHolder.this.listener.onItemEvent(getAdapterPosition(), EVENT_CHECK_BOX_CLICK);
                    }
                }
            });
        }
    }

    /**
     * Receives the adapter position and one of the holder's event names.
     */
    public interface OnMediaClickListener {
        void onItemEvent(int position, String eventName);
    }
}
