/*
 * Keeps a chat screen's rows in step with its conversation's messages. It pages stored history
 * into the row list, slots live messages in by time, and updates or removes rows as messages
 * change. The row list and the key-to-row map come from the chat fragment and are shared with its
 * adapter, so each change is followed by an adapter notification for the affected positions, or by
 * one full refresh after batch work. History is read from the conversation store newest first into
 * an in-memory list, and a page loader turns a window of it, starting at a running offset, into
 * rows placed at the top along with day headers, an unread marker and a paging divider. Stored
 * copies with meta type 5 are fetched again through the cloud container handler and written back
 * to the store before they are shown.
 */
package com.allara.teamwork.ui.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.allara.teamwork.R;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AccountInfo;
import unnamed.AlbumMeta;
import unnamed.BlastMetaData;
import unnamed.ChatItem;
import unnamed.CloudContainerHandler;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.DateHeaderItem;
import unnamed.DeviceInfo;
import unnamed.DividerItem;
import unnamed.ExpandableState;
import unnamed.FileHelper;
import unnamed.FileOpener;
import unnamed.FilePaths;
import unnamed.FlaggedMessage;
import unnamed.HttpResponse;
import unnamed.Message;
import unnamed.Message.MessageId;
import unnamed.MessageFlags;
import unnamed.MessageItem;
import unnamed.PagingState;
import unnamed.SessionPreferences;
import unnamed.StarredMessage;
import unnamed.TransferState;
import unnamed.UnreadMarkerItem;
import unnamed.VersionedState;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;

public class ChatItemManager {

    /**
     * Number of messages turned into rows per page, and the margin added past the anchor or unread
     * offset on the first load.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Number of stored messages read into memory at once; the first load reads more when the
     * anchor or unread offset reaches this value.
     */
    private static final int FETCH_LIMIT = 200;
    /** Enough to see past messages stored with the same time as the oldest one loaded. */
    private static final int TIE_LIMIT = 50;

    private ConversationId conversation;
    private AccountInfo session;
    private ChatFragment chatView;
    /**
     * The chat's rows in display order, oldest at index 0; adapter notifications here use indices
     * into it. Being copy-on-write, it can be iterated while it is changed without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ChatItem> items;
    /**
     * Maps each shown message's key to its row; a message counts as present when its key is here,
     * which is how duplicates are refused.
     */
    private HashMap<MessageId, MessageItem> itemsByKey;
    /**
     * Message to scroll to on the first page load; it is handed to each PageLoader, which reads it
     * only when nothing has been loaded yet.
     */
    private MessageId anchorKey;
    private ConversationDatabaseAdapter messageStore;

    /**
     * Messages read from the store, newest first: each read is appended, so the last element is
     * the oldest loaded message.
     */
    private CopyOnWriteArrayList<Message> messages;
    /**
     * Index into messages where the next page of rows starts; it grows by the full page size on
     * each load even when fewer messages remained, so it can pass messages.size().
     */
    private int messageOffset;

    /**
     * Takes the account, conversation and message store from the fragment once, so the fragment
     * must already hold them when this runs.
     */
    public ChatItemManager(ChatFragment chatView, CopyOnWriteArrayList<ChatItem> items,
                           HashMap<MessageId, MessageItem> itemsByKey, MessageId anchorKey) {
        this.chatView = chatView;
        this.session = this.chatView.getAccount();
        this.conversation = this.chatView.getChatKey();
        this.messageStore = this.chatView.getApp().getConversationDb();
        this.items = items;
        this.itemsByKey = itemsByKey;
        this.anchorKey = anchorKey;

        initFields();
    }

    /**
     * Starts with no messages read and offset 0, which makes the first PageLoader run count as the
     * initial load.
     */
    private void initFields() {
        messages = new CopyOnWriteArrayList<>();
        messageOffset = 0;
    }

    /**
     * Most methods here reach chatView for its context, adapter or app, so nothing should call
     * into this manager after this.
     */
    public void release() {
        chatView = null;
    }

