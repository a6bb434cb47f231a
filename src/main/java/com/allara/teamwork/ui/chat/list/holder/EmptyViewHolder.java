/*
 * Holds a row view that is shown as-is, with nothing bound to it.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
