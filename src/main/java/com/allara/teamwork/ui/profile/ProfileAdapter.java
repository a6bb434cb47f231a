/*
 * Overrides the three view-type hooks so that PlaceholderEntry rows get their own layout and
 * holder, while every other row goes through FieldListAdapter unchanged.
 */
package com.allara.teamwork.ui.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.allara.teamwork.R;

import java.util.ArrayList;

import unnamed.FieldListAdapter;
import unnamed.ListEntry;
import unnamed.PlaceholderEntry;

/**
 * The profile's field list: FieldListAdapter's rows plus the "change password" row, which the
 * profile puts first as a PlaceholderEntry. Taps on it reach the same click listener.
 */
public class ProfileAdapter extends FieldListAdapter {

    /**
     * Must differ from every type FieldListAdapter.getItemViewType returns, or base rows would be
     * inflated with the change-password layout.
     */
    private static final int TYPE_PLACEHOLDER = 2;

    public ProfileAdapter(Context context, ArrayList<ListEntry> items) {
        super(context, items);
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof PlaceholderEntry) {
            return TYPE_PLACEHOLDER;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PLACEHOLDER) {
            View view = inflater.inflate(R.layout.list_item_change_password, parent, false);
            return new PlaceholderViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows have a fixed layout and nothing to bind, so the base binder never
        // receives a PlaceholderViewHolder.
        if (!(items.get(position) instanceof PlaceholderEntry)) {
            super.onBindViewHolder(holder, position);
        }
    }

    private class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inherited listener is read at tap time, so it may be set after the
                    // holder is made; getAdapterPosition gives the row's current position even if
                    // rows moved since binding.
                    if (listener != null) {
                        listener.onPositionClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