    // add message and scroll to newly added message
    public void insertMessage(Message message) {
        // A message whose key is already mapped is ignored, so delivering the same message twice
        // still adds one row.
        if (!itemsByKey.containsKey(message.getMessageId())) {
            // save
            if (!chatView.isDetached()) {
                // Only a FlaggedMessage whose meta type is not 2 is stored, reported to the push
                // receiver and marked flagged; other messages only play the receive sound. The
                // sound preference is read again on every call.
                if (message instanceof FlaggedMessage) {
                    if (message.getMetaType() != 2) {
                        chatView.getApp().getConversationDb().insertMessage(conversation, message);
                        // seen while the chat is open: the sender is told it was read
                        chatView.getApp().getPushReceiver().sendMessageState(conversation, message);
                        ((FlaggedMessage) message).setFlagged(true);
                    }

                    // play send sound
                    if (SessionPreferences.isMessageInAppSound(chatView.getContext()))
                        chatView.getCacheManager().playSendSound();
                }
                else {
                    // play receive sound
                    if (SessionPreferences.isMessageInAppSound(chatView.getContext()))
                        chatView.getCacheManager().playReceiveSound();
                }
            }

            // Taken before the insert, so the scroll decision reflects where the user was and not
            // the list after it grew.
            boolean shouldScrollTail = chatView.isAtBottom();

            MessageItem item = createItem(chatView.getContext(), session, message);
            // Default 0 puts the row at the very top when the backward scan finds no stopping
            // point, for example on an empty list.
            int pos = 0;

            if (items.size() > 0) {
                // Scans from the newest row back and stops at the first row the message belongs
                // after: an older message, a header for the same day, or the unread marker.
                // Example: rows [Header(Mon), M 10:00, M 11:00] and a 10:30 message stop at index
                // 1, so it goes to 2.
                for (int i = items.size() - 1; i >= 0; i--) {
                    ChatItem curItem = items.get(i);

                    if (curItem instanceof MessageItem) {
                        // Strictly greater: a message with the same time as an existing row is
                        // placed ahead of it.
                        if (item.getMessage().getTimestamp().compareTo(((MessageItem) curItem).getMessage().getTimestamp()) > 0) {
                            pos = i + 1;
                            break;
                        }
                    }
                    else if (curItem instanceof DateHeaderItem) {
                        if (isSameDay(item.getMessage().getTimestamp(), ((DateHeaderItem) curItem).getDate())) {
                            pos = i + 1;
                            break;
                        }
                    }
                    else if (curItem instanceof UnreadMarkerItem) {
                        // A message whose scan reaches the unread marker is placed directly under
                        // it, even when its time is older than rows above the marker.
                        pos = i + 1;
                        break;
                    }
                }
            }

            items.add(pos, item);
            itemsByKey.put(message.getMessageId(), item);
            // Notified before any header is added, so the adapter sees the message and the header
            // as two separate inserts.
            chatView.getChatAdapter().notifyItemInserted(pos);

            // insert date header if needed
            if (pos > 0) {
                // Only a message row directly above can trigger a header; a header above means the
                // scan stopped because it is the same day, and the marker above adds none.
                ChatItem preItem = items.get(pos - 1);

                if (preItem instanceof MessageItem) {
                    if (!isSameDay(message.getTimestamp(), ((MessageItem) preItem).getMessage().getTimestamp())) {
                        DateHeaderItem dateHeader = new DateHeaderItem(message.getTimestamp());

                        // insert date header before the message
                        items.add(pos, dateHeader);

                        // The header goes in at pos and pushes the new message to pos + 1, so
                        // indexOf returns pos here.
                        int dateHeaderIndex = items.indexOf(dateHeader);

                        chatView.getChatAdapter().notifyItemInserted(dateHeaderIndex);
                    }
                }
            }

            // scroll
            if (!shouldScrollTail && (message instanceof FlaggedMessage) && (message.getStatus() == 1)) {
                // highlight
                chatView.highlightMessage(message.getMessageId());

                // scroll to tail
                chatView.scrollToPosition(items.size() - 1, 0);
            }
            else if ((message instanceof StarredMessage) || shouldScrollTail) {
                // Reached when the user was at the bottom or the message is a StarredMessage; a
                // status 1 FlaggedMessage while scrolled up took the branch above, highlighting
                // and scrolling with 0 instead of 200.
                chatView.scrollToPosition(items.size() - 1, 200);
            }

            // A scroll queued on the fragment is applied after the insert, so it runs against the
            // updated positions.
            if (chatView.getPendingScroll() != null)
                chatView.applyPendingScroll(chatView.getPendingScroll());
        }
    }

