/*
 * Shows a list of LandingAccount entries in a RecyclerView, one row per entry, and narrows that
 * list by a search text. Each row shows a name taken from the entry's field map. Two references
 * are kept. One is the full list given by the constructor or setItems, which the filter always
 * searches. The other is the displayed list, which binding, counting and getItems use and which
 * publishResults replaces with the filter's output. Row clicks reach the listener with a position
 * in the displayed list, so callers must look the entry up through getItems.
 */
package com.allara.teamwork.ui.landing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;

public class CcListAdapter
        extends RecyclerView.Adapter<CcListAdapter.CcViewHolder>
        implements Filterable
{
    private Context context;
    private LayoutInflater inflater;
    private CcListAdapter.OnItemClickListener listener;
    /**
     * items is the displayed list and filteredItems the full one. Both start as the same object,
     * and setItems makes them the same again, which drops any earlier filter result.
     */
    private ArrayList<LandingAccount> items, filteredItems;

    /**
     * The listener is copied into each holder when the holder is created. It must therefore be set
     * before the RecyclerView first creates rows, because holders made earlier keep the old value.
     */
    public void setListener(CcListAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }
    public void setItems(ArrayList<LandingAccount> items) {
        this.items = this.filteredItems = items;
    }
    public ArrayList<LandingAccount> getItems() {
        return items;
    }

    public CcListAdapter(Context context, ArrayList<LandingAccount> items) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = this.filteredItems = items;
    }

    @Override
    public CcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cacontact_item, parent, false);
        CcViewHolder holder = new CcViewHolder(listener, view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CcViewHolder holder, int position) {
        // Reads from the displayed list, so positions agree with what getItemCount reports after
        // filtering.
        LandingAccount userInfo = items.get(position);
        holder.bind(userInfo);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<LandingAccount> filtered = new ArrayList<>();
                if (!TextUtils.isEmpty(constraint)) {
                    String text = constraint.toString().toLowerCase();
                    // Always searches the full list, so each query starts from all entries rather
                    // than from the previous result. For example, typing "ab" and then deleting
                    // back to "a" widens the result again.
                    for(LandingAccount data : filteredItems) {
                        if (matches(text, data)) {
                            filtered.add(data);
                        }
                    }
                } else {
                    // An empty or null query returns the full list object itself, which shows
                    // every entry again.
                    filtered = filteredItems;
                }
                results.count = filtered.size();
                results.values = filtered;
                return results;
            }

            private boolean matches(CharSequence key, LandingAccount data) {
                // A field value matches when its lowercased form contains the lowercased query, so
                // "ann" matches a value "Joanne". The name is checked afterwards as it is, without
                // lowercasing.
                ArrayList<String> values = new ArrayList<>(data.getFields().values());
                for(String value: values){
                    if (value.toLowerCase().contains(key))
                        return true;
                }
                if (data.getName().contains(key)) {
                    return true;
                }
                return false;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the main thread after performFiltering, so the displayed
                // list is swapped and redrawn there.
                items = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class CcViewHolder extends RecyclerView.ViewHolder {
        public CcListAdapter.OnItemClickListener listener;
        public TextView nameText;

        public CcViewHolder(final CcListAdapter.OnItemClickListener listener, View v) {
            super(v);
            this.listener = listener;
            // The position is read at click time, not at bind time, so it follows later changes to
            // the displayed list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CcViewHolder.this.listener != null) {
                        CcViewHolder.this.listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            nameText = (TextView)v.findViewById(R.id.name_text);
        }

        public void bind(LandingAccount user) {
            Context context = nameText.getContext();
            // The display name is looked up in the field map under the resolved text of the
            // teacher_name string resource.
            String nameKey = context.getString(R.string.teacher_name);
            String userName = user.getFields().get(nameKey);

            nameText.setText(userName);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }
}
