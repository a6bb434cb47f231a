/*
 * Feeds a RecyclerView with group entries and narrows them by typed text. It keeps the full list
 * in items and, while a filter is in effect, a separate filteredItems list. getItem and
 * getItemCount read filteredItems when it is non-null and items otherwise. The Filter is built
 * once in the constructor; it scans items on the filter's worker thread and publishes the matches
 * back, refreshing the view. Each row shows its entry's group avatar and name, and a tap reports
 * the row's adapter position to the click listener.
 */
package com.allara.teamwork.ui.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.ArrayList;

import unnamed.Group;
import unnamed.GroupItem;
import unnamed.ImageLoader;
import unnamed.ViewUtils;

public class GroupMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<GroupItem> items;
    private Drawable defaultAvatar;

    private ArrayList<GroupItem> filteredItems;
    private Filter filter;

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public GroupMembersAdapter(Context context, ArrayList<GroupItem> users) {
        super();
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = users;
        // Shared fallback image, passed to every row's avatar load.
        defaultAvatar = ViewUtils.getCheckDrawable(context.getResources());
        createFilter();
    }

    public ArrayList<GroupItem> getItems() {
        return items;
    }

    /**
     * Replaces the full list but leaves filteredItems as it is, so an active filter keeps its
     * earlier results until it runs again. This does not notify observers.
     */
    public void setItems(ArrayList<GroupItem> items) {
        this.items = items;
    }

    public Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = inflater.inflate(R.layout.list_item_account_member, viewGroup, false);
        // Every row uses the same layout and ignores the view type. The holder captures the
        // listener that is current when the holder is created, so a listener set later reaches
        // only rows created afterwards.
        MemberViewHolder holder = new MemberViewHolder(listener, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupItem item = getItem(position);
        ((MemberViewHolder) holder).bind(this, item.getGroup());
    }

    /**
     * Returns null for a negative position or for one past the end of whichever list is active.
     * Example: with filteredItems holding 3 entries, position 3 returns null even if items holds
     * 10.
     */
    public GroupItem getItem(int position) {
        GroupItem item = null;
        if (position >= 0) {
            ArrayList<GroupItem> items = getFilteredItems();
            if (items != null) {
                if (position < items.size()) {
                    item = items.get(position);
                }
            } else {
                items = getItems();
                if (position < items.size()) {
                    item = items.get(position);
                }
            }
        }
        return item;
    }

    @Override
    public int getItemCount() {
        // A null filteredItems means no filter applies, so the count is the full list. An empty
        // non-null list means the filter matched nothing, and the count is 0.
        ArrayList<GroupItem> filteredItems = getFilteredItems();
        if (filteredItems != null) {
            return filteredItems.size();
        } else {
            return getItems().size();
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private ArrayList<GroupItem> getFilteredItems() {
        return filteredItems;
    }

    private void createFilter() {
        filter = new Filter() {

            // Text from the previous publish, used to skip repeated refreshes.
            CharSequence lastConstraint = null;

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Stays null for null or empty text, and publishResults reads null as clearing the
                // filter.
                FilterResults results = null;
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<GroupItem> filteredUsers = new ArrayList<GroupItem>();
                    results = new FilterResults();
                    // Matches keep the same order they have in items.
                    for (GroupItem item : getItems()) {
                        if (matches(item, constraint)) {
                            filteredUsers.add(item);
                        }
                    }
                    results.values = filteredUsers;
                    results.count = filteredUsers.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results clear the filter, so the full list shows again.
                filteredItems = results == null ? null : (ArrayList<GroupItem>) results.values;
                // A repeat of the same text with no filter in effect skips the refresh. For example,
                // publishing "" twice notifies only the first time.
                boolean changed = !TextUtils.equals(constraint, lastConstraint) || filteredItems != null;
                lastConstraint = constraint == null ? null : constraint;
                if (changed) {
                    notifyDataSetChanged();
                }
            }

        };
    }

    /**
     * Empty text matches every entry; otherwise the entry's own matches decides, given the text as
     * a String.
     */
    public boolean matches(GroupItem item, CharSequence constraint) {
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }
        return item.matches(constraint.toString());
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener listener;
        private CircularImageView avatar;
        private TextView nameText;

        public MemberViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MemberViewHolder.this.listener != null) {
                        // getAdapterPosition gives the row's current position and can be -1
                        // (NO_POSITION) while a change is pending. getItem returns null for that
                        // value.
                        MemberViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            avatar = (CircularImageView) itemView.findViewById(R.id.avatar);
            nameText = (TextView) itemView.findViewById(R.id.nameText);
        }

        public void bind(GroupMembersAdapter adapter, Group user) {

            // Set avatar
            Context context = avatar.getContext();
            // Passes the group, the adapter's shared default drawable and the list avatar size in
            // pixels to the loader.
            ImageLoader.INSTANCE.loadAvatar(user, context, avatar, adapter.getDefaultAvatar(),
                    context.getResources().getDimensionPixelSize(R.dimen.avatar_list_size));

            // Set name
            nameText.setText(user.getName());

        }

    }

}
