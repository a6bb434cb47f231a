/*
 * Shows a non-modal dropdown of contacts that can be mentioned in a conversation, anchored to a
 * given view. loadMentions runs a background task that builds the contact list for the
 * conversation's service and, when the group id resolves to a group, puts group members ahead of
 * non-members; the result is handed to the adapter on the UI thread. filter2 narrows the rows by a
 * case-insensitive display-name prefix, and getItemCount, getItem2 and computeListHeight then read
 * the filtered list when one exists. Size and offset setters only take effect at the next show
 * call, and row taps reach the registered OnItemClickListener by position.
 */
package com.allara.teamwork.ui.chat.view.mention;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.view.CircularImageView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.ContactListBuilder;
import unnamed.DeviceInfo;
import unnamed.Group;
import unnamed.LetterAvatarDrawable;
import unnamed.Logger;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class MentionListPopup {
    private OnItemClickListener clickListener;
    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    private Context context;

    private TeamworkApplication app;
    private AccountInfo conversation;
    private int groupId;
    private int itemHeight;
    private View anchorView;
    private ListPopupWindow popupWindow;
    private MentionAdapter adapter;
    private ArrayList<MentionItem> items;
    private DataSetObserver dataSetObserver;
    /**
     * Raised just before loaded results are pushed into the adapter so that the next onChanged is
     * swallowed instead of forwarded to the outside observer; the relaying observer lowers it
     * again.
     */
    private boolean suppressChange;

    /**
     * Size and offsets in pixels for the popup window; the setters only store them, and show
     * copies them onto the window each time.
     */
    private int popupWidth = 100;
    private int popupHeight = 100;
    private int verticalOffset = 0;
    private int horizontalOffset = 0;

    /**
     * Loads mention candidates off the UI thread; onPostExecute runs on the UI thread, which is
     * why the adapter is only touched from applyResults.
     */
    class MentionLoadTask extends AsyncTask<Void, Void, ArrayList<MentionItem>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MentionItem> doInBackground(Void... params) {
            return queryMentions(params);
        }

        /**
         * Exceptions are printed and the list is still returned; since rows are only merged into
         * it after the lookups finish, a failing store call yields an empty list.
         */
        protected ArrayList<MentionItem> queryMentions(Void... params) {
            ArrayList<MentionItem> items = null;
            try {
                items = new ArrayList<MentionItem>();

                // Get the list of contacts that are from the same service (tbId) as the conversation
                ArrayList<Integer> contacts = new ArrayList<Integer>(app.getContactStore().getNetworkMap(conversation.getTbId()).keySet());

                // Get the list of service (tbIds)
                ArrayList<Integer> tbIds = new ArrayList<Integer>();
                tbIds.add(conversation.getTbId());

                ArrayList<AliasedContactItem> mentions;
                mentions = ContactListBuilder.getContactList(conversation, app.getConfigStore(), app.getContactStore(), app.getUserStore(), contacts, tbIds, true);
                Group group = app.getGroupStore().getGroup(conversation.getTbId(), groupId);
                // If it's a group, then attempt to find who is in the group and who isn't.
                if (groupId > 0 && group != null) {
                    ArrayList<MentionItem> hasList = new ArrayList<MentionItem>();
                    ArrayList<MentionItem> hasntList = new ArrayList<MentionItem>();

                    // Loop through the contacts and determine if they are in the group
                    for (AliasedContactItem item : mentions) {
                        // Membership is looked up by the contact's tbId; only a positive stored
                        // value counts, so a missing entry or 0 puts the contact in the
                        // not-in-group list.
                        Integer x = (Integer) group.getMembersList().get(item.getContact().getTbId());
                        if (x != null && x > 0) {
                            hasList.add(new MentionItem(item, true));
                        }
                        else {
                            // Build the MentionItem
                            hasntList.add(new MentionItem(item, false));
                        }
                    }

                    // Members first, then non-members, each keeping the order ContactListBuilder
                    // returned: contacts A, B, C with only B a member give B, A, C.
                    items.addAll(hasList);
                    items.addAll(hasntList);
                }
                else {
                    // Not a group so not in group.
                    for(AliasedContactItem mention: mentions) {
                        // Every row here is marked not in group, so each one shows the "Not in
                        // group" label.
                        items.add(new MentionItem(mention, false));
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return items;
        }

        /**
         * Null results are ignored. The filtered list is not recomputed here, so after an earlier
         * filter the shown rows stay the filtered ones until filter2 runs again.
         */
        protected void applyResults(ArrayList<MentionItem> results){
            if (results == null) {
                return;
            }

            try {
                suppressChange = true;
                adapter.setAllItems(results);
                adapter.notifyDataSetChanged();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MentionItem> results) {
            applyResults(results);
        }
    }

    /**
     * Pairs a contact with whether it was found in the conversation's group, which decides the
     * label in its row.
     */
    public class MentionItem {
        private AliasedContactItem mention;
        private boolean inGroup;
        public MentionItem(AliasedContactItem mention, boolean inGroup){
            this.mention = mention;
            this.inGroup = inGroup;
        }
        public AliasedContactItem getMention() {
            return mention;
        }
        public boolean isInGroup() {
            return inGroup;
        }
    }

    /**
     * Set by show and cleared only by the window's dismiss listener, so dismiss() clears it
     * through that listener.
     */
    private boolean showing = false;

    /**
     * Each scroll state change re-applies INPUT_METHOD_NEEDED on the window; show attaches this to
     * the list view.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Builds the adapter and window at once; nothing is loaded until loadMentions is called.
     */
    public MentionListPopup(Context context, View anchorView, AccountInfo conversation, TeamworkApplication app, int groupId) {
        this.context = context;
        this.anchorView = anchorView;
        this.conversation = conversation;
        this.app = app;
        this.groupId = groupId;

        initPopup(context);
    }

    public void initPopup(Context context) {

        items = new ArrayList<MentionItem>();
        adapter = new MentionAdapter(context, items);
        // Relays adapter notifications to the observer from setDataSetObserver, read at each
        // notification, so it may be set after this point.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onInvalidated() {
                super.onInvalidated();

                if (null != dataSetObserver) {
                    dataSetObserver.onInvalidated();
                }
            }

            @Override
            public void onChanged() {
                super.onChanged();

                // A change caused by applyResults is consumed here, so filter results and other
                // refreshes are what the outside observer sees.
                if (suppressChange) {
                    suppressChange = false;
                } else if (null != dataSetObserver) {
                    dataSetObserver.onChanged();
                }
            }
        });

        // Fixed 50dp row height, used both for each row's layout params and for computeListHeight.
        itemHeight = (int)ViewUtils.dpToPx(context, 50);

        popupWindow = new ListPopupWindow(context);
        popupWindow.setAdapter(adapter);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setHorizontalOffset(horizontalOffset);
        popupWindow.setVerticalOffset(verticalOffset);
        // Non-modal leaves the window unfocusable, so the anchored text field keeps input focus
        // while the list is open.
        popupWindow.setModal(false);
        popupWindow.setAnimationStyle(android.R.style.Animation);
        popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setAnchorView(anchorView);

        // Position and id refer to the rows currently shown, which may be filtered, so callers
        // should resolve them with getItem2.
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here we listen for item taps.
                if (null != clickListener) {
                    clickListener.onItemClick(view, position, id);
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
            }
        });
    }

    /**
     * Reapplies stored size and offsets before each show, so setter calls between shows take
     * effect here. The scroll listener is attached only afterwards because the list view exists
     * only once the window is shown.
     */
    public void show() {
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setHorizontalOffset(horizontalOffset);
        popupWindow.setVerticalOffset(verticalOffset);
        popupWindow.show();
        this.showing = true;

        if (popupWindow.isShowing() && (popupWindow.getListView() != null)) {
            popupWindow.getListView().setOnScrollListener(scrollListener);
        }
    }
    public void dismiss() {
        popupWindow.dismiss();
    }

    /** A tap on the row at this position of the shown list (the click listener gets it). */
    public boolean performItemClick(int position) {
        return popupWindow.performItemClick(position);
    }

    public void setDataSetObserver(DataSetObserver observer) {
        dataSetObserver = observer;
    }

    /**
     * Filtering runs asynchronously through the adapter's Filter; publishResults stores the
     * matches and notifies observers. A null or empty string clears the filter so all items show
     * again.
     */
    public void filter2(String s) {
        adapter.getFilter().filter(s);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Row count times the 50dp row height, plus 16dp on SDK 19 and below. For example, if 50dp
     * converts to 100px and 16dp to 32px, 3 rows give 300px, or 332px on those versions.
     */
    public int computeListHeight() {
        int result = adapter.getCount() * itemHeight;

        if (DeviceInfo.getSdkVersion() <= 19) {
            result += ViewUtils.dpToPx(context, 16);
        }

        return result;
    }

    /**
     * Returns null for an index outside the shown list instead of throwing.
     */
    public MentionItem getItem2(int index) {
        return adapter.getMentionItem(index);
    }

    public int getItemCount() {
        Logger.debug("MentionText", "List Item Count: " + adapter.getCount());
        return adapter.getCount();
    }

    public int getPopupWidth() {
        return popupWidth;
    }

    public void setPopupWidth(int width) {
        popupWidth = width;
    }

    public int getPopupHeight() {
        return popupHeight;
    }

    public void setPopupHeight(int height) {
        popupHeight = height;
    }

    public int getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(int offset) {
        verticalOffset = offset;
    }

    public int getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(int offset) {
        horizontalOffset = offset;
    }

    /**
     * Each call starts a new task on the shared thread pool, so overlapping calls can finish in
     * any order and the last to finish sets the list.
     */
    public void loadMentions() {
        new MentionLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Keeps allItems, the full loaded set, and filteredItems, which when non-null replaces it for
     * counting, lookup and row binding. The superclass only gets the initial list; count and item
     * lookup are overridden to use these fields.
     */
    public class MentionAdapter extends ArrayAdapter {
        private Context context;
        private LayoutInflater inflater;
        private Drawable defaultAvatar;
        private ArrayList<MentionItem> allItems;
        private ArrayList<MentionItem> filteredItems;
        private Filter filter;

        @Override
        public Object getItem(int index) {
            return getMentionItem(index);
        }

        public MentionAdapter(Context context, ArrayList<MentionItem> list) {
            super(context, R.layout.mention_item, list);
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Starts as the popup's own empty items list until setAllItems replaces it.
            this.allItems = list;

            // Used as the placeholder while an avatar URL is loading.
            this.defaultAvatar = ViewUtils.getCheckDrawable(context.getResources());

            createFilter();
        }

        public ArrayList<MentionItem> getAllItems() {
            return allItems;
        }

        public void setAllItems(ArrayList<MentionItem> items) {
            this.allItems = items;
        }

        /**
         * Rows are recycled through ViewHolder tags. A contact with an avatar URL gets it loaded,
         * resized to the rounded avatar size and center-cropped; otherwise a letter avatar is
         * drawn from the tbId and display name.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mention_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MentionItem item = getMentionItem(position);
            AliasedContactItem mention = item.getMention();

            int id = mention.getContact().getTbId();
            String imageUrl = mention.getContact().getAvatarUrl();
            String name = mention.getContact().getDisplayName();

            int avatarSize = context.getResources().getDimensionPixelSize(
                    R.dimen.rounded_avatar_size);

            if (!TextUtils.isEmpty(imageUrl)) {
                ServiceLocator.getImageLoader(context).load(imageUrl).placeholder(this.defaultAvatar).resize(avatarSize, avatarSize)
                        .centerCrop().into(viewHolder.avatar);
            } else {
                viewHolder.avatar.setImageDrawable(new LetterAvatarDrawable(context,
                        avatarSize, id, false, name));
            }

            viewHolder.nameView.setText(name);
            if (item.isInGroup()) {
                viewHolder.groupView.setVisibility(View.GONE);
            }
            else {
                viewHolder.groupView.setText("Not in group");
                viewHolder.groupView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * A non-null filtered list wins even when empty, so a query that matched nothing shows
         * zero rows rather than all.
         */
        public int getCount() {
            ArrayList<MentionItem> list = getFilteredItems();
            return list != null ? list.size() : getAllItems().size();
        }

        /**
         * Negative or too-large indices give null rather than an exception.
         */
        public MentionItem getMentionItem(int index) {
            MentionItem result = null;

            if (index >= 0) {
                ArrayList<MentionItem> list = getFilteredItems();
                if (list != null) {
                    if (index < list.size()) {
                        result = list.get(index);
                    }
                }
                else {
                    list = getAllItems();
                    if (index < list.size()) {
                        result = list.get(index);
                    }
                }
            }
            return result;
        }

        public Filter getFilter() {
            return filter;
        }

        private ArrayList<MentionItem> getFilteredItems() {
            return filteredItems;
        }

        private void createFilter() {
            filter = new Filter() {
                CharSequence lastConstraint = null;

                // An empty or null constraint returns null results, which publishResults turns
                // into a null filtered list, restoring the full list.
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = null;

                    // No sense in filtering if we have no characters
                    if (constraint != null && constraint.length() != 0) {

                        ArrayList<MentionItem> newFilteredList = new ArrayList<MentionItem>();

                        result = new FilterResults();

                        // Scans allItems as it stands when the filter runs, so results loaded
                        // later are not included until the next filter call.
                        for (MentionItem item : getAllItems()) {
                            if (matches(item, constraint)) {
                                newFilteredList.add(item);
                            }
                        }

                        result.values = newFilteredList;
                        result.count = newFilteredList.size();
                    }

                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filteredItems = (results == null) ? null : (ArrayList<MentionItem>)results.values;
                    lastConstraint = constraint != null ? constraint : null;

                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Case-insensitive prefix match on the display name in the default locale: "jo" matches
         * "John Smith" but not "Mary Jones", and an empty name never matches a non-empty query.
         */
        public boolean matches(MentionItem item, CharSequence s) {
            boolean result = true;

            // We only do one filter, and that is on the contact's name.
            if (!TextUtils.isEmpty(s)) {
                String candidate = item.getMention().getContact().getDisplayName();

                if (TextUtils.isEmpty(candidate) || !candidate.toLowerCase(Locale.getDefault()).startsWith(s.toString().toLowerCase(Locale.getDefault()))) {
                    result = false;
                }
            }
            return result;
        }

        /**
         * Forces each row container to itemHeight so rows match the height computeListHeight
         * assumes.
         */
        class ViewHolder {
            private LinearLayout container;
            private CircularImageView avatar;
            private TextView nameView;
            private TextView groupView;

            public ViewHolder(View convertView) {
                this.container = (LinearLayout) convertView.findViewById(R.id.mention_item_container);
                this.container.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

                this.avatar = (CircularImageView) convertView.findViewById(R.id.user_image);
                this.nameView = (TextView) convertView.findViewById(R.id.sender_name_view);
                this.nameView.setSingleLine();
                this.groupView = (TextView) convertView.findViewById(R.id.group_name_view);
                this.groupView.setSingleLine();
            }
        }
    }

    /**
     * The position counts rows as currently shown, after any filter.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }
}
