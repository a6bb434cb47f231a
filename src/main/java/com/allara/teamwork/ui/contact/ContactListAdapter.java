/*
 * Adapter over one of two row types, chosen by constructor. It also serves as the Filter, the
 * scroll listener and the pinned header source of a PinnedHeaderListView. Every position lookup
 * goes through visibleItems, so rows, section headers and pinned headers all follow the filtered
 * list once publishResults sets it. The filter always searches the full items list and stores the
 * query for highlighting. Section letters are recomputed from display names on each call, so items
 * must be sorted by name for the grouping to hold.
 */
package com.allara.teamwork.ui.contact;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.view.list.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AliasedContactItem;
import unnamed.Contact;
import unnamed.ContactItem;
import unnamed.CustomField;
import unnamed.Filterable2;
import unnamed.ImageLoader;
import unnamed.LetterAvatarDrawable;
import unnamed.Selectable;
import unnamed.ViewUtils;

/**
 * Lists contacts, AliasedContactItem rows (name and alias) or ContactItem rows (name and first
 * phone, with an action button for the phone popup), grouped under the first letter of the
 * name, with that letter pinned at the top of a PinnedHeaderListView. Selected rows get the
 * selection background. While filteredItems is non-null it replaces items.
 */
public class ContactListAdapter extends BaseAdapter implements Filterable, AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemActionClick(View view, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds AliasedContactItem or ContactItem. contactOf treats anything not aliased as
     * ContactItem, and the filter casts every element to Filterable2.
     */
    private ArrayList<?> items;
    /**
     * Written only in publishResults; an empty query sets it back to null.
     */
    private ArrayList<Object> filteredItems;
    /**
     * The last published query, used only to highlight matches in names and details.
     */
    private String constraint;
    private boolean showAction;
    private int displayMode;
    /**
     * These hold colour values, not resource ids. A 0 highlight or icon colour means none is
     * applied, and a 0 selection colour leaves a transparent background.
     */
    private int selectionBackgroundColor;
    private int highlightColor;
    private int iconColor;
    private ItemClickListener listener;
    private Filter filter;

    public ContactListAdapter(Context context, ArrayList<AliasedContactItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        createFilter();
    }

    /**
     * With showAction, each row shows the action button, reported through onItemActionClick.
     */
    public ContactListAdapter(Context context, ArrayList<ContactItem> items, boolean showAction) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.showAction = showAction;
        createFilter();
    }

    /**
     * Does not notify the view or rerun the filter. Call notifyDataSetChanged, and filter again
     * while a query is active, since filteredItems still holds entries of the old list.
     */
    public void setItems(ArrayList<?> items) {
        this.items = items;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setSelectionBackgroundColor(int color) {
        this.selectionBackgroundColor = color;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setIconColor(int color) {
        this.iconColor = color;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    private ArrayList<?> visibleItems() {
        return filteredItems != null ? filteredItems : items;
    }

    @Override
    public int getCount() {
        return visibleItems().size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are recycled, so every view below is set in both branches of each case.
        if (view == null) {
            view = inflater.inflate(R.layout.li_contact, parent, false);
        }
        Object item = getItem(position);
        Contact contact = contactOf(item);

        TextView headerView = (TextView) view.findViewById(R.id.row_header);
        String section = sectionOf(position);
        // The letter shows only on the first row of its section; e.g. Anna, Ben, Bob give headers
        // A and B and none on Bob.
        if (position == 0 || !section.equals(sectionOf(position - 1))) {
            headerView.setText(section);
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        ImageView avatarView = (ImageView) view.findViewById(R.id.contactAvatar);
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size);
        // With an avatar url the loader fetches the picture; otherwise a letter avatar is drawn
        // from the id and display name.
        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
            ImageLoader.INSTANCE.loadAvatar(contact, context, avatarView,
                    ViewUtils.getCheckDrawable(context.getResources()), avatarSize);
        } else {
            avatarView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, contact.getTbId(),
                    false, contact.getDisplayName()));
        }

        TextView nameView = (TextView) view.findViewById(R.id.contactName);
        nameView.setText(highlight(contact.getDisplayName()));

        TextView detailView = (TextView) view.findViewById(R.id.txtInfo);
        String detail = null;
        if (item instanceof AliasedContactItem) {
            detail = ((AliasedContactItem) item).getAlias();
        } else if (item instanceof ContactItem && ((ContactItem) item).getParticipants().size() > 0) {
            CustomField phone = ((ContactItem) item).getParticipants().get(0);
            detail = phone.getName() + ": " + phone.getValue();
        }
        if (!TextUtils.isEmpty(detail)) {
            detailView.setText(highlight(detail));
            detailView.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.GONE);
        }

        ImageView actionView = (ImageView) view.findViewById(R.id.viewItemClick);
        if (showAction) {
            actionView.setVisibility(View.VISIBLE);
            if (iconColor != 0) {
                actionView.setColorFilter(iconColor);
            }
            // A new listener is set on every bind so it captures this row's current position.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemActionClick(v, position);
                    }
                }
            });
        } else {
            actionView.setVisibility(View.GONE);
        }

        View row = view.findViewById(R.id.contactRow);
        boolean selected = item instanceof Selectable && ((Selectable) item).getSelected();
        row.setBackgroundColor(selected ? selectionBackgroundColor : 0);
        if (listener != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, position);
                }
            });
        } else {
            // Without a listener the list view's own item click handles the row.
            row.setOnClickListener(null);
            // setOnClickListener marks a view clickable even for null, so clickability is turned
            // off explicitly.
            row.setClickable(false);
        }
        return view;
    }

    private CharSequence highlight(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Highlighting needs both a query and a highlight colour; otherwise the text comes back
        // unstyled.
        if (!TextUtils.isEmpty(constraint) && highlightColor != 0) {
            return ViewUtils.highlightForegroundColor(constraint, builder, highlightColor);
        }
        return builder;
    }

    private static Contact contactOf(Object item) {
        if (item instanceof AliasedContactItem) {
            return ((AliasedContactItem) item).getContact();
        }
        return ((ContactItem) item).getContact();
    }

    /**
     * The upper-case first letter of the name, or "#" when it does not start with a letter.
     */
    private String sectionOf(int position) {
        String name = contactOf(getItem(position)).getDisplayName();
        // Digits, symbols and empty names all go under "#"; e.g. "3M" and "" both give "#".
        if (TextUtils.isEmpty(name) || !Character.isLetter(name.charAt(0))) {
            return "#";
        }
        // Upper-cased in the device locale, so "émile" gives "É".
        return name.substring(0, 1).toUpperCase(Locale.getDefault());
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (position < 0 || position >= getCount()) {
            return PINNED_HEADER_GONE;
        }
        // When the next row starts a new section the header is pushed up so the next letter can
        // replace it. The last row never pushes.
        if (position + 1 < getCount() && !sectionOf(position).equals(sectionOf(position + 1))) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView title = (TextView) header.findViewById(R.id.header);
        title.setText(sectionOf(position));
        // alpha is divided by 255f to get the view alpha; e.g. 255 gives 1.0 and 128 about 0.5.
        header.setAlpha(alpha / 255f);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll tells the list which row is first so it can reposition the pinned header.
        // This works only if the adapter is also set as the list's scroll listener.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private void createFilter() {
        // performFiltering runs on a worker thread and publishResults on the UI thread, so only
        // publishResults changes the adapter's fields.
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence seq) {
                // An empty query gives null results, which shows the whole list again.
                if (seq == null || seq.length() == 0) {
                    return null;
                }
                ArrayList<Object> matches = new ArrayList<>();
                // Searches the full items list, never a previous result, so both narrowing and
                // widening a query work.
                for (Object item : items) {
                    if (((Filterable2) item).matches(seq.toString())) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence seq, FilterResults results) {
                // The query is stored before notifying so highlight sees it when rows redraw.
                constraint = seq != null ? seq.toString() : null;
                // Null results, from an empty query, bring back the full list.
                filteredItems = results == null ? null : (ArrayList<Object>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
