/*
 * Row holder for date separators: bind turns the item's date into a week-relative label and shows
 * it.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.allara.teamwork.R;

import unnamed.DateHeaderItem;
import unnamed.RelativeDateFormatter;

public class DateHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView dateView;

    public DateHeaderViewHolder(View itemView) {
        super(itemView);
        // Looked up once so that each bind only sets text.
        dateView = (TextView)itemView.findViewById(R.id.date_view);

    }

    public void bind(DateHeaderItem dateHeaderItem) {
        String date = RelativeDateFormatter.getWeekRelativeDate(dateView.getContext(), dateHeaderItem.getDate());
        dateView.setText(date);
    }
}
