/*
 * Renders a mixed list of GroupItem rows in a RecyclerView. getItemViewType maps each item's
 * runtime class to one of eight type codes, and onCreateViewHolder inflates a layout and holder
 * for each code. onBindViewHolder then casts the holder back by testing the item's class in the
 * same order, so the two chains have to stay aligned. Every clickable holder forwards taps to one
 * OnItemClickListener with the adapter position and a null action. Holders read adapter state such
 * as showHeaders, maxSelection and the default avatar during bind.
 */
package com.allara.teamwork.ui.group;

import com.allara.teamwork.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.ui.view.CircularImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.ImageLoader;
import unnamed.ViewUtils;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the codes returned by getItemViewType and switched on in onCreateViewHolder. They
     * only need to be distinct.
     */
    private static final int TYPE_TOGGLE = 0;
    private static final int TYPE_MEMBER = 1;
    private static final int TYPE_CONTACT = 2;
    private static final int TYPE_HEADER = 3;
    private static final int TYPE_CLICKABLE = 4;
    private static final int TYPE_INVITE = 5;
    private static final int TYPE_DIVIDER = 6;
    private static final int TYPE_FOOTER = 7;

    private LayoutInflater inflater;

    private Context context;

    private AccountInfo session;

    /**
     * Each holder copies this listener when it is created. A later setListener only reaches
     * holders created after the call, and already created holders keep the old value.
     */
    protected OnItemClickListener listener;

    private boolean selectable;

    /**
     * This value appears in the header row text. For example, 5 gives the members label followed
     * by " (5)".
     */
    private int maxSelection;

    /**
     * Built once in the constructor and passed to ImageLoader for every contact row.
     */
    private Drawable defaultAvatar;

    private boolean showDividers;

    /**
     * ToggleViewHolder.bind reads this flag: the switch is enabled when it is true and disabled
     * otherwise.
     */
    private boolean showHeaders;

    /**
     * The caller's list is held by reference, so getItems hands out the same list and edits to it
     * change what the adapter reports.
     */
    private ArrayList<GroupItem> items;

    public interface OnItemClickListener {
        /**
         * Every holder in this adapter passes null for action. position comes from
         * getAdapterPosition at tap time.
         */
        void onItemClick(View v, int position, String action);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public GroupAdapter(Context context, AccountInfo session, ArrayList<GroupItem> items, int maxSelection) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.session = session;
        this.items = items;
        this.maxSelection = maxSelection;

        defaultAvatar = ViewUtils.getCheckDrawable(context.getResources());
    }

    public AccountInfo getSession() {
        return session;
    }

    public ArrayList<GroupItem> getItems() {
        return items;
    }

    /**
     * This only swaps the reference and calls no notify method.
     */
    public void setItems(ArrayList<GroupItem> items) {
        this.items = items;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public int getMaxSelection() {
        return maxSelection;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    public boolean isShowDividers() {
        return showDividers;
    }

    public void setShowDividers(boolean showDividers) {
        this.showDividers = showDividers;
    }

    public boolean isShowHeaders() {
        return showHeaders;
    }

    public void setShowHeaders(boolean showHeaders) {
        this.showHeaders = showHeaders;
    }

    public Drawable getDefaultAvatar() {
        return defaultAvatar;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View itemView;

        switch (viewType) {
            case TYPE_TOGGLE:
                itemView = inflater.inflate(R.layout.list_item_group_toggle, parent, false);
                viewHolder = new ToggleViewHolder(listener, itemView);
                break;
            case TYPE_MEMBER:
                itemView = inflater.inflate(R.layout.list_item_group_field, parent, false);
                viewHolder = new FieldViewHolder(listener, itemView);
                break;
            case TYPE_CONTACT:
                itemView = inflater.inflate(R.layout.list_item_group_contact, parent, false);
                viewHolder = new ContactViewHolder(listener, itemView);
                break;
            case TYPE_HEADER:
                itemView = inflater.inflate(R.layout.list_item_group_header, parent, false);
                viewHolder = new SpacerViewHolder(listener, itemView);
                break;
            case TYPE_CLICKABLE:
                itemView = inflater.inflate(R.layout.list_item_group_clickable, parent, false);
                viewHolder = new ClickableViewHolder(listener, itemView);
                break;
            case TYPE_INVITE:
                itemView = inflater.inflate(R.layout.list_item_group_invite, parent, false);
                viewHolder = new DividerViewHolder(listener, itemView);
                break;
            case TYPE_DIVIDER:
                itemView = inflater.inflate(R.layout.list_item_group_divider, parent, false);
                viewHolder = new ButtonViewHolder(listener, itemView);
                break;
            case TYPE_FOOTER:
                itemView = inflater.inflate(R.layout.list_item_group_footer, parent, false);
                viewHolder = new FooterViewHolder(listener, itemView);
                break;
            default:
                itemView = inflater.inflate(R.layout.list_item_group_toggle, parent, false);
                viewHolder = new ToggleViewHolder(listener, itemView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GroupItem item = items.get(position);

        if (item instanceof GroupInviteItem) {

        }
        else if (item instanceof GroupToggleItem) {
            ((ToggleViewHolder)holder).bind(this, (GroupToggleItem)item);
        }
        else if (item instanceof GroupMemberItem) {
            ((FieldViewHolder)holder).bind((GroupMemberItem)item, position);
        }
        else if (item instanceof GroupContactItem) {
            ((ContactViewHolder)holder).bind(this, (GroupContactItem)item);
        }
        else if (item instanceof GroupHeaderItem) {
            ((SpacerViewHolder)holder).bind(this);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        GroupItem item = items.get(position);
        if (item instanceof GroupInviteItem) {
            type = TYPE_INVITE;
        }
        else if (item instanceof GroupToggleItem) {
            type = TYPE_TOGGLE;
        }
        else if (item instanceof GroupMemberItem) {
            type = TYPE_MEMBER;
        }
        else if (item instanceof GroupContactItem) {
            type = TYPE_CONTACT;
        }
        else if (item instanceof GroupHeaderItem) {
            type = TYPE_HEADER;
        }
        else if (item instanceof ClickableItem) {
            type = TYPE_CLICKABLE;
        }
        else if (item instanceof GroupDividerItem) {
            type = TYPE_DIVIDER;
        }
        else if (item instanceof FooterItem) {
            type = TYPE_FOOTER;
        }
        else {
            type = TYPE_TOGGLE;
        }

        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Used for TYPE_INVITE rows. Only the invite button inside the row reports a click, not the
     * row itself.
     */
    private static class DividerViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener listener;

        public DividerViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            itemView.findViewById(R.id.group_invite_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row is
                        // being removed or its layout is pending, so the listener has to handle
                        // -1.
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });
        }
    }

    /**
     * Taps on the row go to the listener. The switch itself has no listener attached here.
     */
    private static class ToggleViewHolder  extends RecyclerView.ViewHolder {

        private SwitchCompat toggleView;

        private View rowView;

        private OnItemClickListener listener;

        public ToggleViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;

            rowView = itemView.findViewById(R.id.group_toggle_row);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });

            toggleView = (SwitchCompat) itemView.findViewById(R.id.group_toggle_switch);
        }

        /**
         * Both enabled and checked are set on every bind because holders are recycled and would
         * otherwise keep the previous row's switch state.
         */
        public void bind(GroupAdapter adapter, GroupToggleItem item) {
            if (adapter.isShowHeaders()) {
                toggleView.setEnabled(true);
            }
            else {
                toggleView.setEnabled(false);
            }
            toggleView.setChecked(item.isEnabled());
        }
    }

    /**
     * Shows one CustomField from a GroupMemberItem. Icon, value, label, arrow, title, divider and
     * padding are all set on every bind so that a recycled row carries nothing over.
     */
    private static class FieldViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public View rowView;

        public ImageView iconView;

        public LinearLayout iconContainer;

        public TextView valueView;

        public TextView labelView;

        public ImageView arrowView;

        public View dividerView;

        private OnItemClickListener listener;

        public FieldViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);

            this.listener = listener;
            titleView = (TextView)itemView.findViewById(R.id.group_field_title);

            rowView = itemView.findViewById(R.id.group_field_row);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });

            iconView = (ImageView)itemView.findViewById(R.id.group_field_icon);
            iconContainer = (LinearLayout) itemView.findViewById(R.id.group_field_icon_container);
            valueView = (TextView)itemView.findViewById(R.id.group_field_value);
            labelView = (TextView)itemView.findViewById(R.id.group_field_label);
            arrowView = (ImageView)itemView.findViewById(R.id.group_field_arrow);
            dividerView = (View)itemView.findViewById(R.id.group_field_divider);
        }

        public void bind(GroupMemberItem item, int position) {
            Context context = iconView.getContext();

            CustomField field = item.getMember();
            // The icon appears only when isAdmin() is true. The field type string picks the
            // drawable, and any type other than phone, email or address gets the link icon.
            if (item.isAdmin()) {

                if (field.getType().equals("FIELD_PHONE")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_phone, R.color.field_icon_tint));
                }
                else if (field.getType().equals("FIELD_EMAIL")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_email, R.color.field_icon_tint));
                }
                else if (field.getType().equals("FIELD_ADDRESS")) {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_location, R.color.field_icon_tint));
                }
                else {
                    iconView.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.ic_link, R.color.field_icon_tint));
                }
                iconView.setVisibility(View.VISIBLE);
            }
            else {
                iconView.setVisibility(View.GONE);
            }

            // An empty or null value shows the field name as a disabled placeholder. The else
            // branch re-enables the view, which a recycled holder needs.
            if (TextUtils.isEmpty(field.getValue())) {
                valueView.setText(field.getName());
                valueView.setEnabled(false);
            }
            else {
                if (field.getType().equals("FIELD_DATE")) {
                    // The stored value is parsed as yyyy-MM-dd with Locale.US, whatever the device
                    // locale is, then reformatted with date_format_long in the device locale. On
                    // ParseException the raw string is shown instead.
                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    try {
                        Date date = inputFormat.parse(field.getValue());
                        SimpleDateFormat outputFormat = new SimpleDateFormat(context.getString(R.string.date_format_long), Locale.getDefault());
                        String text = outputFormat.format(date);
                        valueView.setText(text);
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                        valueView.setText(field.getValue());
                    }
                }
                else if (field.getType().equals("FIELD_ANNIVERSARY")) {
                    int month;
                    int day;

                    // The value is expected as month-day. For example, "12-25" gives month 12 and
                    // day 25. A part that is not a number falls back to 1, and any count of parts
                    // other than two sets both to 1.
                    String[] dateParts = field.getValue().split("-");
                    if (dateParts != null  && dateParts.length == 2) {
                        try {
                            month = Integer.valueOf(dateParts[0]);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            month = 1;
                        }

                        try {
                            day = Integer.valueOf(dateParts[1]);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            day = 1;
                        }
                    }
                    else {
                        month = day = 1;
                    }

                    // The calendar starts at the current time with the year forced to 2016.
                    // Calendar months are zero-based, so month 12 becomes MONTH 11. Calendar is
                    // lenient by default, so "02-30" rolls over to March 1.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, 2016);
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    SimpleDateFormat outputFormat = new SimpleDateFormat(context.getString(R.string.date_format_relative), Locale.getDefault());
                    String text = outputFormat.format(calendar.getTime());
                    valueView.setText(text);
                }
                else {
                    valueView.setText(field.getValue());
                }

                valueView.setEnabled(true);
            }

            labelView.setText(field.getName());

            // The arrow shows only for a selected field that is not protected.
            if (item.isSelected()) {
                if (field.isProtected()) {
                    arrowView.setVisibility(View.GONE);
                }
                else {
                    arrowView.setVisibility(View.VISIBLE);
                }
            }
            else {
                arrowView.setVisibility(View.GONE);
            }

            // The title row is shown only when isRemovable() is true.
            if (item.isRemovable()) {
                titleView.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setVisibility(View.GONE);
            }

            // isCanView gives a full-width divider with 10dp top and 15dp bottom padding.
            // isCanMessage gives an inset divider with 10dp on both. Otherwise the divider is
            // hidden and both paddings are 10dp. The margin is changed on the existing layout
            // params object.
            int topPadding;
            int bottomPadding;
            if (item.isCanView()) {
                dividerView.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams)dividerView.getLayoutParams()).leftMargin = 0;

                topPadding  = (int)ViewUtils.dpToPx(context, 10);
                bottomPadding = (int)ViewUtils.dpToPx(context, 15);
            }
            else if (item.isCanMessage()) {
                dividerView.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams)dividerView.getLayoutParams()).leftMargin = context.getResources().getDimensionPixelSize(R.dimen.list_divider_inset);

                topPadding  = (int)ViewUtils.dpToPx(context, 10);
                bottomPadding = (int)ViewUtils.dpToPx(context, 10);
            }
            else {
                dividerView.setVisibility(View.GONE);

                topPadding  = (int)ViewUtils.dpToPx(context, 10);
                bottomPadding = (int)ViewUtils.dpToPx(context, 10);
            }

            rowView.setPadding(0, topPadding, 0, bottomPadding);
        }
    }

    /**
     * Shows a contact's avatar, display name and a badge. The whole row reports clicks.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        private CircularImageView avatarView;

        private TextView nameView;

        private TextView badgeView;

        private View rowView;

        private OnItemClickListener listener;

        public ContactViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);

            this.listener = listener;

            rowView = itemView.findViewById(R.id.item_row);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });

            avatarView = (CircularImageView) itemView.findViewById(R.id.group_contact_avatar);
            nameView = (TextView)itemView.findViewById(R.id.group_contact_name);
            badgeView = (TextView)itemView.findViewById(R.id.group_contact_badge);
        }

        public void bind(GroupAdapter adapter, GroupContactItem item) {
            Context context = avatarView.getContext();

            Contact contact = item.getContact();
            // The avatar is loaded at list_avatar_size pixels, with the adapter's shared default
            // drawable passed along.
            ImageLoader.INSTANCE.load(contact, context, avatarView, adapter.getDefaultAvatar(), context.getResources().getDimensionPixelSize(R.dimen.list_avatar_size));

            nameView.setText(contact.getDisplayName());

            // The badge is visible only for pinned items.
            if (item.isPinned()) {
                badgeView.setVisibility(View.VISIBLE);
            }
            else {
                badgeView.setVisibility(View.GONE);
            }

            // Sides get 20dp and top gets 5dp. Bottom is 10dp for flagged items and 5dp otherwise.
            int leftRightMargin = (int)ViewUtils.dpToPx(context, 20);
            int topMargin, bottomMargin;
            if (item.isFlagged()) {
                topMargin  = (int)ViewUtils.dpToPx(context, 5);
                bottomMargin = (int)ViewUtils.dpToPx(context, 10);
            }
            else {
                topMargin  = (int)ViewUtils.dpToPx(context, 5);
                bottomMargin = (int)ViewUtils.dpToPx(context, 5);
            }
            rowView.setPadding(leftRightMargin, topMargin, leftRightMargin, bottomMargin);
        }
    }

    /**
     * Header row for TYPE_HEADER. It has no click handling, and the listener is only stored.
     */
    public static class SpacerViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        private OnItemClickListener listener;

        public SpacerViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            titleView = (TextView)itemView.findViewById(R.id.group_header_title);
        }

        public void bind(GroupAdapter adapter) {
            Context context = titleView.getContext();
            // The count shown is the adapter's maxSelection, not the number of items in the list.
            titleView.setText(context.getString(R.string.label_members) + " (" + adapter.getMaxSelection() + ")");
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        /**
         * This private field hides the inherited ViewHolder.itemView, so inside this holder it
         * refers to the item_row child. The click callback still passes the root view.
         */
        private View itemView;

        private OnItemClickListener listener;

        public FooterViewHolder(OnItemClickListener listener, View view) {
            super(view);
            this.listener = listener;
            this.itemView = view.findViewById(R.id.item_row);
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition(), null);
                    }
                }
            });
        }
    }

    /**
     * The whole inflated row reports clicks for TYPE_CLICKABLE.
     */
    private static class ClickableViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener listener;

        public ClickableViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });
        }
    }

    /**
     * The whole inflated row reports clicks for TYPE_DIVIDER.
     */
    private static class ButtonViewHolder extends RecyclerView.ViewHolder {

        private OnItemClickListener listener;

        public ButtonViewHolder(OnItemClickListener listener, View itemView) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(itemView, getAdapterPosition(), null);
                    }
                }
            });
        }
    }
}
