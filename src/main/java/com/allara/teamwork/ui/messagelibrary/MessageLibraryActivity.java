/*
 * Shows a tabbed library of one conversation's messages, lets the user pick items and act on them
 * from a contextual action bar, and runs a per-tab text search. Pages call accept to toggle items
 * in the shared selectedItems list. The selection action mode's menu then copies links, forwards,
 * collects or opens the picked messages, and each action ends the mode, which empties that list.
 * Search is prepared on a background thread. After SearchManager reports ready, each query change
 * or tab switch sends the query and the current tab's type key to it. The results and each mode
 * change are fanned out to every registered ItemActionListener.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ForwardActivity;
import com.allara.teamwork.ui.recent.search.ConversationItem;
import com.allara.teamwork.ui.recent.search.SearchManager;
import com.allara.teamwork.ui.recent.search.SearchResult;
import com.allara.teamwork.ui.recent.search.SearchSessionResult;
import com.allara.teamwork.ui.view.CustomTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.ListItem;
import unnamed.ConversationId;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.Message;
import unnamed.NamedValue;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.SelectionActionModeCallback;
import unnamed.TextContent;
import unnamed.TextInputActionModeCallback;
import unnamed.UrlOpener;
import unnamed.ValueList;
import unnamed.ViewUtils;

public class MessageLibraryActivity extends BaseActivity implements ItemCallback {
    public static final String TAG = "MessageLibraryActivity";

    /**
     * Intent extra that carries the conversation as JSON; onCreate parses it into chatSession,
     * which the tab pages, the search and each action use.
     */
    public static final String EXTRA_CHAT_SESSION_KEY = "EXTRA_CHAT_SESSION";
    public static final String RESULT_DELETED_MESSAGES = "RESULT_DELETED_CHAT_MESSAGES";

    /**
     * Upper bound for forwarding; six selected items get the limit dialog instead of a forward,
     * and this value is also the format argument of that dialog's text.
     */
    private static final int MAX_SELECTION = 5;
    /**
     * Request code for the cloud message screen; onActivityResult acts only on this code with
     * RESULT_OK.
     */
    private static final int REQUEST_CLOUD_MESSAGE = 0;

    private Handler handler = new Handler();

    private AccountInfo teamContext;
    private SearchManager searchController;
    /**
     * Bridges SearchManager callbacks to this activity; the sync callbacks are left empty.
     */
    private SearchManager.SearchListener searchListener = new SearchManager.SearchListener() {
        @Override
        public void onReady() {
            // Before this flag is set, query changes are only stored in searchQuery. The query
            // stored so far is searched at once here, so text typed during preparation is not
            // lost.
            searchReady = true;
            performSearch(searchQuery, getSearchTypeKey(currentTab));
        }

        @Override
        public void onSyncStarted(SearchSessionResult result) {
        }

        @Override
        public void onSyncFinished(SearchSessionResult result) {
        }

        @Override
        public void onResults(NamedValue value, ArrayList<SearchResult> results) {
            // Every result must be a ConversationItem, or the cast throws; only the wrapped
            // Message of each is kept for listeners.
            ArrayList<Message> messages = new ArrayList<>();
            for (SearchResult result : results) {
                ConversationItem item = (ConversationItem) result;
                messages.add(item.getMessage());
            }
            onSearchResults((ValueList)value, messages);
        }
    };

    private ConversationId chatSession;
    private ArrayList<Attachment> selectedItems;

    /**
     * Copy-on-write, so a listener may add or remove listeners while a notify loop runs, because
     * the loop walks a snapshot without a concurrent-modification failure.
     */
    private CopyOnWriteArrayList<ItemActionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Toggles one item. The first pick opens the action mode, picking an item already in the list
     * removes it by equals, and removing the last item closes the mode. For example, picking A,
     * then B, then A again leaves [B] with the mode still open.
     */
    @Override
    public void accept(Attachment item) {
        if (selectionMode == null) {
            startSelectionMode();
        }

        if(selectedItems.contains(item)){
            selectedItems.remove(item);
        }else{
            selectedItems.add(item);
        }

        if(selectedItems.size() == 0){
            endSelectionMode();
        }else {
            refreshSelectionMode();
        }
    }

    public boolean isSelectionActive() {
        return selectionMode != null;
    }

    public boolean isSearching() {
        return searching;
    }

    public void addListener(ItemActionListener listener) {
        // Duplicates are ignored, so a listener registered twice is still notified once per event.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ItemActionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each notify method below calls one fixed ItemActionListener method on every listener, here
     * onEdit when selection mode is prepared.
     */
    public void notifyModeStarted() {
        for(ItemActionListener listener : listeners) {
            listener.onEdit();
        }
    }

    /**
     * Called from the selection mode's destroy callback; calls each listener's onShare.
     */
    public void notifyModeFinished() {
        for(ItemActionListener listener : listeners) {
            listener.onShare();
        }
    }

    /**
     * Called when the search menu item expands; calls each listener's onCopy.
     */
    public void notifySearchStarted() {
        for(ItemActionListener listener : listeners) {
            listener.onCopy();
        }
    }

    /**
     * Called when the search menu item collapses; calls each listener's onMove.
     */
    public void notifySearchFinished() {
        for(ItemActionListener listener : listeners) {
            listener.onMove();
        }
    }

    /**
     * Called from clearSelection; calls each listener's onDeleteAll.
     */
    public void notifySelectionCleared() {
        for(ItemActionListener listener : listeners) {
            listener.onDeleteAll();
        }
    }

    /**
     * Called once per item by collectSelected before the messages are stored.
     */
    public void notifyItemSelected(Attachment item) {
        for(ItemActionListener listener : listeners) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Forwarded only when the search carried exactly one value, as the one-type request built by
     * performSearch does. Listeners then get the value's name, that single value and the messages.
     * Results with zero or several values are dropped.
     */
    public void onSearchResults(ValueList value, ArrayList<Message> messages) {
        ArrayList<String> strings = value.getValues();
        if (strings.size() == 1) {
            String key = value.getName();
            for (ItemActionListener listener : listeners) {
                listener.onActionPerformed(key, strings.get(0), messages);
            }
        }
    }

    //region SELECTION
    private ActionMode selectionMode;
    /**
     * Must be built in onCreate before any accept call, since startSelectionMode passes it to
     * startSupportActionMode.
     */
    private SelectionActionModeCallback selectionCallback;

    private void setupSelectionCallback() {
        selectionCallback = new SelectionActionModeCallback(MessageLibraryActivity.this);
        selectionCallback.setListener(new SelectionActionModeCallback.ActionListener() {
            @Override
            public void onPrepared() {
                // Passing true pins the app bar while the contextual bar shows.
                setAppBarScrollable(true);
                notifyModeStarted();
            }

            @Override
            public void onDestroyed() {
                // Cleared first, so isSelectionActive reports false while the listeners are told
                // about it.
                selectionMode = null;
                clearSelection();
                // An open search still needs the pinned app bar, so scrolling is restored only
                // when no search is running.
                if(!searching){
                    setAppBarScrollable(false);
                }
                notifyModeFinished();
            }

            @Override
            @SuppressWarnings("ConstantConditions")
            public void onMenuItemClicked(MenuItem item) {
                // Each action gets selectedItems itself, the same list that endSelectionMode
                // empties, so each handler reads what it needs before ending the mode.
                switch (item.getItemId()) {
                    case R.id.action_preview:
                        openMessageInChat(selectedItems);
                        break;

                    case R.id.action_copy_link:
                        copySelectedLinks(selectedItems);
                        break;

                    case R.id.action_forward:
                        forwardSelected(selectedItems);
                        break;

                    case R.id.action_collect:
                        collectSelected(selectedItems);
                        break;
                }
            }
        });
    }

    /**
     * The returned mode is kept so accept knows a mode is open and the end and refresh steps can
     * reach it.
     */
    private void startSelectionMode() {
        selectionMode = startSupportActionMode(selectionCallback);
    }

    private void refreshSelectionMode() {
        // The callback receives the current list, and invalidate makes the action mode prepare its
        // menu again against it.
        selectionCallback.setItems(selectedItems);
        if(selectionMode != null) {
            selectionMode.invalidate();
        }
    }

    /**
     * The list is cleared before finish, so items are reset even when no mode is open.
     * selectionMode is then nulled so the next accept opens a fresh mode.
     */
    private void endSelectionMode(){
        clearSelection();

        if(selectionMode != null) {
            selectionMode.finish();
            selectionMode = null;
        }
    }

    private void clearSelection() {
        // Each picked item has its read flag reset to false before the list is emptied.
        for(Attachment item : selectedItems) {
            item.setRead(false);
        }
        selectedItems.clear();

        notifySelectionCleared();
    }

    private void openMessageInChat(ArrayList<Attachment> selected) {
        // Acts only when exactly one item is picked; with two or more the mode stays open and
        // nothing happens.
        if(selected.size() == 1) {
            Bundle bundle = new Bundle();
            // The message id is read before endSelectionMode empties the list it comes from.
            bundle.putString("EXTRA_SEARCH_MESSAGE_KEY", ServiceLocator.getJsonHelper().toJson(selected.get(0).getMessage().getMessageId()));

            endSelectionMode();

            // Opens the conversation with the bundle, which holds the JSON message id under
            // EXTRA_SEARCH_MESSAGE_KEY.
            UrlOpener.openChatWithExtras(this, getApp(), chatSession.getId(), chatSession.isGroup(), bundle, true);
        }
    }

    private void copySelectedLinks(ArrayList<Attachment> selected) {
        if(selected.size() == 0) {
            return;
        }

        String links = "";
        // Only text messages with a link preview add a URL, and URLs after the first are joined by
        // a blank line. For example, previews u1 and u2 with an image between them give
        // "u1\n\nu2".
        for(Attachment item : selected) {
            Message message = item.getMessage();
            if (message.getMeta() instanceof TextContent){
                TextContent textContent = ((TextContent) message.getMeta());
                TextContent.LinkPreview linkInfo = textContent.getLinkPreview();
                if (linkInfo != null) {
                    if (!TextUtils.isEmpty(links)) {
                        links += "\n\n";
                    }
                    links += linkInfo.getUrl();
                }
            }
        }

        // With no URL found, nothing is copied and no toast appears, but the selection still ends
        // below.
        if(!TextUtils.isEmpty(links)) {
            ClipData clip = ClipData.newPlainText("Link", links);
            clipboard.setPrimaryClip(clip);
            showMessage(getString(R.string.a_message_toast_link_copied), -1);
        }

        endSelectionMode();
    }

    private void forwardSelected(ArrayList<Attachment> selected) {
        if(selected.size() == 0) {
            return;
        }

        // Allows 1 to MAX_SELECTION items; the empty case already returned.
        if(selected.size() <= MAX_SELECTION) {
            ArrayList<Message.MessageId> list = new ArrayList<>();

            Message selectedMessage;
            for(Attachment item : selected) {
                selectedMessage = item.getMessage();
                list.add(selectedMessage.getMessageId());

                // Checks run per message in this order: status 4 or 5, then any status other than
                // 1, then meta type 7. The first failure shows its dialog and returns, leaving the
                // selection and the mode open.
                if(selectedMessage.getStatus() == 4 || selectedMessage.getStatus() == 5) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.chat_alert_forward_canceled))
                            .setPositiveButton(R.string.a_message_button_ok, null)
                            .show();
                    return;
                }

                if(selectedMessage.getStatus() != 1) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.chat_alert_forward_circle))
                            .setPositiveButton(R.string.a_message_button_ok, null)
                            .show();
                    return;
                }

                if(selectedMessage.getMeta().getType() == 7) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.chat_alert_forward_live_location))
                            .setPositiveButton(R.string.a_message_button_ok, null)
                            .show();
                    return;
                }
            }

            // Reached only when every message passed; the ids were copied into list first because
            // this call empties the selection.
            endSelectionMode();
            forwardToChat(chatSession, list);
        }else{
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.chat_alert_forward_msg_max_fmt, MAX_SELECTION))
                    .setPositiveButton(R.string.a_message_button_ok, null)
                    .show();
        }
    }

    /**
     * Notifies listeners of each item, then hands all messages to the collection manager for this
     * conversation in one call, and only then closes the mode.
     */
    private void collectSelected(ArrayList<Attachment> selected) {
        if(selected.size() == 0) {
            return;
        }

        ArrayList<Message> list = new ArrayList<>();

        Message selectedMessage;
        for(Attachment item : selected) {
            selectedMessage = item.getMessage();
            list.add(selectedMessage);

            notifyItemSelected(item);
        }

        getApp().getCollectionManager().addMessages(chatSession, list);

        endSelectionMode();
    }
    //endregion

    //region SEARCH
    private ActionMode searchMode;
    private TextInputActionModeCallback searchCallback;

    /**
     * True while the search menu item is expanded; read by the selection destroy callback and the
     * page listener.
     */
    private boolean searching;
    private String searchQuery;
    /**
     * Set by SearchManager's ready callback and reset by releaseSearch; until it is true, query
     * and tab changes start no search.
     */
    private boolean searchReady;

    private void setupSearchCallback() {
        searchCallback = new TextInputActionModeCallback(MessageLibraryActivity.this);
        searchCallback.setListener(new TextInputActionModeCallback.TextActionListener() {
            @Override
            public void onReady() {
                setAppBarScrollable(true);

                if(getCurrentFocus() != null) {
                    showKeyboard(getCurrentFocus());
                }

                notifySearchStarted();
            }

            @Override
            public void onCleared() {
                searchMode = null;
                setAppBarScrollable(false);

                if(getCurrentFocus() != null) {
                    hideKeyboard(getCurrentFocus());
                }

                notifySearchFinished();
            }

            @Override
            public void onTextChanged2(String query) {
                if (searchReady) {
                    performSearch(query, getSearchTypeKey(currentTab));
                }
            }
        });
    }

    private void startSearchMode() {
        searchMode = startSupportActionMode(searchCallback);
    }

    private void endSearchMode() {
        if(getCurrentFocus() != null) {
            hideKeyboard(getCurrentFocus());
        }

        if(searchMode != null) {
            searchMode.finish();
            searchMode = null;
        }
    }

    /**
     * Passing true pins the bar: toolbar scroll flags go to 0 and the app bar's CoordinatorLayout
     * behavior is removed. Passing false restores scroll plus enter-always with a new behavior.
     * The app bar's params are set again so the behavior change is applied, while the toolbar's
     * params are changed in place.
     */
    private void setAppBarScrollable(boolean state) {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appbar);
        AppBarLayout.LayoutParams params1 = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        CoordinatorLayout.LayoutParams params2 = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();

        if(state) {
            params1.setScrollFlags(0);
            params2.setBehavior(null);
            appBarLayout.setLayoutParams(params2);
        }else{
            params1.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            params2.setBehavior(new AppBarLayout.Behavior());
            appBarLayout.setLayoutParams(params2);
        }
    }
    //endregion

    private ClipboardManager clipboard;

    //region LIFECYCLE
    private CustomTabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private int currentTab;

    /**
     * Count of TYPE_BLAST messages in this conversation; the cloud menu item shows only when it is
     * above zero.
     */
    private int messageCount;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CLOUD_MESSAGE && resultCode == RESULT_OK) {
            // forward to fragments
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }

            // update messages count
            messageCount = getApp().getConversationDb().countMessagesByType(chatSession, TabType.TYPE_BLAST);

            // refresh
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.activity_msg_lib, menu);

        // Final so the expand listener below can hide this item directly.
        final MenuItem cloudItem = menu.findItem(R.id.cloud_message);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; searching is
                // driven by text changes instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is stored even when search is not ready, so the ready callback can run
                // it later.
                searchQuery = newText;
                if (searchReady) {
                    performSearch(newText, getSearchTypeKey(currentTab));
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searching = true;

                setAppBarScrollable(true);
                notifySearchStarted();

                // The cloud item is hidden directly here; on collapse, invalidateOptionsMenu
                // restores it through onPrepareOptionsMenu.
                cloudItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                // Reset to empty so a later ready callback or tab switch does not reuse the old
                // query.
                searchQuery = "";

                setAppBarScrollable(false);
                notifySearchFinished();

                invalidateOptionsMenu();
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setIcon(ViewUtils.getTintedDrawable(this, R.drawable.ic_action_app_search, R.color.text_enabled_material_dark));

        MenuItem cloudItem = menu.findItem(R.id.cloud_message);
        // Shown only when BLAST messages exist and no search is open.
        cloudItem.setVisible(messageCount > 0 && !searching);

        // currentTab starts at 0 until a page is selected, and 0 and TYPE_PRIMARY hit the default
        // case, which hides search. Only tabs 2 to 5 have a search type key.
        switch (currentTab) {
            default:
                searchItem.setVisible(false);
                break;

            case TabType.TYPE_FILE_OTHERS:
            case TabType.TYPE_LOCATION:
            case TabType.TYPE_TEXT_LINK:
            case TabType.TYPE_BLAST:
                searchItem.setVisible(true);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

            case R.id.action_search:
                // Starts the background preparation whose ready callback then enables searching.
                searchCurrentChat();
                break;

            case R.id.cloud_message: {
                openCloudMessages();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        teamContext = SessionPreferences.getCurrentSessionInfo(this);

        // If the extra is missing or empty, chatSession stays null, and the pager setup below
        // reads it.
        String chatSessionKey = getIntent().getStringExtra(EXTRA_CHAT_SESSION_KEY);
        if (!TextUtils.isEmpty(chatSessionKey)) {
            chatSession = ServiceLocator.getJsonHelper().fromJson(chatSessionKey, ConversationId.class);
        }

        // Created before any page can call accept.
        selectedItems = new ArrayList<>();

        searchController = new SearchManager(this, teamContext, getApp().getConfigStore(), getApp().getContactStore(), getApp().getGroupStore(), getApp().getUserStore(), getApp().getConversationDb(), searchListener);

        // The layout must be set before the action bar and pager setup, which look up its views.
        setContentView(R.layout.activity_msg_lib);

        setupSelectionCallback();

        setupActionBar();
        setupViewPager();

        messageCount = getApp().getConversationDb().countMessagesByType(chatSession, TabType.TYPE_BLAST);

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing resets searchReady, so late text changes no longer reach the released
        // controller.
        releaseSearch();
    }
    //endregion

    //region UI
    public void setupActionBar() {
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            setActivityTitle(getString(R.string.msg_library_title));
        }
    }

    /**
     * Holds pages in two parallel lists, so the title at index i belongs to the fragment at index
     * i; every addPage must come before setAdapter.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.m_viewpager);
        // A limit of 4 keeps all five pages alive when any page is shown, so fragments keep their
        // listeners while the user switches tabs.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(MessageLibraryFragment4.newInstance(chatSession), getString(R.string.msg_tab_text4));
        pagerAdapter.addPage(FileLibraryFragment.newInstance(chatSession), getString(R.string.msg_tab_text1));
        pagerAdapter.addPage(MessageLibraryFragment3.newInstance(chatSession), getString(R.string.msg_tab_text5));
        pagerAdapter.addPage(MessageLibraryFragment2.newInstance(chatSession), getString(R.string.msg_tab_text2));
        // Group conversations get four pages; the fifth page, and so position 4 and TYPE_BLAST,
        // exists only for one-to-one chats.
        if (!chatSession.isGroup()) {
            pagerAdapter.addPage(MessageLibraryFragment.newInstance(chatSession), getString(R.string.msg_tab_text3));
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps pager position to tab type: positions 0 to 4 become types 1 to 5.
                switch (position) {
                    case 0:
                        currentTab = TabType.TYPE_PRIMARY;
                        break;

                    case 1:
                        currentTab = TabType.TYPE_FILE_OTHERS;
                        break;

                    case 2:
                        currentTab = TabType.TYPE_LOCATION;
                        break;

                    case 3:
                        currentTab = TabType.TYPE_TEXT_LINK;
                        break;

                    case 4:
                        currentTab = TabType.TYPE_BLAST;
                        break;
                }

                // During a ready search, the new tab's type is searched with the stored query, and
                // tab 0 gives a null type that performSearch ignores. Otherwise the menu is
                // rebuilt so search visibility follows the tab.
                if (searching && searchReady) {
                    performSearch(searchQuery, getSearchTypeKey(currentTab));
                } else {
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = (CustomTabLayout) findViewById(R.id.m_tab);
        // Tab count and mode match the number of pages added above: 5 scrollable for one-to-one
        // chats, 4 fixed for groups.
        if (!chatSession.isGroup()) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabCount(5);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabCount(4);
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(ViewUtils.getTintedDrawable(this, R.drawable.ic_action_app_back, R.color.text_enabled_material_dark));
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    private void forwardToChat(ConversationId chatSession, ArrayList<Message.MessageId> selected) {
        Intent intent = new Intent(this, ForwardActivity.class);
        // Both the conversation and the message id list travel as JSON strings under these extra
        // keys.
        intent.putExtra("EXTRA_CHATSESSION", ServiceLocator.getJsonHelper().toJson(chatSession));
        intent.putExtra("EXTRA_MESSAGEKEYS", ServiceLocator.getJsonHelper().toJson(selected));
        startActivity(intent);
    }

    private void openCloudMessages() {
        Intent intent = new Intent(this, CloudMessageActivity.class);
        intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getJsonHelper().toJson(chatSession));
        // Started for a result so onActivityResult can refresh the pages and the BLAST count.
        startActivityForResult(intent, REQUEST_CLOUD_MESSAGE);
    }
    //endregion

    //region SEARCH - CONTENT
    private void searchCurrentChat() { // prepares a search over the current chat with the default types
        // One message search over this conversation alone with SearchManager's default types.
        // prepare runs off the main thread, and readiness arrives through searchListener.onReady.
        final ArrayList<SearchManager.SearchType> searches = new ArrayList<>();

        ArrayList<ConversationId> users = new ArrayList<>();
        users.add(chatSession);

        SearchManager.MessageSearch search = new SearchManager.MessageSearch(users, SearchManager.MessageSearch.defaultTypes(), false);
        searches.add(search);

        new Thread(new Runnable() {
            @Override
            public void run() {
                searchController.prepare(searches);
            }
        }).start();
    }

    private void performSearch(String query, String type) {
        // A null query, or a tab with no type key such as tab 0, starts no search.
        if (query == null || type == null) {
            return;
        }

        // Queries of zero or one character are sent as empty, for example "a" becomes "" while
        // "ab" is kept.
        if (query.length() <= 1) {
            query = "";
        }

        ArrayList<String> types = new ArrayList<>();
        types.add(type);
        ValueList value = new ValueList(query, types);

        // Results come back through searchListener.onResults and then onSearchResults.
        searchController.search(value);
    }

    private void releaseSearch() {
        searchReady = false;
        if (searchController != null) {
            searchController.release();
        }
    }

    /**
     * Maps a tab type to the type string sent with a search. TYPE_PRIMARY and any unlisted value
     * give null.
     */
    private String getSearchTypeKey(int currentTab) {
        String type = null;
        switch (currentTab) {
            case TabType.TYPE_FILE_OTHERS:
                type = "FILE_OTHERS";
                break;

            case TabType.TYPE_TEXT_LINK:
                type = "TEXT_LINK";
                break;

            case TabType.TYPE_LOCATION:
                type = "LOCATION";
                break;

            case TabType.TYPE_BLAST:
                type = "BLAST";
                break;
        }

        return type;
    }
    //endregion

    class TabType {
        /**
         * Values 1 to 5 follow pager positions 0 to 4 as set in onPageSelected.
         */
        public static final int TYPE_PRIMARY = 1;
        public static final int TYPE_FILE_OTHERS = 2;
        public static final int TYPE_LOCATION = 3;
        public static final int TYPE_TEXT_LINK = 4;
        public static final int TYPE_BLAST = 5;
    }

    /**
     * Scans items in order and skips anything that is not an Attachment. It returns the first
     * index whose message id equals messageId, else -1. For example, for [header, A(id x), B(id
     * y)] and id y, it returns 2. messageId must be non-null because equals is called on it.
     */
    public static int indexOfMessage(Message.MessageId messageId, ArrayList<ListItem> items) {
        for (int i=0; i<items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof Attachment) {
                Attachment attachment = (Attachment) item;
                Message.MessageId messageId2 = attachment.getMessage().getMessageId();
                if (messageId.equals(messageId2))
                    return i;
            }
        }
        return -1;
    }
}