    /**
     * Requests one message from the server again. Status 5 is set before the call and status 4 on
     * failure, with the row redrawn each time; without a network it only shows a toast and changes
     * nothing.
     */
    public void refreshItem(final MessageItem item) {
        if (!DeviceInfo.isNetworkAvailable(chatView.getContext())) {
            Toast.makeText(chatView.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();

            return;
        }

        new AsyncTask<Void, Void, HttpResponse>() {

            @Override
            protected void onPreExecute() {
                // update status
                item.getMessage().setStatus(5);

                chatView.refreshChatItem(item);
            }

            @Override
            protected HttpResponse doInBackground(Void... params) {
                // Stays null when the store update or the request throws, and onPostExecute treats
                // that like an unsuccessful response.
                HttpResponse response = null;

                try {
                    // save message
                    messageStore.updateMessage(conversation, item.getMessage());

                    // refresh
                    HashMap<String, String> args = new HashMap<>();
                    args.put("clientType", "1");
                    args.put("appKey", session.getAppKey());
                    args.put("token", session.getAccessTokenValue());
                    // getId() must be non-null here; otherwise toString throws, the catch logs it
                    // and no request is sent.
                    args.put("messageId", item.getMessage().getId().toString());

                    response = ApiClient.post(ApiEndpoints.buildUrl("api/message/retrieve"), args);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return response;
            }

            @Override
            protected void onPostExecute(HttpResponse response) {
                try {
                    if ((response != null) && response.isSuccess()) {
                        // createItem builds meta type 2 rows with a PagingState, which is what
                        // lets this cast hold; the response body itself is not read.
                        switch (item.getMessage().getMetaType()) {
                            case 2:
                                // mark end reached
                                ((PagingState) item.getState()).setEndReached(true);

                                break;
                        }

                        chatView.refreshChatItem(item);
                    }
                    else {
                        // Covers both a null response and one that did not succeed.
                        item.getMessage().setStatus(4);

                        chatView.refreshChatItem(item);

                        // toast
                        Toast.makeText(chatView.getContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Loads the given ids from the store in the background and slots them into the list by time.
     * It then refreshes the whole adapter once, since insertSorted sends no per-row notifications.
     */
    public void fetchMissingMessages(final List<BigInteger> missingIds) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ArrayList<MessageId> retrieveIds = new ArrayList<>();

                    // Ids whose key is already mapped are skipped, so only messages not yet shown
                    // are read.
                    for (BigInteger id : missingIds) {
                        MessageId key = MessageId.ofId(id);

                        // ignore if already loaded
                        if (itemsByKey.containsKey(key))
                            continue;

                        retrieveIds.add(key);
                    }

                    ArrayList<Message> messages = messageStore.getMessagesByIds(conversation, retrieveIds);

                    // get messages from clouds
                    ArrayList<BigInteger> requestIds = new ArrayList<>();

                    for (Message message : messages) {
                        // Only stored copies with meta type 5 are asked of the cloud; the rest are
                        // used as stored.
                        if (message.getMetaType() == 5)
                            requestIds.add(message.getId());
                    }

                    if (requestIds.size() > 0) {
                        HashMap<BigInteger, Message> cloudMessages = CloudContainerHandler.fetchMessagesById(session, requestIds);

                        // Replacement is by position, so the list keeps the order the store
                        // returned; ids the cloud did not return keep their stored copy.
                        for (int j = 0; j < messages.size(); j++) {
                            Message message = messages.get(j);
                            Message remoteMessage = cloudMessages.get(message.getId());

                            // replace
                            if (remoteMessage != null)
                                messages.set(j, remoteMessage);
                        }

                        // save
                        ArrayList<Message> cloudMessageList = new ArrayList<>(cloudMessages.values());

                        // Only the messages the cloud returned are written back.
                        messageStore.updateMessages(conversation, cloudMessageList);
                    }

                    // insert
                    int pos = items.size() - 1;

                    // Starts from the last row and walks the fetched list from its end; each
                    // search begins at the index where the previous message landed rather than at
                    // the end again.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        Message message = messages.get(i);

                        pos = insertSorted(pos, message);
                    }

                    // save
                    if (!chatView.isDetached()) {
                        // Storing and flagging run only while the fragment is attached, after the
                        // rows are already in place.
                        chatView.getApp().getConversationDb().insertMessages(conversation, messages);

                        // mark flagged
                        for (Message message : messages) {
                            if (message instanceof FlaggedMessage)
                                ((FlaggedMessage) message).setFlagged(true);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // A full refresh, because the rows were added above without any per-row
                    // notifications.
                    chatView.getChatAdapter().notifyDataSetChanged();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Places one message after the first row at or above pos that it belongs after, by the same
     * rule as insertMessage, and maps its key. It adds no day header, sends no adapter
     * notification and returns the index used; with pos -1 (an empty list) the loop is skipped and
     * the row goes to 0.
     */
    private int insertSorted(int pos, Message message) {
        int index = 0;

        for (int i = pos; i >= 0; i--) {
            ChatItem curItem = items.get(i);

            if (curItem instanceof MessageItem) {
                Message curMessage = ((MessageItem) curItem).getMessage();

                if (message.getTimestamp().compareTo(curMessage.getTimestamp()) > 0) {
                    // first message before
                    index = i + 1;

                    break;
                }
            }
            else if (curItem instanceof DateHeaderItem) {
                if (isSameDay(((DateHeaderItem) curItem).getDate(), message.getTimestamp())) {
                    index = i + 1;

                    break;
                }
            }
            else if (curItem instanceof UnreadMarkerItem) {
                // insert after unread marker
                index = i + 1;

                break;
            }
        }

        MessageItem item = createItem(chatView.getContext(), session, message);

        items.add(index, item);

        itemsByKey.put(message.getMessageId(), item);

        return index;
    }

    /**
     * Removes a message's row along with a day header that removing it would leave empty. With
     * shouldRefresh false no positions are notified, and the caller must refresh the adapter.
     */
    public void removeMessage(Message message, boolean shouldRefresh) {
        MessageItem item = itemsByKey.get(message.getMessageId());

        if (item != null) {
            int index = items.indexOf(item);

            ChatItem preItem = null;
            ChatItem nextItem = null;

            if (index - 1 >= 0)
                preItem = items.get(index - 1);

            if (index + 1 <= items.size() - 1)
                nextItem = items.get(index + 1);

            // With rows on both sides, the header above is removed only when the row below is
            // another header or a message of a different day, that is when this message was the
            // only one under it. Example: [Header(Mon), M1, Header(Tue), M2], removing M1 drops
            // Header(Mon).
            if ((preItem != null) && (nextItem != null)) {
                if (preItem instanceof DateHeaderItem) {
                    if (nextItem instanceof DateHeaderItem) {
                        items.remove(preItem);

                        if (shouldRefresh)
                            chatView.getChatAdapter().notifyItemRemoved(index - 1);
                    }
                    else if (nextItem instanceof MessageItem) {
                        Date preDate = ((DateHeaderItem) preItem).getDate();
                        Date nextDate = ((MessageItem) nextItem).getMessage().getTimestamp();

                        if (!isSameDay(preDate, nextDate)) {
                            items.remove(preItem);

                            if (shouldRefresh)
                                chatView.getChatAdapter().notifyItemRemoved(index - 1);
                        }
                    }
                }
            }
            else if ((preItem != null) && (preItem instanceof DateHeaderItem)) {
                // Reached only with no row below, since the branch above covers both neighbours
                // present: a header above the last row would be left with nothing under it.
                items.remove(preItem);

                if (shouldRefresh)
                    chatView.getChatAdapter().notifyItemRemoved(index - 1);
            }

            // Looked up again because removing the header moved the row up by one; in the example
            // M1 goes from index 1 to 0.
            index = items.indexOf(item);

            // remove
            items.remove(item);
            itemsByKey.remove(item.getMessage().getMessageId());

            // update
            if (shouldRefresh)
                chatView.getChatAdapter().notifyItemRemoved(index);
        }
    }

    /**
     * Batch form of removeMessage: the background step does nothing, so all removals and one full
     * refresh run in onPostExecute.
     */
    public void removeMessages(final List<Message> messages) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The items and their keys change on the UI thread, which also reads them.
                try {
                    // Per-row notifications are turned off and replaced by the single
                    // notifyDataSetChanged below.
                    for (Message message : messages)
                        removeMessage(message, false);
                    chatView.getChatAdapter().notifyDataSetChanged();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Swaps a changed message into its row. When its key is not mapped but it has a positive id
     * and a positive id type, the row mapped under the type key is used instead and moved to the
     * id key, so later lookups by id find it.
     */
    public void updateMessage(Message message, boolean shouldRefresh) {
        MessageItem item = itemsByKey.get(message.getMessageId());

        if (item != null) {
            item.setMessage(message);
        }
        else {
            // A null or non-positive id skips the second lookup, leaving the message unapplied and
            // nothing notified.
            if ((message.getId() != null) && (message.getId().compareTo(BigInteger.ZERO) > 0)) {
                // search item again by id type
                if (message.getIdType() > 0) {
                    MessageId typeKey = MessageId.ofType(message.getIdType());
                    MessageId idKey = MessageId.ofId(message.getId());

                    item = itemsByKey.get(typeKey);

                    if (item != null) {
                        item.setMessage(message);

                        // switch item key
                        itemsByKey.remove(typeKey);
                        itemsByKey.put(idKey, item);
                    }
                }
            }
        }

        if (item != null) {
            if (shouldRefresh) {
                // The map holds no positions and rows move as others are added, so the index is
                // looked up at notify time.
                int index = items.indexOf(item);

                chatView.getChatAdapter().notifyItemChanged(index);
            }
        }
    }

    /**
     * Same shape as removeMessages: updates without per-row notifications, then one full refresh,
     * all in onPostExecute.
     */
    public void updateMessages(final List<Message> messages) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The items and their keys change on the UI thread, which also reads them.
                try {
                    for (Message message : messages)
                        updateMessage(message, false);
                    chatView.getChatAdapter().notifyDataSetChanged();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Each call runs a new PageLoader; the paging position lives in messages and messageOffset on
     * this manager, so each load continues where the last one stopped.
     */
    public void loadHistory() {
        new PageLoader(anchorKey).execute();
    }

    /**
     * Checks the shared row list, not the page being built; an empty list gives false.
     */
    private boolean firstIsDateHeader() {
        boolean firstIsDateHeader = false;

        if (items.size() != 0) {
            if (items.get(0) instanceof DateHeaderItem)
                firstIsDateHeader = true;
        }

        return firstIsDateHeader;
    }

    /**
     * Same day means equal year and equal day-of-year in the default Calendar time zone; two times
     * exactly one year apart can share a day-of-year and differ only in year.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(d1);
        cal2.setTime(d2);

        boolean sameDay = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) &&
                (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

        return sameDay;
    }

    // load previous available page
    class PageLoader extends AsyncTask<Void, Void, ArrayList<ChatItem>> {

        /**
         * Key of the message to scroll to; used only when this loader does the first load.
         */
        private MessageId anchorKey;
        /**
         * Row to scroll to once the page is shown; -1 means no scroll, which every load after the
         * first keeps.
         */
        private int scrollTarget = -1;
        /**
         * Unread count read on the first load; stays -1 otherwise, so the marker step is skipped.
         */
        private int unreadCount = -1;
        /**
         * Count of stored messages newer than the anchor, used as the anchor's index in messages;
         * -1 when no anchor was given.
         */
        private int anchorIndex = -1;
        /**
         * Rows already in the list for messages the first page loads again; they are removed
         * before the page goes in, so no message shows twice.
         */
        private ArrayList<ChatItem> replacedItems = new ArrayList<>();
        /**
         * Recomputed in doInBackground from whether any messages have been read yet.
         */
        boolean initialLoad = true;

        public PageLoader(MessageId anchorKey) {
            this.anchorKey = anchorKey;
        }

        /**
         * True while rows can still be made from loaded messages or the store has older ones; this
         * decides whether a paging divider is shown.
         */
        private boolean hasMore() {
            return hasMoreCached() || hasMoreRemote();
        }

        /**
         * Asks the store for one message when nothing is loaded, else for up to TIE_LIMIT older
         * ones minus those already loaded; any result means there is more.
         */
        private boolean hasMoreRemote() {
            Message oldestMessage = null;

            if (messages.size() > 0)
                oldestMessage = messages.get(messages.size() - 1);

            ArrayList<Message> remoteMessages = oldestMessage == null
                    ? messageStore.getMessagePageBefore(conversation, null, 1)
                    : olderThan(oldestMessage, TIE_LIMIT);

            return (remoteMessages.size() > 0);
        }

        /**
         * The stored messages before the oldest one loaded. The store pages by time (after the
         * messages newer than it), so messages with the very same time as it can come again:
         * those already loaded are dropped.
         */
        private ArrayList<Message> olderThan(Message oldestMessage, int limit) {
            // The loaded keys are gathered into a set first, so each page entry is checked in
            // constant time.
            ArrayList<Message> page = messageStore.getMessagePageBefore(conversation, oldestMessage, limit);
            HashSet<MessageId> loaded = new HashSet<>();
            for (Message m : messages)
                loaded.add(m.getMessageId());
            for (Iterator<Message> it = page.iterator(); it.hasNext(); ) {
                if (loaded.contains(it.next().getMessageId()))
                    it.remove();
            }
            return page;
        }

        private boolean hasMoreCached() {
            // An offset below the loaded count means rows can still be made without reading the
            // store.
            return (ChatItemManager.this.messageOffset < messages.size());
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<ChatItem> doInBackground(Void... params) {
            ArrayList<ChatItem> pageItems = new ArrayList<>();
            int pageSize = PAGE_SIZE;

            try {
                // Nothing read yet means a first load, which also turns on anchor, unread and
                // replacement handling in onPostExecute.
                initialLoad = (messages.size() == 0);

                // Reads the store only when the next page would run past the loaded messages.
                // Example: 200 loaded at offset 160 with page 40 fits exactly and reads nothing;
                // at offset 200 it reads more.
                if (ChatItemManager.this.messageOffset + pageSize > messages.size()) {
                    // first load or reached tail, load more messages
                    ArrayList<Message> lastMessages = null;

                    if (initialLoad) {
                        // a new conversation has no history table yet
                        chatView.getApp().getConversationDb().createMessageHistory(conversation);

                        // if no more remote, return
                        if (!hasMoreRemote())
                            return null;

                        // The anchor's position counted from the newest message; stays -1 when
                        // there is no anchor.
                        int anchorPos = -1;

                        // count messages newer than the anchor
                        if (anchorKey != null) {
                            // get message from db
                            Message anchorMessage = messageStore.findMessage(conversation.getId(), conversation.isGroup(),
                                    anchorKey.getId(), anchorKey.getType());
                            anchorPos = messageStore.countMessagesNewerThan(conversation, anchorMessage);
                        }

                        anchorIndex = anchorPos;

                        // unread count
                        VersionedState unreadState = new VersionedState(conversation.getId(), conversation.isGroup(), new Date());
                        unreadCount = ChatItemManager.this.messageStore.countUnreadMessages(unreadState);
                        // the unread messages are on screen now: their senders are told they were read
                        // (voice messages only once played, as MusicPlayerController reports them)
                        if (unreadCount > 0)
                            chatView.getApp().getPushReceiver().sendMessagesState(conversation, messageStore.getUnreadMessagesFromOthers(conversation));

                        // fetch and show enough messages to include the anchor or the first unread message
                        int anchorOffset = Math.max(anchorPos, unreadCount);
                        // The first read must reach both the anchor and the first unread message,
                        // so read size and page size grow with the larger offset. Examples: offset
                        // 250 reads 290 and shows 290; offset 60 reads 200 and shows 100; offset
                        // 10 reads 200 and shows 40.
                        int fetchCount;

                        if (anchorOffset > 0) {
                            if (anchorOffset >= FETCH_LIMIT)
                                fetchCount = anchorOffset + PAGE_SIZE;
                            else
                                fetchCount = FETCH_LIMIT;

                            if (anchorOffset >= PAGE_SIZE)
                                pageSize = anchorOffset + PAGE_SIZE;
                            else
                                pageSize = PAGE_SIZE;
                        }
                        else {
                            fetchCount = FETCH_LIMIT;
                            pageSize = PAGE_SIZE;
                        }

                        // A null reference message is the same form hasMoreRemote uses when
                        // nothing is loaded yet.
                        lastMessages = ChatItemManager.this.messageStore.getMessagePageBefore(conversation, null, fetchCount);
                    }
                    else {
                        // Later reads continue from the oldest loaded message, with the normal
                        // page size.
                        Message oldestMessage = messages.get(messages.size() - 1);

                        lastMessages = olderThan(oldestMessage, FETCH_LIMIT);
                        pageSize = PAGE_SIZE;
                    }

                    // paging
                    if (lastMessages.size() > 0) {
                        // get messages from clouds
                        HashMap<BigInteger, Integer> requestIds = new HashMap<>();

                        // Each cloud candidate's index is kept so that its replacement lands in
                        // the same slot.
                        for (int j = 0; j < lastMessages.size(); j++) {
                            Message message = lastMessages.get(j);

                            if (message.getMetaType() == 5)
                                requestIds.put(message.getId(), j);
                        }

                        if (requestIds.size() > 0) {
                            HashMap<BigInteger, Message> cloudMessages = CloudContainerHandler.fetchMessagesById(session, new ArrayList<BigInteger>(requestIds.keySet()));

                            for (Map.Entry<BigInteger, Integer> kvp : requestIds.entrySet()) {
                                BigInteger id = kvp.getKey();
                                Integer pos = kvp.getValue();

                                Message remoteMessage = cloudMessages.get(id);

                                // replace
                                if (remoteMessage != null)
                                    lastMessages.set(pos, remoteMessage);
                            }

                            // save
                            ArrayList<Message> cloudMessageList = new ArrayList<>(cloudMessages.values());

                            chatView.getApp().getConversationDb().updateMessages(conversation, cloudMessageList);
                        }

                        // Appended at the end, which keeps messages ordered newest first.
                        messages.addAll(lastMessages);
                    }
                }

                // create items
                for (int i = 0; i < pageSize; i++) {
                    // Messages are newest first and each row goes to the front of the page, so the
                    // finished page is oldest first, ready to sit on top of the list.
                    int current = ChatItemManager.this.messageOffset + i;

                    if (current >= messages.size())
                        break;

                    Message curMessage = messages.get(current);

                    // A header is added when this message and the newer one before it fall on
                    // different days; it carries the newer day and ends up between them. Trace
                    // with [m0 Tue, m1 Mon]: [m0], then [Header(Tue), m0], then [m1, Header(Tue),
                    // m0], and the top-header step below adds Header(Mon).
                    if (current > 0) {
                        // previous message
                        Message preMessage = messages.get(current - 1);

                        // insert date header if cross day
                        if (!isSameDay(curMessage.getTimestamp(), preMessage.getTimestamp())) {
                            // Skipped while the shared list already starts with a header.
                            if (!firstIsDateHeader())
                                pageItems.add(0, new DateHeaderItem(preMessage.getTimestamp()));
                        }
                    }

                    // put at top
                    MessageItem item = createItem(chatView.getContext(), session, curMessage);

                    pageItems.add(0, item);

                    // On a first load, a row already mapped for this key, such as one inserted
                    // live while the page was read, is recorded for removal; the map is then
                    // pointed at the new row.
                    if (initialLoad) {
                        // replace item
                        ChatItem localItem = itemsByKey.get(item.getMessage().getMessageId());

                        if (localItem != null)
                            replacedItems.add(localItem);
                    }

                    itemsByKey.put(curMessage.getMessageId(), item);
                }

                // An empty page makes get(0) throw; the catch logs it, messageOffset is not
                // advanced and the empty page is returned.
                ChatItem firstItem = pageItems.get(0);

                // add top header with first item
                if (firstItem instanceof MessageItem) {
                    DateHeaderItem dateHeader = new DateHeaderItem(((MessageItem) firstItem).getMessage().getTimestamp());

                    // insert date header at top
                    pageItems.add(0, dateHeader);
                }

                // increment
                ChatItemManager.this.messageOffset += pageSize;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Null comes only from the early return taken when the store holds no history.
            return pageItems;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatItem> result) {
            // null: the conversation has no history at all
            if (result == null)
                result = new ArrayList<>();
            try {
                // remove previous paging divider
                if (items.size() > 0) {
                    // The old paging divider comes off first; a new one is added at the end only
                    // if more history remains.
                    ChatItem firstItem = items.get(0);

                    if (firstItem instanceof DividerItem) {
                        ChatItemManager.this.items.remove(0);

                        chatView.getChatAdapter().notifyItemRemoved(0);
                    }
                }

                // check on initial load
                if (initialLoad) {
                    // rows a live message put in while the page was read are in it again
                    HashSet<MessageId> pageIds = new HashSet<>();
                    // Keys of the messages in this page, used to find rows the live path added
                    // while the page was being read and that doInBackground did not record.
                    for (ChatItem item : result) {
                        if (item instanceof MessageItem)
                            pageIds.add(((MessageItem) item).getMessage().getMessageId());
                    }
                    for (ChatItem item : items) {
                        if (item instanceof MessageItem && !result.contains(item) && !replacedItems.contains(item)
                                && pageIds.contains(((MessageItem) item).getMessage().getMessageId()))
                            replacedItems.add(item);
                    }

                    // remove items that were reloaded
                    if (replacedItems.size() > 0) {
                        // Rows already gone from the list are skipped; each removal is notified at
                        // its own index before the next one is looked up.
                        for (ChatItem item : replacedItems) {
                            int index = ChatItemManager.this.items.indexOf(item);
                            if (index < 0)
                                continue;

                            // delete current position
                            ChatItemManager.this.items.remove(index);

                            chatView.getChatAdapter().notifyItemRemoved(index);
                        }

                        // and a day header left with no message under it
                        for (int i = items.size() - 1; i >= 0; i--) {
                            // Scanned from the end so that a removal does not shift rows not yet
                            // checked; a header is dropped when it is last or the next row is not
                            // a message.
                            if (items.get(i) instanceof DateHeaderItem
                                    && (i + 1 >= items.size() || !(items.get(i + 1) instanceof MessageItem))) {
                                items.remove(i);
                                chatView.getChatAdapter().notifyItemRemoved(i);
                            }
                        }
                    }

                    // Default 0 puts the marker at the top of the page when the page holds fewer
                    // messages than the unread count.
                    int markerPos = 0;

                    // insert unread marker
                    if (unreadCount > 0) {
                        // Counts message rows up from the bottom; the marker goes right above the
                        // row where the count reaches unreadCount. Example: page [Header, m3, m2,
                        // m1] with 2 unread stops at m2 (index 2), giving [Header, m3, Marker, m2,
                        // m1].
                        int count = 0;

                        // marker ahead of N messages, at top if not enough messages
                        for (int i = result.size() - 1; i >= 0; i--) {
                            ChatItem item = result.get(i);

                            if (item instanceof MessageItem)
                                count++;

                            if (count == unreadCount) {
                                markerPos = i;

                                break;
                            }
                        }

                        ChatItem unreadItem = new UnreadMarkerItem();

                        result.add(markerPos, unreadItem);
                    }

                    // calculate pos by key == item
                    if (anchorIndex >= 0) {
                        // anchorIndex counts the messages newer than the anchor and messages is
                        // newest first, so that index is the anchor's own slot; if its row is not
                        // in this page, indexOf gives -1 and no scroll happens.
                        Message anchorMessage = messages.get(anchorIndex);

                        ChatItem anchorItem = itemsByKey.get(anchorMessage.getMessageId());

                        scrollTarget = result.indexOf(anchorItem);
                    }
                    // if no anchor, then unread first if any
                    else if (unreadCount > 0)
                        scrollTarget = markerPos + 1;
                    else
                        scrollTarget = result.size() - 1;
                }

                // Send all the data to the adapter
                if ((result != null) && (result.size() > 0)) {
                    // add messages at top
                    items.addAll(0, result);

                    // The page goes above all existing rows, with one range notification.
                    chatView.getChatAdapter().notifyItemRangeInserted(0, result.size());
                }

                // paging indicator if more
                if (hasMore()) {
                    // add paging divider at top
                    items.add(0, new DividerItem());
                    chatView.getChatAdapter().notifyItemInserted(0);

                    // Every row moved down one for the divider, so the target follows it; a target
                    // of 0 is left as it is.
                    if (scrollTarget > 0)
                        scrollTarget++;
                }
                else {
                    // history load finished
                    if (items.size() == 0) {
                        // An empty conversation still gets one row, an unread marker, at the top.
                        items.add(0, new UnreadMarkerItem());
                        chatView.getChatAdapter().notifyItemInserted(0);
                    }
                }

                // Later pages leave scrollTarget at -1, so they do not move the view.
                if (scrollTarget >= 0)
                    chatView.scrollToPosition(scrollTarget, 200);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds the row for a message and picks its state by meta type: PagingState for type 2,
     * TransferState for type 3 whose first attachment is neither an image nor a vCard,
     * ExpandableState for type 7 with blast type 2, and MessageFlags otherwise.
     */
    public static MessageItem createItem(Context context, AccountInfo session, Message message) {
        MessageItem item;

        switch (message.getMetaType()) {
            case 2:
                item = new MessageItem(message, new PagingState());
                break;

            case 3:
                // Only the first attachment decides the state; a null or empty attachment list
                // falls back to MessageFlags.
                ArrayList<AlbumMeta.AttachmentItem> attachments = ((AlbumMeta) message.getMeta()).getItems();

                if ((attachments != null) && (attachments.size() > 0)) {
                    AlbumMeta.AttachmentItem attachment = attachments.get(0);

                    // if not image or contact, create attachment state
                    if (!attachment.getMimeType().startsWith("image") &&
                            !attachment.getMimeType().startsWith("text/vcard")) {
                        TransferState state = new TransferState();
                        String fullPath;

                        // Videos use their own path helper; other files get an extension from the
                        // MIME type and URL before their path is built.
                        if (attachment.getMimeType().startsWith("video")) {
                            // get video location
                            fullPath = FilePaths.getVideoPath(context.getApplicationContext(), session.getTbId(), message, 0);
                        }
                        else {
                            // get attachment format
                            String extension = FileHelper.resolveExtension(attachment.getMimeType(), attachment.getUrl());

                            // get attachment location
                            fullPath = FilePaths.getAttachmentPath(context.getApplicationContext(), session.getTbId(), message, extension, 0);
                        }

                        File file = new File(fullPath);

                        // A file on disk is Completed unless FileOpener reports it as downloaded,
                        // which gives Normal; a missing file gives Normal.
                        if (file.exists()) {
                            // verify downloaded state
                            if (FileOpener.hasDownloadedFile(fullPath))
                                state.setTransferState(TransferState.TransferStatus.Normal);
                            else
                                state.setTransferState(TransferState.TransferStatus.Completed);
                        }
                        else {
                            state.setTransferState(TransferState.TransferStatus.Normal);
                        }

                        // Status 2, 3 or 8 sets Completed no matter what the file check found.
                        if ((message.getStatus() == 2) || (message.getStatus() == 8) || (message.getStatus() == 3))
                            state.setTransferState(TransferState.TransferStatus.Completed);

                        item = new MessageItem(message, state);
                    }
                    else
                        item = new MessageItem(message, new MessageFlags());
                }
                else
                    item = new MessageItem(message, new MessageFlags());

                break;
            case 7:
                BlastMetaData meta = (BlastMetaData) message.getMeta();

                if (meta.getBlastType() == 2)
                    item = new MessageItem(message, new ExpandableState());
                else
                    item = new MessageItem(message, new MessageFlags());
                break;
            default:
                item = new MessageItem(message, new MessageFlags());

                break;
        }

        return item;
    }
}
