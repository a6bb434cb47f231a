/*
 * Shows a list of ListEntry rows in a RecyclerView: SpacerEntry rows get the spacer layout, and
 * every other row is cast to FieldEntry and filled in by FieldViewHolder. Binding decides per row
 * whether a separator closes a group of same-typed fields, formats date and anniversary values,
 * and shows the type icon and edit indicator from the entry's flags. Both holder kinds forward
 * clicks on their divider view to the shared ClickListener with the row's adapter position.
 * Holders copy the listener when they are created, so setListener has to run before the list is
 * first laid out.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.allara.teamwork.R;

public class FieldListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only holders created after this call see the new listener, because each holder keeps its own
     * reference.
     */
    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    protected ClickListener listener;

    protected Context context;
    /**
     * The list passed in is stored as is, and setItems swaps the reference without notifying, so
     * callers must notify the adapter after changing or replacing it.
     */
    protected ArrayList<ListEntry> items;
    protected LayoutInflater inflater;

    /**
     * Non-spacer rows use the base adapter's default type, 0, which onCreateViewHolder maps to the
     * field layout.
     */
    private static final int TYPE_SPACER = 1;


    public FieldListAdapter(Context context, ArrayList<ListEntry> items) {
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    public ArrayList<ListEntry> getItems() {
        return items;
    }

    public void setItems(ArrayList<ListEntry> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        ListEntry item = items.get(position);
        if (item instanceof SpacerEntry) return TYPE_SPACER;
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Any type other than TYPE_SPACER gets a field row, so a new row kind needs its own type
        // here and in getItemViewType.
        if (viewType == TYPE_SPACER) {
            view = inflater.inflate(R.layout.list_item_spacer, parent, false);
            viewHolder = new SpacerViewHolder(listener, view);
        }
        else {
            view = inflater.inflate(R.layout.list_item_field, parent, false);
            viewHolder = new FieldViewHolder(listener, view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Spacer rows need no binding; every other entry must be a FieldEntry, because both the
        // entry and its holder are cast below.
        ListEntry item = items.get(position);

        if (!(item instanceof SpacerEntry)) {
            boolean showSeparator = false;
            // The last row never gets a separator. Example: types PHONE, PHONE, EMAIL put a
            // separator under row 1 only; a following SpacerEntry also gives none.
            if (position != getItemCount() - 1) {
                ListEntry next = items.get(position + 1);
                // the next item starts another section
                showSeparator = next instanceof FieldEntry
                        && !(((FieldEntry)item).getField().getType().equals(((FieldEntry)next).getField().getType()));
            }
            // This cast holds because getItemViewType returned a non-spacer type for this same
            // position.
            FieldViewHolder fieldHolder = (FieldViewHolder)holder;
            fieldHolder.bind((FieldEntry) item, showSeparator, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class FieldViewHolder extends RecyclerView.ViewHolder {

        public View divider;
        public ImageView icon;
        public LinearLayout container;
        public TextView label;
        public TextView value;
        public ImageView indicator;
        public View separator;

        private ClickListener listener;

        public FieldViewHolder(ClickListener listener, View itemView) {
            super(itemView);

            this.listener = listener;

            // The divider view is the clickable area; getAdapterPosition can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            divider = itemView.findViewById(R.id.divider);
            divider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FieldViewHolder.this.listener != null) {
                        FieldViewHolder.this.listener.onPositionClick(getAdapterPosition());
                    }
                }
            });
            icon = (ImageView) itemView.findViewById(R.id.icon);
            container = (LinearLayout)itemView.findViewById(R.id.container);
            label = (TextView)itemView.findViewById(R.id.label);
            value = (TextView)itemView.findViewById(R.id.value);
            indicator = (ImageView)itemView.findViewById(R.id.menu);
            separator = itemView.findViewById(R.id.separator);
        }

        /**
         * The position is used only to choose the top padding at the end.
         */
        public void bind(FieldEntry item, boolean showSeparator, int position) {
            Context context = icon.getContext();
            CustomField field = item.getField();

            // Phone, email and address types get their own icon and any other type gets the url
            // icon; hidden entries use GONE, so the icon takes no space.
            if (item.isVisible()) {
                if (field.getType().equals("FIELD_PHONE"))
                    icon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.list_item_phone, R.color.colorPrimary));
                else if (field.getType().equals("FIELD_EMAIL"))
                    icon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.list_item_email, R.color.colorPrimary));
                else if (field.getType().equals("FIELD_ADDRESS"))
                    icon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.list_item_location, R.color.colorPrimary));
                else
                    icon.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.list_item_url, R.color.colorPrimary));
                icon.setVisibility(View.VISIBLE);
            }
            else {
                icon.setVisibility(View.GONE);
            }
            // With no value the field name is shown in the disabled look, and the second text view
            // below shows the name as well.
            if (TextUtils.isEmpty(field.getValue())) {
                label.setText(field.getName());
                label.setEnabled(false);
            }
            else {
                if (field.getType().equals("FIELD_DATE")) {
                    // Dates are stored as yyyy-MM-dd and parsed with Locale.US, then reformatted
                    // with the long date format in the device locale; if parsing fails, the raw
                    // text is shown instead.
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        Date date = sdf1.parse(field.getValue());
                        SimpleDateFormat sdf2 = new SimpleDateFormat(context.getString(R.string.date_format_long), Locale.getDefault());
                        String s1 =  sdf2 .format(date);
                        label.setText(s1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        label.setText(field.getValue());
                    }
                }
                else if (field.getType().equals("FIELD_ANNIVERSARY")) {
                    // Anniversaries are split on "-"; unless there are exactly two parts the date
                    // stays 1 January, and a part that fails to parse keeps its default of 1.
                    // Example: "3-14" gives month 3 and day 14.
                    String[] tokens = field.getValue().split("-");
                    int month = 1;
                    int day = 1;
                    if (tokens != null && tokens.length == 2) {
                        try {
                            month = Integer.valueOf(tokens[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            day = Integer.valueOf(tokens[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Calendar cal = Calendar.getInstance();
                    // Calendar months start at 0, hence month - 1; with the fixed leap year 2016,
                    // "2-29" resolves to 29 February.
                    cal.set(2016, month - 1, day);
                    SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_format_relative), Locale.getDefault());
                    String s1 =  sdf.format(cal.getTime());
                    label.setText(s1);
                }
                else {
                    label.setText(field.getValue());
                }
                label.setEnabled(true);
            }
            // The second text view always shows the field name, while the label shows the
            // formatted value.
            value.setText(field.getName());

            // The indicator shows only when the entry is editable and the field is not protected.
            if (item.isEditable()) {
                if (field.isProtected()) {
                    indicator.setVisibility(View.GONE);
                }
                else {
                    indicator.setVisibility(View.VISIBLE);
                }
            }
            else {
                indicator.setVisibility(View.GONE);
            }

            if (showSeparator) {
                separator.setVisibility(View.VISIBLE);
            }
            else {
                separator.setVisibility(View.GONE);
            }

            int top, bottom;
            // The first row gets 30dp of top padding and every other row 10dp; the bottom is
            // always 10dp, and the pixel values are truncated by the int cast.
            if (position == 0) {
                top = (int)ViewUtils.dpToPx(context,30);
                bottom = (int)ViewUtils.dpToPx(context,10);
            }
            else {
                top = (int)ViewUtils.dpToPx(context,10);
                bottom = (int)ViewUtils.dpToPx(context,10);
            }

            divider.setPadding(0, top, 0, bottom);
        }
    }

    /**
     * Binds no data; it only forwards clicks on its divider view to the listener with the adapter
     * position.
     */
    private static class SpacerViewHolder extends RecyclerView.ViewHolder {

        private ClickListener listener;

        public SpacerViewHolder(ClickListener listener, View itemView) {
            super(itemView);

            this.listener = listener;

            View divider = itemView.findViewById(R.id.divider);
            divider.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SpacerViewHolder.this.listener != null) {
                        SpacerViewHolder.this.listener.onPositionClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface ClickListener {
        void onPositionClick(int position);
    }
}
