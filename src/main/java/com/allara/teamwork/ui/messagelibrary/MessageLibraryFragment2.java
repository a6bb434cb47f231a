/*
 * Shows the link messages of one conversation as a RecyclerView list split by month header rows,
 * and reacts to search, selection and removal events from its host MessageLibraryActivity.
 * LoadMessagesTask reads message pages from the conversation database on a background thread,
 * keeps those with a link preview, inserts a header wherever the month changes, and appends the
 * rows to items, the full list. Searches swap the adapter to a separate filtered list and back
 * again. lastMessage, hasMore and loading are shared between the load task, the scroll listener
 * and the empty-state logic. The host activity must be a MessageLibraryActivity that implements
 * ItemCallback, and the fragment listens to it only between onResume and onPause.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.MultimediaItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.ConversationId;
import unnamed.DividerDecoration;
import unnamed.FilePaths;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.ListItem;
import unnamed.LinkPreviewParser;
import unnamed.Message;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.TextAttachment;
import unnamed.TextContent;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class MessageLibraryFragment2 extends BaseFragment implements ItemActionListener {
    /**
     * Argument and saved-state key that holds the conversation id as JSON text.
     */
    public static final String CHAT_SESSION_KEY = "EXTRA_CHATSESSION";
    /**
     * Any result for this request code triggers another loadMessages pass, which continues from
     * the lastMessage cursor.
     */
    private static final int REQUEST_REFRESH = 0;
    /**
     * Rows asked for per database page; a page of exactly this size is taken to mean more may
     * follow.
     */
    private static final int PAGE_SIZE = 40;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageLibraryAdapter2 adapter;
    private View emptyView;
    private ImageView emptyImage;
    private TextView emptyText;

    private AccountInfo client;
    private ConversationId chatSession;
    /**
     * Full, unfiltered row list built up by LoadMessagesTask; searches show a separate list in the
     * adapter and restore this one when they end.
     */
    private ArrayList<ListItem> items;
    /**
     * Paging cursor: the last message of the latest page read, passed back to the database for the
     * next page; null before the first load.
     */
    private Message lastMessage;
    /**
     * True from onPreExecute to onPostExecute of a load, so the scroll listener does not start a
     * second one.
     */
    private boolean loading;
    /**
     * Host activity, cast in onAttach; told about every attachment whose read flag a click
     * toggles.
     */
    private ItemCallback listener;
    /**
     * Bound to the looper of the thread that creates the fragment; the activity callbacks post
     * their list and view changes through it.
     */
    private Handler handler = new Handler();
    /**
     * Cleared after the first onStart, so later starts do not load again.
     */
    private boolean firstLoad = true;
    /**
     * True when the last page read was full; checked by the scroll listener and by
     * updateEmptyState.
     */
    private boolean hasMore = false;

    public static MessageLibraryFragment2 newInstance(ConversationId chatSession) {
        MessageLibraryFragment2 fragment = new MessageLibraryFragment2();

        Bundle args = new Bundle();
        // The conversation id travels as JSON text; onCreate parses it back with the same helper.
        args.putString(CHAT_SESSION_KEY, ServiceLocator.getJsonHelper().toJson(chatSession));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_REFRESH:
                loadMessages();
                break;
        }
    }

    @Override
    public void onEdit() {

    }

    @Override
    public void onShare() {
        // re-evaluate the empty state
        handler.post(new Runnable() {
            @Override
            public void run() {
                // While searching, emptiness is judged on the filtered list the adapter shows,
                // with the search empty-state art; otherwise updateEmptyState judges the full
                // list.
                MessageLibraryActivity libraryActivity = (MessageLibraryActivity) getActivity();
                if (libraryActivity.isSearching()) {
                    showEmptyState(adapter.getItems().size() == 0);
                } else {
                    updateEmptyState();
                }
            }
        });
    }

    @Override
    public void onCopy() {

    }

    @Override
    public void onMove() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // revert the items to the original
                adapter.setFilterText((String) null);
                // Clearing the filter text above also lets the scroll listener page again, since
                // it loads only while the filter text is empty.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

                updateEmptyState();
            }
        });
    }

    @Override
    public void onDeleteAll() {
        // Rebinds every shown row without changing the list, so each row redraws from its item's
        // current state.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    public void onItemSelected(final Attachment attachment) {
        // Only link attachments are removed; other types are ignored.
        if (attachment.getType().equals("LINK")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove the item in the filtered items
                    Message.MessageId messageId = attachment.getMessage().getMessageId();
                    // The message is looked up by id first in the list the adapter shows, then in
                    // the full list, and removed from each.
                    int filterIndex = MessageLibraryActivity.indexOfMessage(messageId,
                            adapter.getItems());
                    removeItem(adapter.getItems(), messageId, filterIndex);

                    // If adapter.getItems() returns this same list, the first removal already took
                    // the message out, so this lookup gives -1 and the second removal is skipped.
                    int originalIndex = MessageLibraryActivity.indexOfMessage(messageId, items);
                    if (originalIndex != -1) {
                        removeItem(items, messageId, originalIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onActionPerformed(final String query, String action, final ArrayList<Message> messages) {
        // Only TEXT_LINK actions are handled; a non-empty query installs a filtered list built
        // from the given messages, and an empty one restores the full list.
        if (action.equals("TEXT_LINK")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(query)) {
                        // While selection is active and the query equals the current filter text,
                        // the filtered list is left as it is rather than rebuilt from the
                        // messages.
                        boolean skip = getActivity() instanceof MessageLibraryActivity
                                && ((MessageLibraryActivity) getActivity()).isSelectionActive()
                                && query.equals(adapter.getFilterText());
                        if (!skip) {
                            new AsyncTask<Void, Void, ArrayList<ListItem>>() {
                                @Override
                                protected ArrayList<ListItem> doInBackground(Void... params) {
                                    // Each message becomes a plain LINK row; unlike the full list,
                                    // the filtered list gets no month headers.
                                    ArrayList<ListItem> filterItems = new ArrayList<>();
                                    for (Message message : messages) {
                                        filterItems.add(new Attachment("LINK", message));
                                    }

                                    return filterItems;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<ListItem> filterItems) {
                                    adapter.setFilterText(query);
                                    adapter.setItems(filterItems);
                                    adapter.notifyDataSetChanged();
                                    // Uses the search empty state, based on the filtered row
                                    // count.
                                    showEmptyState(filterItems.size() == 0);
                                }
                            }.execute();
                        }
                    } else {
                        adapter.setFilterText((String) null);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();

                        updateEmptyState();
                    }
                }
            });
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session info supplies the account id used for media paths when an image preview is
        // opened.
        client = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());

        // Saved state takes precedence over the arguments; if the stored JSON is empty,
        // chatSession stays null.
        if (savedInstanceState != null) {
            String chatSessionStr = savedInstanceState.getString(CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(chatSessionStr)) {
                chatSession = ServiceLocator.getJsonHelper().fromJson(chatSessionStr, ConversationId.class);
            }
        } else {
            Bundle args = getArguments();
            String chatSessionStr = args.getString(CHAT_SESSION_KEY);
            if (!TextUtils.isEmpty(chatSessionStr)) {
                chatSession = ServiceLocator.getJsonHelper().fromJson(chatSessionStr, ConversationId.class);
            }
        }

        items = new ArrayList<>();
        // items starts empty and is given to the adapter here, then filled by LoadMessagesTask
        // once onStart runs.
        adapter = new MessageLibraryAdapter2(getContext(), client, items);

        adapter.setOnItemClickListener(new MessageLibraryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View parent, int position) {
                ListItem item = adapter.getItem(position);

                if (item instanceof Attachment) {
                    Attachment attachment = ((Attachment) item);
                    // In selection mode a click toggles the row's read flag and reports the
                    // attachment instead of opening the link.
                    boolean skip = getActivity() instanceof MessageLibraryActivity
                            && (((MessageLibraryActivity) getActivity()).isSelectionActive());
                    if (skip) {
                        attachment.setRead(!attachment.isRead());
                        adapter.notifyItemChanged(position);
                        listener.accept(attachment);
                    } else {
                        Message message = attachment.getMessage();
                        // Link rows come from messages whose meta is TextContent; the og:type meta
                        // tag of the link preview decides how the link opens.
                        TextContent textContent = (TextContent) message.getMeta();
                        TextContent.LinkPreview contentItem = textContent.getLinkPreview();
                        if (contentItem != null) {
                            String type = LinkPreviewParser.optValue(contentItem.getMetaTags(), "og:type");
                            switch (type) {
                                // Image types open the in-app preview with the clicked row as the
                                // shared element of the transition; every other type, video
                                // included, goes to the URL opener.
                                case "image":
                                case "tb:image":
                                    Intent intent = new Intent(getActivity(), QuickImagePreviewActivity.class);
                                    // Local media path for this message under the current account,
                                    // passed to the preview together with the URL.
                                    String path = FilePaths.getMediaPath(getContext().getApplicationContext(), client.getTbId(), message);
                                    intent.putExtra("EXTRA_IMAGE_ITEM",
                                            new MultimediaItem(contentItem.getUrl(), path, null, null, true, false));
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                                            new Pair<View, String>(parent, "VIEW_TRANSITION_MAIN_IMAGE"));
                                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                                    break;
                                case "video":
                                default:
                                    UrlOpener.openUrl(getContext(), contentItem.getUrl());
                                    break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onItemLongClick(View parent, int position) {
                ListItem item = adapter.getItem(position);

                if (item instanceof Attachment) {
                    Attachment attachment = ((Attachment) item);
                    // A long click toggles the read flag whether or not selection mode is active.
                    attachment.setRead(!attachment.isRead());
                    adapter.notifyItemChanged(position);
                    listener.accept(attachment);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restore the conversation without reading the arguments.
        outState.putString(CHAT_SESSION_KEY, ServiceLocator.getJsonHelper().toJson(chatSession));
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_library2, container, false);

        setupRecyclerView(view);
        setupEmptyView(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only the first start loads; every start refreshes the empty view.
        if (firstLoad) {
            loadMessages();
            firstLoad = false;
        }

        updateEmptyState();
    }

    @Override
    public void onResume() {
        super.onResume();

        MessageLibraryActivity libraryActivity = (MessageLibraryActivity) getActivity();
        // Registered with the activity only while resumed, so actions raised while the fragment is
        // paused do not reach it.
        libraryActivity.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MessageLibraryActivity libraryActivity = (MessageLibraryActivity) getActivity();
        libraryActivity.removeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        try {
            // The activity, not the context argument, is cast; a host that does not implement
            // ItemCallback fails here with a ClassCastException.
            listener = (ItemCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLibraryItemSelectedListener");
        }

        super.onAttach(context);
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // disable item change animation
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // setSupportsChangeAnimations exists only on SimpleItemAnimator; with it off,
        // notifyItemChanged after a read toggle redraws the row without a cross-fade.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);

        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // A new page loads only when the last row is fully visible, more rows may exist,
                // no load is running and no search filter is set, so search results never page in
                // unfiltered rows.
                if (isLastItemVisible() && MessageLibraryFragment2.this.hasMore
                        && !loading && TextUtils.isEmpty(adapter.getFilterText())) {
                    loadMessages();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    private boolean isLastItemVisible() {
        // findLastCompletelyVisibleItemPosition returns -1 when no row is fully visible, which
        // equals getItemCount() - 1 only for an empty adapter.
        return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
    }

    private void setupEmptyView(View view) {
        emptyView = view.findViewById(R.id.empty_view);
        emptyImage = (ImageView) view.findViewById(R.id.image_view);
        emptyText = (TextView) view.findViewById(R.id.text_view);

        emptyImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_cloud_white_large, R.color.edittext_color));
        emptyText.setText(R.string.library_empty_state_text);
    }

    /**
     * Empty state for the full list: the empty view shows only when items is empty and no further
     * page is expected; the filtered list plays no part here.
     */
    private void updateEmptyState() {
        emptyImage.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_cloud_white_large, R.color.edittext_color));
        emptyText.setText(R.string.library_empty_state_text);

        if (!hasMore && items.size() == 0) {
            // show empty view
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // show recycler view
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Search variant: magnifier image and no-results text, with visibility taken from the caller's
     * flag.
     */
    private void showEmptyState(boolean state) {
        emptyImage.setImageDrawable(ViewUtils.getTintedDrawable(getActivity(), R.drawable.ic_magnify_white_large, R.color.edittext_color));
        emptyText.setText(R.string.messages_text_nosearchresults);

        if (state) {
            // show empty view
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // show recycler view
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes one message row, and also its month header when that header would be left with no
     * rows under it.
     */
    private void removeItem(ArrayList<ListItem> adapterItems, Message.MessageId messageId, int index) {
        if (index != -1) {
            // True only when this exact list object is the one the adapter displays; removal
            // notifications are sent only then.
            boolean shown = adapterItems == adapter.getItems();
            // The header before the row goes when the row after it is another header or there is
            // no row after it. Example: in [H1, A, H2, B], removing A at 1 finds H1 at 0 and H2 at
            // 2, so H1 is removed first, leaving [A, H2, B].
            if (index - 1 >= 0 && adapterItems.get(index - 1) instanceof TextAttachment) {
                if (index + 1 < adapterItems.size() && adapterItems.get(index + 1) instanceof TextAttachment) {
                    adapterItems.remove(index - 1);
                    if (shown) adapter.notifyItemRemoved(index - 1);
                } else if (index + 1 >= adapterItems.size()) {
                    adapterItems.remove(index - 1);
                    if (shown) adapter.notifyItemRemoved(index - 1);
                }
            }

            // remove the message in the current index
            index = MessageLibraryActivity.indexOfMessage(messageId, adapterItems);
            // The index is looked up again because removing a header shifts the message down one
            // place; in the example A is now at 0, and the list ends as [H2, B].
            adapterItems.remove(index);
            if (shown) adapter.notifyItemRemoved(index);

            // re-evaluate the empty state
            MessageLibraryActivity libraryActivity = (MessageLibraryActivity) getActivity();
            if (libraryActivity.isSearching()) {
                showEmptyState(adapterItems.size() == 0);
            } else {
                updateEmptyState();
            }
        }
    }

    private void loadMessages() {
        new LoadMessagesTask().execute();
    }

    class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {
        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts.
            loading = true;
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            ArrayList<ListItem> outItems = new ArrayList<>();
            try {
                ArrayList<Integer> types = new ArrayList<>();
                // Only messages of type 1 are requested from the database.
                types.add(Integer.valueOf(1));

                boolean hasMore = false;
                // Pages are read in a loop until one comes back empty or shorter than PAGE_SIZE,
                // so one task reads every remaining page. Example: 95 stored messages arrive as
                // pages of 40, 40 and 15, and the loop ends after the third.
                do {
                    ArrayList<Message> messages = getDataManager().getConversationDb()
                            .getMessagePageByTypes(chatSession, types, lastMessage, PAGE_SIZE);
                    if (messages.size() > 0) {
                        // The cursor advances to the last message of the raw page, including
                        // messages dropped below for having no link preview, so the next page does
                        // not return them again.
                        lastMessage = messages.get(messages.size() - 1);

                        ArrayList<Message> validMessages = new ArrayList<>();
                        for (Message message : messages) {
                            TextContent textContent = (TextContent) message.getMeta();
                            TextContent.LinkPreview contentItem = textContent.getLinkPreview();
                            if (contentItem != null) {
                                validMessages.add(message);
                            }
                        }

                        if (validMessages.size() > 0) {
                            // A header goes before the very first row only when neither the full
                            // list nor this load has any rows yet.
                            if (items.size() == 0 && outItems.size() == 0) {
                                // add header
                                Message firstMessage = validMessages.get(0);
                                outItems.add(new TextAttachment(formatDateHeader(getContext(), firstMessage.getTimestamp())));
                            }

                            for (int i = 0; i < validMessages.size(); i++) {
                                Message currentMessage = validMessages.get(i);
                                // The first message of a page is compared with the last row
                                // gathered in this load, or else the last row in items, so a month
                                // header is neither missed nor repeated across pages and loads.
                                if (i == 0) {
                                    if (items.size() > 0 || outItems.size() > 0) {
                                        ListItem lastItem = outItems.size() > 0
                                                ? outItems.get(outItems.size() - 1) : items.get(items.size() - 1);
                                        // When the last row is already a header, no header is
                                        // added for the page's first message.
                                        if (lastItem instanceof Attachment) {
                                            Calendar previousTime = Calendar.getInstance();
                                            previousTime.setTime(((Attachment) lastItem).getMessage().getTimestamp());

                                            Calendar currentTime = Calendar.getInstance();
                                            currentTime.setTime(validMessages.get(i).getTimestamp());

                                            if (currentTime.get(Calendar.MONTH) != previousTime.get(Calendar.MONTH)) {
                                                // add header
                                                outItems.add(new TextAttachment(formatDateHeader(getContext(), currentMessage.getTimestamp())));
                                            }
                                        }
                                    }
                                } else {
                                    // Within a page each message is compared with the one before
                                    // it, and a header goes in when their months differ.
                                    Calendar previousTime = Calendar.getInstance();
                                    previousTime.setTime(validMessages.get(i - 1).getTimestamp());

                                    Calendar currentTime = Calendar.getInstance();
                                    currentTime.setTime(validMessages.get(i).getTimestamp());

                                    if (currentTime.get(Calendar.MONTH) != previousTime.get(Calendar.MONTH)) {
                                        // add header
                                        outItems.add(new TextAttachment(formatDateHeader(getContext(), currentMessage.getTimestamp())));
                                    }
                                }

                                outItems.add(new Attachment("LINK", currentMessage));
                            }
                        }

                        // The local flag drives the loop while the field is updated for the scroll
                        // listener and updateEmptyState.
                        hasMore = MessageLibraryFragment2.this.hasMore = messages.size() == PAGE_SIZE;
                    } else {
                        hasMore = MessageLibraryFragment2.this.hasMore = false;
                    }
                } while (hasMore);
            } catch (Exception e) {
                // Any failure ends the loop; rows gathered before it are still returned and
                // appended.
                e.printStackTrace();
            }

            return outItems;
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> outItems) {
            try {
                // Rows are appended after the existing ones and only the new range is notified;
                // e.g. 12 rows before and 30 gathered gives an insert of 30 rows at position 12.
                if (outItems != null && outItems.size() > 0) {
                    int prevSize = items.size();
                    items.addAll(outItems);
                    // The adapter is pointed back at the full list, replacing any filtered list a
                    // search had installed.
                    adapter.setItems(items);
                    adapter.notifyItemRangeInserted(prevSize, outItems.size());
                }

                updateEmptyState();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared after the try block, so a failure while applying rows still allows later
            // loads.
            loading = false;
        }

        /**
         * Upper-cased this-month or previous-month label when the time falls in the current or the
         * previous calendar month, otherwise the time formatted with the date_format_month_year
         * pattern.
         */
        private String formatDateHeader(Context context, Date time) {
            String timeStr = null;

            Calendar endTime = Calendar.getInstance();
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(time);
            if (isSameMonth(endTime, startTime)) {
                // this month
                timeStr = context.getString(R.string.label_this_month);
                timeStr = timeStr.toUpperCase();
            } else if (isPreviousMonth(endTime, startTime)) {
                // previous month
                timeStr = context.getString(R.string.label_prev_month);
                timeStr = timeStr.toUpperCase();
            } else {
                timeStr = new SimpleDateFormat(getString(R.string.date_format_month_year),
                        Locale.getDefault()).format(time);
            }

            return timeStr;
        }

        private boolean isSameMonth(Calendar c1, Calendar c2) {
            return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                    && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
        }

        /**
         * True when c2 falls in the month before c1. Months run 0 to 11, so for c1 in month 0 the
         * previous month is 11 of the year before.
         */
        private boolean isPreviousMonth(Calendar c1, Calendar c2) {
            boolean value = false;

            int year = c1.get(Calendar.YEAR);
            int month = c1.get(Calendar.MONTH);
            if (month - 1 < 0) {
                month = 11;
                year = year - 1;
            }
            else month = month - 1;

            value = c2.get(Calendar.YEAR) == year && c2.get(Calendar.MONTH) == month;
            return value;
        }
    }
}
