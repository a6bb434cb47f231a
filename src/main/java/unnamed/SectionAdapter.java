/*
 * Wraps an ItemAdapter and inserts section header rows between its items. Headers live in a
 * SparseArray keyed by their adapter position: setSections sorts sections by wrapped position and
 * shifts each by the number of headers before it, and toAdapterPosition and toWrappedPosition
 * convert between the two numberings. Headers use view type 0, and wrapped view types are shifted
 * up by one. An observer on the wrapped adapter forwards each change and rebuilds the headers with
 * buildSections, which places "recent" and "older" headers from pinned items, a status item and
 * meta update times. While the wrapped adapter is empty, the row count is 0 and no headers appear.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import com.allara.teamwork.R;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Header holders copy this reference when created, so it should be set before the list is laid
     * out.
     */
    private ItemClickListener listener;

    private static final int TYPE_HEADER = 0;  // view type of the section headers; wrapped types are shifted by one


    private LayoutInflater inflater;
    /**
     * Must be an ItemAdapter, because the observer and onBindViewHolder cast it to one.
     */
    private RecyclerView.Adapter wrappedAdapter;
    /**
     * Key is the header's adapter position and the value is its Section; isSection depends on this
     * keying.
     */
    private SparseArray<Section> sections = new SparseArray<>();
    /**
     * Starts true and changes only in the observer callbacks; while false, getItemCount reports 0
     * even if sections exist.
     */
    private boolean hasData = true;
    private Context context;


    // Constructor for initialization
    public SectionAdapter(Context context, ItemAdapter wrappedAdapter) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.wrappedAdapter = wrappedAdapter;

        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // The change is forwarded first, then the headers are rebuilt with notify false,
                // so no second full refresh is sent.
                hasData = SectionAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionAdapter.this.notifyDataSetChanged();
                ItemAdapter ia2 = (ItemAdapter) SectionAdapter.this.wrappedAdapter;
                ArrayList<ListItem2> items = ia2.getItems();
                List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                Section[] sections = new Section[sectionList.size()];
                setSections(sectionList.toArray(sections), false);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasData = SectionAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
                ItemAdapter ia2 = (ItemAdapter) SectionAdapter.this.wrappedAdapter;
                ArrayList<ListItem2> items = ia2.getItems();
                List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                Section[] sections = new Section[sectionList.size()];
                setSections(sectionList.toArray(sections), false);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasData = SectionAdapter.this.wrappedAdapter.getItemCount() > 0;
                SectionAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
                ItemAdapter ia2 = (ItemAdapter) SectionAdapter.this.wrappedAdapter;
                ArrayList<ListItem2> items = ia2.getItems();
                List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                Section[] sections = new Section[sectionList.size()];
                setSections(sectionList.toArray(sections), false);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasData = SectionAdapter.this.wrappedAdapter.getItemCount() > 0;
                ItemAdapter ia2 = (ItemAdapter) SectionAdapter.this.wrappedAdapter;
                ArrayList<ListItem2> items = ia2.getItems();
                // Checks whether the rows just before and just after the removed range are
                // headers, using the section map as it stood before this removal.
                boolean q1 = isSection(positionStart - 1);
                boolean q2 = isSection(positionStart + itemCount);
                // Reduces to positionStart equal to the current row count, which is the wrapped
                // count after removal plus the old headers. Example: 4 items left and 2 headers
                // give 6, so a removal starting at 6 counts as last.
                boolean lastElement = !hasData || positionStart + itemCount == getItemCount() + itemCount;
                // A header on each side means the removed range was a whole section, so its now
                // empty header goes too.
                if (q1 && q2) {
                    // also remove the header in front of the removed range
                    SectionAdapter.this.notifyItemRangeRemoved(positionStart - 1, itemCount + 1);
                    List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                    Section[] sections = new Section[sectionList.size()];
                    setSections(sectionList.toArray(sections), false);
                }
                else if (q1 && lastElement) {
                    SectionAdapter.this.notifyItemRangeRemoved(positionStart - 1, itemCount + 1);
                    List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                    Section[] sections = new Section[sectionList.size()];
                    setSections(sectionList.toArray(sections), false);
                }
                else {
                    // Otherwise only the removed rows themselves are reported.
                    SectionAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
                    List<Section> sectionList = buildSections(SectionAdapter.this.context, items);
                    Section[] sections = new Section[sectionList.size()];
                    setSections(sectionList.toArray(sections), false);
                }
            }
        });
    }

    // Inflates a section header for TYPE_HEADER, otherwise delegates to the wrapped adapter
    // with the view type shifted back by one

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View holderView;

        // Inflate the section header layout
        if (viewType == TYPE_HEADER) {
            holderView = inflater.inflate(R.layout.list_item_section_header, parent, false);
            // The header holder receives the listener as it is now.
            holder = new SectionHeaderHolder(holderView, listener);
        }
        else {
            // Delegate to wrapped adapter
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
        return holder;
    }

    //Method for binding the data to the views
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Headers are found by adapter position; an item's continuation is false only when a
        // header follows directly, so the last item of the list, having no header after it, gets
        // true.
        if (isSection(position)) {
            Section section = sections.get(position);
            ((SectionHeaderHolder) holder).bind(section);
        }
        else {
            boolean continuation = !isSection(position+1);
            ((ItemAdapter) wrappedAdapter).bindItem(holder, toWrappedPosition(position), continuation);
        }
    }

    //This method return the Stable ID of the View, Just pass the current Position and return
    @Override
    public long getItemId(int position) {
        // Items keep their wrapped ids; headers get Integer.MAX_VALUE minus their index in the
        // map, so the first header is 2147483647 and the second 2147483646.
        long id = !isSection(position) ? wrappedAdapter.getItemId(toWrappedPosition(position)) :
                Integer.MAX_VALUE - sections.indexOfKey(position);
        return id;
    }

    // This method Returns the total No of items in the List
    // Add the total No of sections to total no of items
    @Override
    public int getItemCount() {
        // Each header adds one row to the wrapped count.
        return hasData ? wrappedAdapter.getItemCount() + sections.size() : 0;
    }

    // This method will check whether the Position contains header or Item.
    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? TYPE_HEADER : wrappedAdapter.getItemViewType(toWrappedPosition(position)) + 1;
    }

    /**
     * Clears the old headers and sorts the given array in place by wrapped position. Each header's
     * adapter position is its wrapped position plus the headers before it: sections at 0 and 3
     * land at rows 0 and 4, with items 0 to 2 at rows 1 to 3. Two sections at the same position
     * land on consecutive rows.
     */
    public void setSections(Section[] sections, boolean notify) {
        this.sections.clear();
        Arrays.sort(sections, new Comparator() {
            @Override
            public int compare(Object o, Object o1) {
                return compareSections((Section)o, (Section)o1);
            }

            public int compareSections(Section o1, Section o2) {
                return (o1.position == o2.position ? 0 : (o1.position < o2.position ? -1 : 1));
            }
        });

        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            section.adapterPosition = section.position + offset;
            this.sections.append(section.adapterPosition, section);
            offset++;
        }

        if (notify)
            notifyDataSetChanged();
    }

    /**
     * Counts headers at or before the wrapped position; this relies on the map keeping keys
     * ascending. Example: headers at wrapped 0 and 3 map wrapped 3 to row 5.
     */
    public int toAdapterPosition(int wrappedPosition)
    {
        int offset = 0; // offset position for the headers we're adding
        int i;
        for (i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).position <= wrappedPosition)
                offset++;
            else
                break;
        }

        return wrappedPosition + offset;
    }

    /**
     * Returns -1 for a header row, and otherwise subtracts the headers at or before the row.
     * Example: headers at rows 0 and 4 map row 5 back to wrapped 3.
     */
    public int toWrappedPosition(int adapterPosition)
    {
        if (isSection(adapterPosition)) return -1;

        int offset = 0; // offset position for the headers we're adding
        int i;
        for (i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).adapterPosition <= adapterPosition)
                offset--;
            else
                break;
        }

        return adapterPosition + offset;
    }

    public boolean isSection(int position) {
        return sections.get(position) != null;
    }

    // Inner class to represent a section item view
    public static class SectionHeaderHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
        public ItemClickListener listener;

        // Constructor for initialization
        public SectionHeaderHolder(View itemView, ItemClickListener listener) {
            super (itemView);

            this.listener = listener;
            titleView = (TextView)itemView.findViewById(R.id.section_title);
            subtitleView = (TextView)itemView.findViewById(R.id.section_subtitle);
            // Subtitle clicks report onItemClick with the header's adapter position.
            subtitleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                if (SectionHeaderHolder.this.listener != null)
                    SectionHeaderHolder.this.listener.onItemClick(view, getAdapterPosition());
                }
            });
        }

        // bind method used to attach the data for updating the views
        public void bind(Section section) {
            // The tag lets whoever receives the click read the Section from the clicked view.
            subtitleView.setTag(section);
            titleView.setText(section.title);
            // A null or empty subtitle hides the view rather than showing blank text.
            if (!TextUtils.isEmpty(section.subtitle)) {
                subtitleView.setText(section.subtitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
            else {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * position is the wrapped index the header sits before; adapterPosition is filled in by
     * setSections.
     */
    public static class Section {
        CharSequence title;
        String subtitle;
        int position, adapterPosition;

        public Section(int position, CharSequence title, String subtitle) {
            this.position = position;
            this.title = title;
            this.subtitle = subtitle;
        }

        public CharSequence getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }


    public interface ItemClickListener {
        void onItemSelected(View view, int position);
        void onItemClick(View view, int position);
    }

    // Builds the headers: one at the first item after the pinned items and, if an item older
    // than a week follows, a second one in front of it. A status item ends the search.
    public static List<Section> buildSections(Context context, ArrayList<ListItem2> items) {

        // Always returns at least one header, even for an empty list.
        List<Section> sections = new ArrayList<Section>();
        // Ends as the index of the last leading PinnedItem, or -1 when the list does not start
        // with one.
        int pinnedSectionStartPosition = -1;
        int pinnedSectionEndPosition;
        // advance to the end of pinned items
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            ListItem2 item = items.get(i);
            if (item instanceof PinnedItem) {
                // remember the last pinned item
                pinnedSectionStartPosition = i;
            }
            else {
                break; // done
            }
        }
        pinnedSectionEndPosition = pinnedSectionStartPosition;

        long currentDate = new Date().getTime();
        // A duration of 604,800,000 ms, compared against the age of each update time.
        long aweekago = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
        // Example: pinned items at 0 and 1 give a start of 2; with no pinned items the scan starts
        // at 0.
        int startPosition = (pinnedSectionEndPosition >= 0 ? pinnedSectionEndPosition+1 : 0);
        int endPosition = -1;
        int statusPosition = -1;
        // A StatusItem stops the scan; so does the first MetaItem updated more than a week ago,
        // with endPosition counted from startPosition. MetaItems without an update time and other
        // item types are passed over.
        for (i = startPosition; i < items.size(); i++) {
            ListItem2 item = items.get(i);
            if (item instanceof StatusItem) {
                statusPosition = i;
                break;
            }
            else if (item instanceof MetaItem) {
                MetaItem mi = (MetaItem) item;
                if (mi.getMeta().getUpdatedAt() != null) {
                    if (currentDate - mi.getMeta().getUpdatedAt().getTime() > aweekago) {
                        endPosition = i - startPosition;
                        break;
                    }
                }
            }
        }
        // A StatusItem at index 0 yields 0 and falls through to the time-based branch.
        if (statusPosition > 0) {
            sections.add(new Section(statusPosition, context.getResources().getString(R.string.section_recent), null));
        }
        else {
            // 0 means the first scanned item is already old, giving only an "older" header. A
            // positive value splits the list: start 2 and offset 3 give "recent" at 2 and "older"
            // at 5. -1 gives only "recent".
            if (endPosition == 0) {
                sections.add(new Section(startPosition, context.getResources().getString(R.string.section_older), null));
            }
            else if (endPosition > 0) {
                sections.add(new Section(startPosition, context.getResources().getString(R.string.section_recent), null));
                sections.add(new Section(startPosition + endPosition, context.getResources().getString(R.string.section_older), null));
            }
            else {
                sections.add(new Section(startPosition, context.getResources().getString(R.string.section_recent), null));
            }
        }

        return sections;
    }
}
