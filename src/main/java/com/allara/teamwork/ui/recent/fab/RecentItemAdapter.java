/*
 * Backs the recent-calls RecyclerView with a full list of RecentItem rows and an optional filtered
 * list. While filteredItems is null, every count and lookup reads the full list. A filter run on
 * non-empty text fills filteredItems with the rows whose matches() accepts that text, and empty
 * text sets filteredItems back to null. Each holder passes clicks to the ItemClickListener with
 * its current adapter position, and bind() fills the avatar, the name and a subtitle giving the
 * field label and how long ago the call was. setListener has to be called before any holder is
 * created, because each holder keeps the listener it was built with.
 */
package com.allara.teamwork.ui.recent.fab;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.Contact;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class RecentItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * 24 hours converted to milliseconds is 86,400,000.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);

    private ArrayList<RecentItem> items;
    private ArrayList<RecentItem> filteredItems;
    private Context context;
    private LayoutInflater inflater;
    private ItemClickListener listener;
    private Drawable placeholder;
    private Filter filter;


    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }


    public RecentItemAdapter(Context context, ArrayList<RecentItem> items) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same drawable serves as the loading placeholder for remote avatars and as the avatar
        // for rows with no contact.
        this.placeholder = ViewUtils.getCheckDrawable(context.getResources());

        this.items = items;
        createFilter();
    }

    public ArrayList<RecentItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<RecentItem> items) {
        // This swaps only the full list. It leaves filteredItems unchanged and does not notify, so
        // the caller must call notifyDataSetChanged.
        this.items = items;
    }


    public Drawable getPlaceholder() {
        return placeholder;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.li_contact, parent, false);
        ItemViewHolder holder = new ItemViewHolder(listener, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecentItem item = getItem(position);
        ItemViewHolder iholder = (ItemViewHolder)holder;
        iholder.bind(item, position);
    }

    /**
     * It reads the same list that getItemCount counts, so positions always agree. A negative
     * position, such as the -1 that getAdapterPosition reports for a detached holder, or one past
     * the end returns null instead of throwing.
     */
    public RecentItem getItem(int position) {
        RecentItem item = null;
        int count = 0;
        if (position >= 0) {
            ArrayList<RecentItem> fitems = getFilteredItems();
            if (fitems != null) {
                count = fitems.size();
                if (position < count) {
                    item = fitems.get(position);
                }
            }
            else {
                ArrayList<RecentItem> citems = getItems();
                count = citems.size();
                if (position < count) {
                    item = citems.get(position);
                }
            }
        }
        return item;
    }

    @Override
    public int getItemCount() {
        ArrayList<RecentItem> fitems = getFilteredItems();
        if (fitems != null) {
            return fitems.size();
        } else {
            ArrayList<RecentItem> citems = getItems();
            return citems.size();
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private ArrayList<RecentItem> getFilteredItems() {
        return filteredItems;
    }


    private void createFilter() {
        filter = new Filter() {
            // Kept inside the filter object across runs, so publishResults can compare the new
            // text with the previous one.
            CharSequence lastSequence = null;

            @Override
            protected FilterResults performFiltering(CharSequence seq) {
                FilterResults filterResults = null;
                // Returning null results is the signal that makes publishResults clear
                // filteredItems and show the full list.
                if (seq == null || seq.length() == 0) {
                    return filterResults;
                }
                ArrayList<RecentItem> filteredList = new ArrayList<>();
                filterResults = new FilterResults();

                // Filter runs this on its own worker thread and scans the full list as it is at
                // that moment.
                for (RecentItem item : getItems()) {
                    if (matchesFilter(item, seq)) {
                        filteredList.add(item);
                    }
                }

                filterResults.values = filteredList;
                filterResults.count = filteredList != null ? filteredList.size() : 0;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence seq, FilterResults results) {
                // Null results clear the filter. Otherwise the matched list becomes the filtered
                // list.
                filteredItems = results == null ? null : (ArrayList<RecentItem>) results.values;
                // A repeat of the same text with no filter in effect skips the notify. Filtering
                // the same text again gives new matches, so it notifies.
                boolean changed = !TextUtils.equals(seq, lastSequence) || filteredItems != null;
                lastSequence = seq != null ? seq : null;

                if (changed) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    public boolean matchesFilter(RecentItem item, CharSequence constraint) {
        // Empty text matches every item, so matches() never sees empty text from this adapter.
        return TextUtils.isEmpty(constraint) || item.matches(constraint.toString());
    }


    class ItemViewHolder extends RecyclerView.ViewHolder {
        public CircularImageView avatar;
        public TextView nameView;
        public TextView detailView;
        public View clickArea;

        private ItemClickListener listener;

        public ItemViewHolder(ItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ItemViewHolder.this.listener != null) {
                        // The position is read when the click happens, so it reflects the row's
                        // current place after any filter change.
                        ItemViewHolder.this.listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });

            avatar = (CircularImageView)itemView.findViewById(R.id.contactAvatar);
            nameView = (TextView)itemView.findViewById(R.id.contactName);
            detailView = (TextView)itemView.findViewById(R.id.txtInfo);

            clickArea = itemView.findViewById(R.id.viewItemClick);
        }

        public void bind(RecentItem item, int pos) {
            Context context = avatar.getContext();

            Contact contact = item.getContact();
            // The size is in pixels, and the image loader and the letter avatar both use it as
            // their square size.
            int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size);

            if (contact != null) {
                // A contact with an avatar URL loads it into the view. A contact without one gets
                // a letter avatar built from its tbId and display name. A row with no contact
                // shows the placeholder.
                if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                    ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
                            .placeholder(placeholder)
                            .resize(avatarSize, avatarSize)
                            .centerCrop()
                            .into(avatar);
                }
                else {
                    Drawable dr = new LetterAvatarDrawable(context, avatarSize, contact.getTbId(), false, contact.getDisplayName());
                    avatar.setImageDrawable(dr);
                }
            } else {
                avatar.setImageDrawable(placeholder);
            }

            // A row without a contact shows the dialed number as its title.
            String name = contact != null ? contact.getDisplayName() : item.getPhone().getValue();
            nameView.setText(name);

            // Subtitle
            String detail = "";
            String label = item.getPhone().getName();
            Date date = new Date();
            // For a call 90 minutes ago, diff is 5,400,000 ms, hours is 1 and the subtitle shows
            // the label, 1 and the hours string. For a call 45 minutes ago, hours is 0, so 45 is
            // shown with the minutes string.
            long diff = date.getTime() - item.getTime().getTime();
            // A call exactly 24 hours ago still counts as recent, because the test uses <=.
            if (diff <= ONE_DAY_MILLIS) {
                long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
                if (hours > 0) {
                    detail = label + ", " + hours + " " +
                            RecentItemAdapter.this.context.getString(R.string.hours);
                } else {
                    detail = label + ", " +
                            TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) + " " +
                            RecentItemAdapter.this.context.getString(R.string.minutes);
                }
            } else {
                // Calls older than a day show a date formatted with the pattern from the
                // timeFormatDate resource in the default locale.
                String format = RecentItemAdapter.this.context.getString(R.string.timeFormatDate);
                SimpleDateFormat format1 = new SimpleDateFormat(format, Locale.getDefault());
                detail = label + ", " + format1.format(item.getTime());
            }
            detailView.setText(detail);
        }

    }


    /**
     * Implemented by RecentCallsFragment, which turns a click into a recorded call event and a
     * dial.
     */
    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }
}
