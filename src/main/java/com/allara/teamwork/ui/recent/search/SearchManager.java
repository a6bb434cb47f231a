/*
 * Loads searchable data (active networks, visible groups, contacts and message summaries) into
 * memory and a full-text index, then answers text queries against it on a background thread and
 * reports results through SearchListener. Callers construct it, call prepare with the wanted
 * search types, then call search as often as needed, and call release at the end; search only
 * queues work while prepare has marked the manager ready. The lists filled by prepare are read
 * later by the search task, and the progressItem and searching flag are shared between
 * searchMessages and the separate indexing thread started by indexMessages.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AccountInfo;
import unnamed.AliasedContactItem;
import unnamed.AppConfig;
import unnamed.CategoryItem;
import unnamed.CloudContainerHandler;
import unnamed.ConfigManager;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.ConversationDatabaseAdapter;
import unnamed.ConversationId;
import unnamed.Group;
import unnamed.GroupManager;
import unnamed.Message;
import unnamed.Network;
import unnamed.NetworkConfig2;
import unnamed.NetworkManager;
import unnamed.NamedValue;
import unnamed.UserConfig;
import unnamed.ValueList;
import unnamed.VersionedState;
import unnamed.Logger;
import unnamed.FileUtils;

public class SearchManager {

    private static final String TAG = SearchManager.class.getSimpleName();
    /**
     * Maximum number of recent media messages that indexMessages fetches and indexes for one
     * conversation.
     */
    private static final int RECENT_MEDIA_LIMIT = 100;
    private Context context;
    private AccountInfo accountProvider;
    private ConfigManager prefProvider;
    private NetworkManager networkDataSource;
    private GroupManager groupDataSource;
    private ContactManager contactDataSource;
    private ConversationDatabaseAdapter messageDataSource;
    /**
     * Filled by prepare and by indexMessages, queried by searchMessages, and closed in release.
     */
    private SearchIndexStore searchIndex;

    private SearchListener listener;
    private ExecutorService executor;
    /**
     * When true, each non-empty section of results gets a SectionItem inserted at its front,
     * carrying the number of matches in that section.
     */
    private boolean showHeaders;
    /**
     * Set at the end of prepare and cleared by release; while false, search only logs an error.
     */
    private boolean ready;
    /**
     * The list given to prepare; search walks it in the same order, so the result sections appear
     * in this order.
     */
    private ArrayList<SearchType> searchTypes;
    /**
     * These three caches are only filled for the types passed to prepare, and release sets them
     * back to null.
     */
    private ArrayList<Network> networks;
    private ArrayList<Group> groups;
    private ArrayList<AliasedContactItem> contacts;
    /**
     * Single shared instance offered in message results; its searching state mirrors the searching
     * flag.
     */
    private SearchSessionResult progressItem;
    /**
     * True while an indexMessages thread is running; a call to indexMessages made while it is set
     * starts nothing.
     */
    private AtomicBoolean searching;

    /**
     * onReady runs on the thread that called prepare, onResults on the executor thread, and the
     * two sync callbacks on the indexing thread.
     */
    public interface SearchListener {
        void onReady();
        void onResults(NamedValue constraint, ArrayList<SearchResult> results);
        void onSyncStarted(SearchSessionResult results);
        void onSyncFinished(SearchSessionResult result);
    }

    /**
     * prepare and search switch on this integer and cast to the subclass for TYPE_CONTACT and
     * TYPE_MESSAGE, so those two kinds must be built as ContactSearch or MessageSearch or the cast
     * throws ClassCastException; values outside the four constants are ignored.
     */
    public static class SearchType {
        public static final int TYPE_NETWORK = 0;
        public static final int TYPE_GROUP   = 1;
        public static final int TYPE_CONTACT = 2;
        public static final int TYPE_MESSAGE = 3;

        private int type;

        public SearchType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The user ids are passed to getPrivateMsgTargets during prepare to pick which contacts are
     * loaded.
     */
    public static class ContactSearch extends SearchType {
        private ArrayList<Integer> userIds;

        public ContactSearch(ArrayList<Integer> userIds) {
            super(SearchType.TYPE_CONTACT);
            this.userIds = userIds;
        }

        public ArrayList<Integer> getUserIds() {
            return userIds;
        }
    }

    /**
     * Conversations and type names are used both to fill the index in prepare and to query it in
     * search; exactMatch is only read to decide whether searchMessages may append the progress
     * item.
     */
    public static class MessageSearch extends SearchType {
        private ArrayList<ConversationId> conversations;
        private ArrayList<String> types;
        private boolean exactMatch;

        public MessageSearch(ArrayList<ConversationId> conversations, ArrayList<String> types, boolean exactMatch) {
            super(SearchType.TYPE_MESSAGE);
            this.conversations = conversations;
            this.types = types;
            this.exactMatch = exactMatch;
        }

        public ArrayList<ConversationId> getConversations() {
            return conversations;
        }

        public ArrayList<String> getTypes() {
            return types;
        }

        public boolean isExactMatch() {
            return exactMatch;
        }

        /**
         * Builds a new list on each call, so callers may change the returned list freely.
         */
        public static ArrayList<String> defaultTypes() {
            ArrayList<String> types = new ArrayList<>();
            types.add("TEXT");
            types.add("TEXT_LINK");
            types.add("LOCATION");
            types.add("BLAST");
            types.add("FILE_OTHERS");
            return types;
        }
    }

    /**
     * The single-thread executor makes queued searches run one at a time in the order they were
     * submitted.
     */
    public SearchManager(Context c, AccountInfo accountProvider, ConfigManager prefProvider, NetworkManager networkDataSource, GroupManager groupDataSource, ContactManager contactDataSource, ConversationDatabaseAdapter messageDataSource, SearchListener l) {
        this.context = c;
        this.accountProvider = accountProvider;
        this.prefProvider = prefProvider;
        this.networkDataSource = networkDataSource;
        this.groupDataSource = groupDataSource;
        this.contactDataSource = contactDataSource;
        this.messageDataSource = messageDataSource;
        this.searchIndex = new SearchIndexStore(c);
        this.listener = l;
        this.executor = Executors.newSingleThreadExecutor();
        this.progressItem = new SearchSessionResult();
        this.searching = new AtomicBoolean();
    }

    public boolean isReady() {
        return ready;
    }

    public void setSectionHeaders(boolean headers) {
        this.showHeaders = headers;
    }

    /**
     * Synchronized with release so both cannot run together; calling it when already ready logs an
     * error but still reloads every requested type.
     */
    public synchronized void prepare(ArrayList<SearchType> types) {
        if (ready) {
            Logger.error(TAG, "SearchManager is already ready.");
        }
        Logger.info(TAG, "start prepare.");
        searchTypes = types;
        long start = System.currentTimeMillis();
        for (SearchType type : types) {
            switch (type.getType()) {
                case SearchType.TYPE_NETWORK: {
                    // Sorted by name ignoring case so network results come out alphabetically.
                    networks = networkDataSource.getActiveNetworkList(accountProvider.getTbId());
                    Collections.sort(networks, new Comparator<Network>() {
                        @Override
                        public int compare(Network n1, Network n2) {
                            return n1.getName().compareToIgnoreCase(n2.getName());
                        }
                    });
                    break;
                }
                case SearchType.TYPE_GROUP: {
                    groups = new ArrayList<>();
                    for (Group group : groupDataSource.getVisibleGroupList(accountProvider.getTbId())) {
                        // The members map is looked up by the current user's id; a group is kept
                        // only if that user has a role above zero and the group is not deleted, so
                        // a missing entry or role 0 skips it.
                        Integer role = group.getMembersList().get(accountProvider.getTbId());
                        if ((role != null) && (role > 0) && !group.isDeleted()) {
                            groups.add(group);
                        }
                    }
                    Collections.sort(groups, new Comparator<Group>() {
                        @Override
                        public int compare(Group g1, Group g2) {
                            return g1.getName().compareToIgnoreCase(g2.getName());
                        }
                    });
                    break;
                }
                case SearchType.TYPE_CONTACT: {
                    ContactSearch contactSearch = (ContactSearch)type;
                    contacts = new ArrayList<>();
                    // The three configs are read once per prepare; the network config feeds the
                    // target computation below.
                    AppConfig config = prefProvider.getApplicationConfig(accountProvider.getTbId());
                    UserConfig uc = prefProvider.getUserConfig(accountProvider.getTbId());
                    NetworkConfig2 nc = prefProvider.getNetworkConfig(accountProvider.getTbId());
                    ArrayList<Integer> targets = networkDataSource.getPrivateMsgTargets(accountProvider.getTbId(), nc, contactSearch.getUserIds());
                    for (Contact c : contactDataSource.getContacts(accountProvider, uc, targets, true)) {
                        String alias;
                        // The title format is read for each contact and filled in with that
                        // contact's data to give the alias stored beside it.
                        String titleFormat = config.getConfig("userTitleFormat");
                        alias = AliasedContactItem.fillTemplate(c, titleFormat);
                        contacts.add(new AliasedContactItem(c, alias));
                    }
                    // Sorted by the contact's display name, not by the alias built above.
                    Collections.sort(contacts, new Comparator<AliasedContactItem>() {
                        @Override
                        public int compare(AliasedContactItem c1, AliasedContactItem c2) {
                            return c1.getContact().getDisplayName().compareToIgnoreCase(c2.getContact().getDisplayName());
                        }
                    });
                    break;
                }
                case SearchType.TYPE_MESSAGE: {
                    long ts = System.currentTimeMillis();
                    MessageSearch messageSearch = (MessageSearch)type;
                    // The fetched summaries are written into the index; the count is only used for
                    // the log line.
                    HashMap<ConversationId, ArrayList<ConversationDatabaseAdapter.MessageSummary>> messageSummaryMap = messageDataSource.searchMessagesByTypes(messageSearch.getConversations(), messageSearch.getTypes());
                    searchIndex.indexMessages(messageSummaryMap);
                    int count = 0;
                    for (ArrayList<ConversationDatabaseAdapter.MessageSummary> summaries : messageSummaryMap.values()) {
                        count += summaries.size();
                    }
                    Logger.info(TAG, "prepare message: " + (System.currentTimeMillis() - ts) + "/" + count);
                    break;
                }
            }
        }
        Logger.info(TAG, "prepare success. time take: " + (System.currentTimeMillis() - start));
        // Set only after every requested type is loaded, then the listener is told on the calling
        // thread.
        ready = true;
        if (listener != null) {
            listener.onReady();
        }
    }

    /**
     * shutdownNow stops queued searches and interrupts a running one, and the executor cannot take
     * new tasks afterwards; the caches are dropped and the index closed before the database file
     * named fts_search.db is deleted.
     */
    public synchronized void release() {
        ready = false;
        executor.shutdownNow();
        networks = null;
        groups = null;
        contacts = null;
        searchIndex.close();
        File ftsDB = context.getDatabasePath("fts_search.db");
        if (ftsDB.exists()) {
            FileUtils.deleteFile(ftsDB);
        }
        Logger.info(TAG, "release success.");
    }

    /**
     * Each call queues a new task; the query text is constraint.getName(), and results from each
     * type are appended in searchTypes order and delivered in one onResults call.
     */
    public void search(final NamedValue constraint) {
        if (!ready) {
            Logger.error(TAG, "search is not ready.");
        }
        else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    Logger.info(TAG, "search start.");
                    ArrayList<SearchResult> results = new ArrayList<>();
                    for (SearchType type : searchTypes) {
                        switch (type.getType()) {
                            case SearchType.TYPE_NETWORK: {
                                results.addAll(searchNetworks(constraint.getName()));
                                break;
                            }
                            case SearchType.TYPE_GROUP: {
                                results.addAll(searchGroups(constraint.getName()));
                                break;
                            }
                            case SearchType.TYPE_CONTACT: {
                                results.addAll(searchContacts(constraint.getName()));
                                break;
                            }
                            case SearchType.TYPE_MESSAGE: {
                                MessageSearch ms = (MessageSearch)type;
                                boolean exact = ms.isExactMatch();
                                ArrayList<String> types;
                                // A ValueList constraint supplies its own values as the message
                                // types for this query, replacing the types given to prepare.
                                if (constraint instanceof ValueList) {
                                    types = ((ValueList) constraint).getValues();
                                }
                                else {
                                    types = ms.getTypes();
                                }
                                results.addAll(searchMessages(constraint.getName(), ms.getConversations(), types, exact));
                                break;
                            }
                        }
                    }
                    if (listener != null) {
                        listener.onResults(constraint, results);
                    }
                    Logger.info(TAG, "search end: " + (System.currentTimeMillis() - start) + "/" + results.size());
                }
            };
            executor.submit(task);
        }
    }

    /**
     * Wraps each cached network in a CategoryItem and keeps those whose matches accepts the query.
     */
    private ArrayList<SearchResult> searchNetworks(String constraint) {
        ArrayList<SearchResult> results = new ArrayList<>();
        for (Network nw : networks) {
            CategoryItem category = new CategoryItem(nw);
            if (category.matches(constraint)) {
                HeaderItem header = new HeaderItem(constraint, category);
                results.add(header);
            }
        }
        if (showHeaders && (results.size() > 0)) {
            String title = context.getString(R.string.pick_network);
            // The count is taken before the header is inserted, so three matches give a header
            // with 3 followed by three items.
            results.add(0, new SectionItem(title, results.size()));
        }
        Logger.info(TAG, "search networks: " + results.size());
        return results;
    }

    private ArrayList<SearchResult> searchGroups(String constraint) {
        ArrayList<SearchResult> results = new ArrayList<>();
        for (Group g : groups) {
            unnamed.GroupItem gi = new unnamed.GroupItem(g);
            if (gi.matches(constraint)) {
                GroupItem item = new GroupItem(constraint, gi);
                results.add(item);
            }
        }
        if (showHeaders && (results.size() > 0)) {
            String title = context.getString(R.string.all_groups);
            results.add(0, new SectionItem(title, results.size()));
        }
        Logger.info(TAG, "search groups: " + results.size());
        return results;
    }

    /**
     * Contacts are matched through the AliasedContactItem built in prepare, in display-name order.
     */
    private ArrayList<SearchResult> searchContacts(String constraint) {
        ArrayList<SearchResult> results = new ArrayList<>();
        for (AliasedContactItem contact : contacts) {
            if (contact.matches(constraint)) {
                results.add(new ContactItem(constraint, contact));
            }
        }
        if (showHeaders && (results.size() > 0)) {
            String title = context.getString(R.string.all_contacts);
            results.add(0, new SectionItem(title, results.size()));
        }
        Logger.info(TAG, "search contacts: " + results.size());
        return results;
    }

    /**
     * An empty or null query returns an empty list without touching the index; otherwise the index
     * returns message ids per conversation, and those are loaded with their conversation state
     * into ConversationItems.
     */
    private ArrayList<SearchResult> searchMessages(String constraint, ArrayList<ConversationId> conversations, ArrayList<String> types, boolean candidate) {
        ArrayList<SearchResult> results;
        if (TextUtils.isEmpty(constraint)) {
            results = new ArrayList<>();
        }
        else {
            results = new ArrayList<>();
            HashMap<ConversationId, ArrayList<Message.MessageId>> messageMap = searchIndex.searchMessages(conversations, constraint, types);
            for (Map.Entry<ConversationId, ArrayList<Message.MessageId>> entry : messageMap.entrySet()) {
                ConversationId cid = entry.getKey();
                ArrayList<Message.MessageId> messageIds = entry.getValue();
                VersionedState conv = messageDataSource.getConversation(cid.getId(), cid.isGroup());
                // A null message list for a conversation is skipped, leaving that conversation out
                // of the results.
                ArrayList<Message> messages = messageDataSource.getMessagesByIds(cid, messageIds);
                if (messages != null) {
                    for (Message message : messages) {
                        results.add(new ConversationItem(constraint, conv, message));
                    }
                }
            }
            if (results.size() > 0) {
                Collections.sort(results, new Comparator<SearchResult>() {
                    @Override
                    public int compare(SearchResult r1, SearchResult r2) {
                        // Comparing r2 to r1 puts the newest timestamp first; the casts hold
                        // because only ConversationItems are in the list before the header is
                        // added.
                        return ((ConversationItem)r2).getMessage().getTimestamp().compareTo(((ConversationItem)r1).getMessage().getTimestamp());
                    }
                });
            }
            if (showHeaders && (results.size() > 0)) {
                String title = context.getString(R.string.all_messages);
                results.add(0, new SectionItem(title, results.size()));
            }
            Logger.info(TAG, "SearchMessages: " + results.size());
            // For a single conversation with media messages, offer the item that indexes them on demand
            if (candidate && (conversations.size() == 1)) {
                // A limit of 1 is enough here since only the existence of at least one media
                // message is checked.
                ArrayList<Message> recentMedias = messageDataSource.getRecentMediaMessages(conversations.get(0), 1);
                // The contains check keeps the shared item from appearing twice, and its searching
                // state is refreshed so the result shows whether indexing is running.
                if ((recentMedias.size() > 0) && !results.contains(progressItem)) {
                    progressItem.setSearching(searching.get());
                    results.add(progressItem);
                }
            }
        }
        return results;
    }

    /**
     * Runs on its own new thread rather than the search executor, so it can proceed while searches
     * run; it fetches up to RECENT_MEDIA_LIMIT recent media messages, passes them through
     * CloudContainerHandler.fetchMessages, builds summaries and adds them to the index.
     */
    public void indexMessages(final ConversationId conversationId) {
        if (!searching.get()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Message> messages;
                    // The flag is raised inside the new thread, and onSyncStarted hands the
                    // listener the shared progress item.
                    searching.set(true);
                    progressItem.setSearching(searching.get());
                    if (listener != null) {
                        listener.onSyncStarted(progressItem);
                    }
                    messages = messageDataSource.getRecentMediaMessages(conversationId, RECENT_MEDIA_LIMIT);
                    ArrayList<Message> parsedMessages = CloudContainerHandler.fetchMessages(accountProvider, messages);
                    ArrayList<ConversationDatabaseAdapter.MessageSummary> summaries = new ArrayList<>();
                    for (Message message : parsedMessages) {
                        ConversationDatabaseAdapter.MessageSummary summary = ConversationDatabaseAdapter.buildMessageSummary(message.getMetaType(), message.getId(), message.getIdType(), message.getMeta());
                        // Messages for which no summary can be built are still written to the
                        // database below but are not indexed.
                        if (summary != null) {
                            summaries.add(summary);
                        }
                    }
                    // The check is on parsed messages, so the store and index are updated even
                    // when every summary came back null.
                    if (parsedMessages.size() > 0) {
                        messageDataSource.updateMessages(conversationId, parsedMessages);
                        HashMap<ConversationId, ArrayList<ConversationDatabaseAdapter.MessageSummary>> map = new HashMap<>();
                        map.put(conversationId, summaries);
                        searchIndex.indexMessages(map);
                    }
                    // Clearing the flag lets a later indexMessages call start again, and later
                    // searches show the progress item as not searching.
                    searching.set(false);
                    progressItem.setSearching(searching.get());
                    if (listener != null) {
                        listener.onSyncFinished(progressItem);
                    }
                }
            });
            thread.start();
        }
    }
}
