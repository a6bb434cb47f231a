/*
 * Shows the user's recent conversations in a RecyclerView, optionally headed by a pinned workflow
 * entry, with a floating action menu of recent chats plus a call shortcut and an action-bar search
 * mode. A background task reads conversations from the conversation database into
 * conversationItems, and refreshItems merges them with the pinned entry into items, which the item
 * adapter and the section adapter wrapping it both display. Session, unread and message listeners
 * are registered in onStart and post back through one shared Handler, where they either reload the
 * whole list or redraw single rows. The searchMode flag is read in onPrepareOptionsMenu, so each
 * change to it is followed by invalidating the options menu. The workflow count comes from the
 * host MainActivity through a count listener, and a local broadcast asks that activity to recount.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenu;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenuItem;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.allara.teamwork.ui.recent.fab.CallActivity;
import com.allara.teamwork.ui.recent.fab.NewConversationActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentsFragment extends BaseFragment {

    /**
     * Parsed once as a fully transparent color; it is the starting value of the placeholder tint
     * given to letter avatars in the floating menu.
     */
    private static final int TRANSPARENT = Color.parseColor("#00000000");

    /**
     * Tint handed to every letter-avatar menu entry built in FabLoadTask; it keeps the TRANSPARENT
     * value in this class.
     */
    private int placeholderColor = TRANSPARENT;

    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the fragment;
     * listener callbacks and delayed UI steps post through it, so list and view changes run on
     * that thread rather than the caller's.
     */
    private Handler handler = new Handler();

    private ItemAdapter itemAdapter;
    /**
     * Wraps itemAdapter and is the adapter set on the RecyclerView; its positions differ from
     * indexes in items, so callers convert with toWrappedPosition (adapter to list) and
     * toAdapterPosition (list to adapter).
     */
    private SectionAdapter concatAdapter;
    /**
     * Session of the signed-in user, read once in onCreate; its tbId keys the config, group and
     * contact lookups.
     */
    private AccountInfo account;

    /**
     * Combined list shown by itemAdapter: a PinnedItem at index 0 when shouldShowWorkflowEntry
     * holds, then all of conversationItems. refreshItems rebuilds it in place, so the adapter
     * keeps the same list reference.
     */
    private ArrayList<ListItem2> items;
    /**
     * Conversation rows only. initLists, onItemRemove and onPreExecute each leave at least one
     * entry, putting a StatusItem in place when there are no conversations.
     */
    private ArrayList<ListItem2> conversationItems;

    /**
     * Lets onStart load the floating menu entries only on the first start of this instance.
     */
    private boolean initialLoad = true;
    /**
     * True from onPreExecute until showItems; while it is set, loadConversations returns at once,
     * so at most one ConversationLoadTask runs at a time.
     */
    private boolean loading;
    /**
     * Set in onViewCreated; onPrepareOptionsMenu returns early until then because fabMenu only
     * exists after onCreateView.
     */
    private boolean viewReady;
    /**
     * Last count delivered by positionListener; zero hides both the pinned row and the add menu
     * action.
     */
    private int workflowCount;


    /**
     * When true, onPrepareOptionsMenu swaps the action bar for the search input and hides the
     * floating menu.
     */
    private boolean searchMode;

    private EditText searchInput;
    private ImageButton backButton;
    private ImageButton clearButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RecentsFragment.
     */
    public static RecentsFragment newInstance(String section) {
        RecentsFragment fragment = new RecentsFragment();
        Bundle args = new Bundle();
        // The section is assigned straight to the field; the arguments bundle stays empty.
        fragment.section = section;
        fragment.setArguments(args);
        return fragment;
    }

    //
    // Lifecycle
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        setHasOptionsMenu(true);
        // Read before the adapter is built, because the adapter receives it and later lookups use
        // its tbId.
        this.account = SessionPreferences.getCurrentSessionInfo(getActivity());

        // Must run before buildSections and the ItemAdapter constructor, which both receive items;
        // at this point items is still empty and conversationItems holds only the status
        // placeholder until refreshItems runs.
        initLists();

        List<SectionAdapter.Section> sections = SectionAdapter.buildSections(getActivity(), items);

        DataBridge tracker = getApp().getDataBridge();
        itemAdapter = new ItemAdapter(getActivity(), account, getApp().getMessageStore(), getApp().getUserStore(), getApp().getGroupStore(), getApp().getConversationDb(), tracker, getApp().getLifecycleTracker(), messageListener, items);
        itemAdapter.setListener(new ItemAdapter.ItemListener() {
            @Override
            public void onItemClick(int position) {
                // Positions from the item listener are adapter positions; they are mapped to an
                // index in items before lookup, and only MetaItem rows open a chat, with the
                // meta's version and active flag.
                int wrapped = concatAdapter.toWrappedPosition(position);
                ListItem2 item = itemAdapter.getItem(wrapped);
                if (item instanceof MetaItem) {
                    MetaItem metaItem = (MetaItem) item;
                    VersionedState meta = metaItem.getMeta();
                    UrlOpener.openChatWithExtras((BaseActivity) getActivity(), getApp(), meta.getVersion(), meta.isActive(), null, true);
                }
            }

            @Override
            public void onItemRemove(int position) {
                // The index is computed now and captured by the dialog, so confirming later
                // removes whatever sits at that index in items.
                final int wrapped = concatAdapter.toWrappedPosition(position);
                final ListItem2 item = itemAdapter.getItem(wrapped);

                if (item instanceof MetaItem) {
                    final MetaItem metaItem = (MetaItem) item;

                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.msg_remove_conversation))
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    VersionedState meta = metaItem.getMeta();
                                    // Removes by index from items, then the same object from
                                    // conversationItems; if that was the last conversation, a
                                    // status-1 placeholder is put back so the list is not empty,
                                    // and refreshItems then rebuilds items before the session is
                                    // dropped from the data bridge.
                                    ListItem2 removed = items.remove(wrapped);
                                    conversationItems.remove(removed);

                                    if (conversationItems.size() == 0) {
                                        conversationItems.add(new StatusItem(1));
                                    }
                                    refreshItems();

                                    getApp().getDataBridge().removeSession(meta);

                                    ((BaseActivity) getActivity()).showMessage(getString(R.string.msg_op_success), -1);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();


                }
            }

            @Override
            public void onItemRead(int position) {
                final int wrapped = concatAdapter.toWrappedPosition(position);
                ListItem2 item = itemAdapter.getItem(wrapped);
                if (item instanceof MetaItem) {
                    MetaItem metaItem = (MetaItem) item;
                    VersionedState meta = metaItem.getMeta();

                    // findViewByPosition takes the raw adapter position, not the wrapped index; it
                    // returns null when the row is off-screen, and then only the conversation
                    // state is sent.
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    View view = layoutManager.findViewByPosition(position);
                    if (view != null) {
                        ItemAdapter.resetView(view);
                    }

                    // Same identity as used everywhere else in this class: the meta's version plus
                    // its active flag.
                    ConversationId conversationId = new ConversationId(meta.getVersion(), meta.isActive());
                    getApp().getPushReceiver().sendConversationState(conversationId);
                }
            }

            @Override
            public void onItemSearch(int position) {
                final int wrapped = concatAdapter.toWrappedPosition(position);
                final ListItem2 item = itemAdapter.getItem(wrapped);
                if (item instanceof MetaItem) {
                    final MetaItem metaItem = (MetaItem) item;
                    VersionedState meta = metaItem.getMeta();
                    // An empty constraint scoped to a single conversation, passed on as a
                    // serialized chat session.
                    startSearchActivity("", new ConversationId(meta.getVersion(), meta.isActive()));
                }
            }

            @Override
            public void onWorkflowClick(int position) {
                int wrapped = concatAdapter.toWrappedPosition(position);
                ListItem2 item = itemAdapter.getItem(wrapped);

                // Only the pinned workflow row reacts; CLEAR_TOP reuses an existing
                // WorkflowListActivity in the task instead of stacking another one.
                if (item instanceof PinnedItem) {
                    Intent intent = new Intent(getActivity(), WorkflowListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXTRA_SECTION", 2);
                    startActivity(intent);
                }
            }
        });

        // Array sized to the section list so toArray fills it without allocating a new one.
        SectionAdapter.Section arr[] = new SectionAdapter.Section[sections.size()];
        concatAdapter = new SectionAdapter(getActivity(), itemAdapter);
        concatAdapter.setSections(sections.toArray(arr), false);
        // Both callbacks are empty; row clicks are handled through itemAdapter's listener above.
        concatAdapter.setListener(new SectionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemSelected(View view, int position) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recents, container, false);

        // Also creates fabMenu, which later lifecycle methods rely on.
        setupRecyclerView(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_conversations, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Menu preparation can run before the view exists or after the fragment is detached;
        // fabMenu and the activity are needed below.
        if (!viewReady || !isAdded()) {
            return;
        }

        // The add action is shown only under the same rule as the pinned workflow row.
        MenuItem fav = menu.findItem(R.id.action_add);
        fav.setVisible(shouldShowWorkflowEntry());

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        // Search mode: an expanded menu is closed before it is hidden and removed from layout,
        // then the search bar replaces the title.
        if (searchMode) {
            if (fabMenu.isOpened()) {
                fabMenu.close();
            }
            fabMenu.hideMenu();
            fabMenu.setVisibility(View.GONE);
            setupSearchBar(actionBar, menu);
        } else {
            // The floating menu reappears 300 ms after leaving search mode; meanwhile resetSearch
            // clears the input and the activity restores its standard action bar.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabMenu.showMenu();
                }
            }, 300);

            resetSearch();
            ((BaseActivity) getActivity()).setupActionBar();
            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Back first leaves search mode, then collapses an open floating menu, and only otherwise
        // defers to the base fragment.
        boolean handled = true;
        if (searchMode) {
            searchMode = false;
            getActivity().supportInvalidateOptionsMenu();
        } else if (fabMenu.isOpened()) {
            fabMenu.close();
        } else {
            handled = super.handleBackPress();
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_search:
                // Setting the flag alone does nothing; invalidating the menu makes
                // onPrepareOptionsMenu build the search bar.
                searchMode = true;
                getActivity().supportInvalidateOptionsMenu();
                break;

            case R.id.action_add:
                // Asks the host to recount workflows; the result comes back through
                // positionListener.
                refreshMainActivity();
                break;
        }

        // The base result is returned for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the floating menu each time the fragment resumes.
        fabMenu.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start reloads conversations and requests a new workflow count, so changes made
        // while stopped appear.
        loadConversations();
        refreshMainActivity();

        if (initialLoad) {
            loadFabItems();
            initialLoad = false;
        }

        try {
            // Registered here and removed in onStop, so database and message events update the
            // list only while started; failures are printed, not rethrown. messageListener is also
            // given to ItemAdapter in onCreate.
            getApp().getDataBridge().addListener(sessionListener);
            getApp().getLifecycleTracker().addListener(messageListener);
            getApp().getDataBridge().addListener(unreadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getApp().getDataBridge().removeListener(sessionListener);
            getApp().getLifecycleTracker().removeListener(messageListener);
            getApp().getDataBridge().removeListener(unreadListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The workflow receiver and count listener live from onActivityCreated to onDestroy,
            // longer than the onStart/onStop listeners.
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_EVENT_WORKFLOW");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(workflowReceiver, filter);
            ((MainActivity) getActivity()).addCountListener(positionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(workflowReceiver);
            ((MainActivity) getActivity()).removeCountListener(positionListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // Listener and Receiver Instances
    //

    private BroadcastReceiver workflowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the workflow broadcast is handled; it triggers a recount in the host activity.
            switch(intent.getAction()) {
                case "BROADCAST_EVENT_WORKFLOW":
                    refreshMainActivity();
                    break;
            }
        }
    };

    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionAdded(VersionedState meta) {
            // Each session event, whatever its kind, reloads the whole list on the handler's
            // thread; events that arrive while a load is running are skipped by the loading flag.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onSessionUpdated(VersionedState meta) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onSessionRemoved(VersionedState meta) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onSessionsChanged() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }
    };

    public ConversationListener unreadListener = new ConversationListener() {
        @Override
        public void onConversationChanged(final ConversationId conv) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Scans conversationItems for a matching id and maps the match's index in
                    // items to an adapter position; for example, with the pinned row present,
                    // conversationItems index 2 is items index 3 before conversion.
                    for (int i = 0; i < conversationItems.size(); i++) {
                        ListItem2 item = conversationItems.get(i);
                        if (item instanceof MetaItem) {
                            MetaItem metaItem = (MetaItem) item;
                            VersionedState meta = metaItem.getMeta();
                            ConversationId convId = new ConversationId(meta.getVersion(), meta.isActive());
                            if (convId.equals(conv)) {
                                // Position in the combined list, which may start with the workflow entry
                                int index = items.indexOf(item);
                                if (index >= 0) {
                                    int pos = concatAdapter.toAdapterPosition(index);
                                    // Both adapters get the same position; the loop does not
                                    // break, so every matching row is redrawn.
                                    itemAdapter.notifyItemChanged(pos);
                                    concatAdapter.notifyItemChanged(pos);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    private EntityLoader.Listener messageListener = new EntityLoader.Listener() {
        @Override
        public void onResult(final Object id, final ChatEntity chatEnt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id is whatever object was given to the loader; only MetaItem ids still
                    // found in items (by equals) redraw a row.
                    if (id instanceof MetaItem) {
                        MetaItem metaItem = (MetaItem) id;
                        int i = items.indexOf(metaItem);
                        if (i >= 0) {
                            int pos = concatAdapter.toAdapterPosition(i);
                            itemAdapter.notifyItemChanged(pos);
                            concatAdapter.notifyItemChanged(pos);
                        }
                    }
                }
            });
        }
    };

    private CountListener positionListener = new CountListener() {
        @Override
        public void onCountChanged(int position) {
            // Stores the count, rebuilds items so the pinned row appears or disappears, and
            // invalidates the menu so the add action follows the same rule.
            workflowCount = position;
            refreshItems();
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    };

    //
    // Private Methods
    //

    private void setupRecyclerView(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // Row heights vary, so the RecyclerView does not assume a fixed size.
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(concatAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of zero or less (no movement or scrolling up) shows the menu; scrolling
                // down hides it unless it is expanded.
                if (dy <= 0) {
                    fabMenu.showMenu();
                } else if (!fabMenu.isOpened()) {
                    fabMenu.hideMenu();
                }
            }
        });

        // Created here, so onPrepareOptionsMenu, handleBackPress, onResume and the scroll listener
        // all need onCreateView to have run.
        fabMenu = new FloatingActionMenu(getContext());

        FloatingActionMenuItem fabMenuItem =
                new FloatingActionMenuItem("MENU", null, getString(R.string.fab_action_conversation_menu), R.drawable.ic_action_add, ContextCompat.getColor(getContext(), R.color.color_right_middle), null);

        // The main button shows the add icon; its click opens NewConversationActivity via
        // onMenuButtonClick below.
        fabMenu.setMenuItemToMenuButton(fabMenuItem);
        fabMenu.setPicasso(ServiceLocator.getImageLoader(getContext()));
        fabMenu.setOnMenuItemClickListener(new FloatingActionMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int index) {
                FloatingActionMenuItem item = fabMenu.getMenuItem(index);
                // Types match those created in FabLoadTask; conversation entries carry the tbId
                // and isGroup keys written there, and a missing key throws a JSONException that is
                // caught and printed.
                switch (item.getType()) {
                    case "conversation":
                        JSONObject data = item.getData();
                        if (data != null) {
                            try {
                                int tbId = data.getInt("tbId");
                                boolean isGroup = data.getBoolean("isGroup");
                                UrlOpener.openChatWithExtras((BaseActivity) getActivity(), getApp(), tbId, isGroup, null, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case "call":
                        Intent intent = new Intent(getActivity(), CallActivity.class);
                        startActivity(intent);
                        break;
                }
            }

            @Override
            public void onMenuButtonClick() {
                Intent intent = new Intent(getActivity(), NewConversationActivity.class);
                startActivity(intent);
            }
        });

        FrameLayout overlay = (FrameLayout) root.findViewById(R.id.overlay);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The menu is laid over the list, filling the whole overlay frame.
        overlay.addView(fabMenu, params);
    }

    private void loadFabItems() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The Void[] passed here becomes the raw params array itself, which is why
                // doInBackground can cast it back to Void[].
                new FabLoadTask().execute(new Void[0]);
            }
        });
    }

    private void initLists() {
        items = new ArrayList<>();
        conversationItems = new ArrayList<>();
        // Starts with a status-1 placeholder so the list is never empty before the first load.
        conversationItems.add(new StatusItem(1));
    }

    private void refreshItems() {
        // Rebuilt in place rather than replaced, keeping the reference the adapter already holds.
        items.clear();
        if (shouldShowWorkflowEntry()) {
            // The pinned row goes at index 0 and carries the current count.
            items.add(0, new PinnedItem(workflowCount));
        }
        items.addAll(conversationItems);

        // Both adapters are fully notified, since the pinned row may have shifted every index.
        itemAdapter.setItems(items);
        itemAdapter.notifyDataSetChanged();
        concatAdapter.notifyDataSetChanged();
    }

    private boolean hasWorkflow() {
        // Reads the application config for the current account on every call, then checks for the
        // workflow feature flag.
        AppConfig settings = getApp().getConfigStore().getApplicationConfig(account.getTbId());
        FeatureFlags2 flags = FeatureFlags2.fromSettings(settings);
        return flags.contains("workflow");
    }

    private boolean shouldShowWorkflowEntry() {
        // For example, with the flag on and a count of 3 the pinned row shows; with a count of 0,
        // or the flag off, it is hidden.
        return hasWorkflow() && workflowCount > 0;
    }

    private void loadConversations() {
        // A load already in flight will deliver fresh data, so the call is dropped.
        if (loading) {
            return;
        }

        new ConversationLoadTask().execute(new Void[0]);
    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the main thread and touch the lists,
     * while loadItems only reads the database in the background.
     */
    class ConversationLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadItems((Void[]) objects);
        }
        @Override
        protected void onPostExecute(Object object) {
            showItems((ArrayList) object);
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            try {
                // Only when the list is a single status item with status 1 or 2 is it swapped for
                // a status-0 item and redrawn; a list of real conversations stays visible during a
                // reload.
                if (conversationItems.size() > 0
                        && conversationItems.size() == 1
                        && conversationItems.get(0) instanceof StatusItem
                        && (((StatusItem) conversationItems.get(0)).getStatus() == 1
                        || ((StatusItem) conversationItems.get(0)).getStatus() == 2)) {
                    conversationItems.clear();
                    conversationItems.add(new StatusItem(0));
                    refreshItems();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected ArrayList<ListItem2> loadItems(Void... params) {
            ArrayList<ListItem2> list = new ArrayList<ListItem2>();
            try {
                // Builds one MetaItem per stored conversation, in the order the database returns
                // them; a null or empty result gives a single status-1 item.
                ArrayList<VersionedState> metas = getApp().getConversationDb().getConversations();

                if (metas != null && metas.size() > 0) {
                    for (VersionedState meta : metas) {
                        MetaItem metaItem = new MetaItem();
                        metaItem.setMeta(meta);
                        list.add(metaItem);
                    }
                } else {
                    list.add(new StatusItem(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        protected void showItems(ArrayList<ListItem2> items) {
            // Cleared first, so the next loadConversations can run whatever the result.
            loading = false;
            // An empty list, which loadItems returns only when reading fails before any item is
            // added, leaves the previous rows in place.
            if (items != null && items.size() > 0) {
                try {
                    // The task's list object becomes conversationItems itself, then is merged into
                    // items.
                    conversationItems = items;
                    refreshItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void refreshMainActivity() {
        // Only a MainActivity host is asked to recount; other hosts are skipped.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.refreshWorkflowCount();
        }
    }

    //
    // Search Methods
    //

    private View createSearchView() {
        // Inflated without a parent; the action bar attaches it through setCustomView.
        View root = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_actionbar_search, null, false);

        searchInput = (EditText) root.findViewById(R.id.search);
        // The DONE action matches the first case of the editor listener below.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setHint(R.string.search_hint);
        backButton = (ImageButton) root.findViewById(R.id.btn_back);
        clearButton = (ImageButton) root.findViewById(R.id.btn_clear);
        searchInput.setHint(R.string.search_hint);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the DONE action, or a key-down with actionId 0 as sent for a hardware
                // Enter. The keyboard is hidden either way; an empty query keeps search mode,
                // while a non-empty one leaves it and opens SearchActivity with no conversation
                // scope. Returning false lets default editor handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == 0)) {

                    if (getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }

                    String query = searchInput.getText().toString();
                    if (!TextUtils.isEmpty(query)) {
                        searchMode = false;
                        getActivity().supportInvalidateOptionsMenu();
                        startSearchActivity(query, null);
                    }
                }
                return false;
            }
        });
        // setupSearchBar clears this text right after the view is built.
        searchInput.setText(R.string.search_hint);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same exit path as handleBackPress: clear the flag, then rebuild the menu.
                searchMode = false;
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
        return root;
    }

    private void setupSearchBar(ActionBar actionBar, Menu menu) {
        // Both actions are hidden while searching; invalidating the menu later re-runs
        // onCreateOptionsMenu, which inflates them again.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_add).setVisible(false);

        Drawable colorDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.actionbar_gradient, null);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(colorDrawable);

        if (actionBar.getCustomView() != null) {

        }

        // A new search view is made on each entry into search mode, and the searchInput,
        // backButton and clearButton fields now point to it.
        actionBar.setCustomView(createSearchView(), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Focus and keyboard come 100 ms later, after the custom view is attached to the action
        // bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Give input focus and show keyboard.
                searchInput.requestFocus();
                ((BaseActivity) getActivity()).showKeyboard(searchInput);
            }
        }, 100);

        // Reset search text
        searchInput.setText("");
    }

    private void startSearchActivity(String constraint, ConversationId conversationId) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("EXTRA_CONSTRAINT", constraint);
        // The constraint is always sent; the serialized chat session only when a search is scoped
        // to one conversation.
        if (conversationId != null) {
            String tbChatSession = ServiceLocator.getJsonHelper().toChatSession(conversationId);
            intent.putExtra("EXTRA_SEARCH_CHATSESSION", tbChatSession);
        }
        startActivity(intent);
    }

    private void resetSearch() {
        // Does nothing until search mode has been entered once; hiding the keyboard is posted and
        // rechecks the activity, since the fragment may have detached by then.
        if (searchInput != null) {
            searchInput.setText("");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null || getActivity().getCurrentFocus() == null) return;
                    hideKeyboard(getActivity().getCurrentFocus());
                }
            });
        }
    }

    //
    // FAB Methods
    //

    class FabLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFabEntries((Void[]) objects);
        }
        @Override
        protected void onPostExecute(Object o) {
            showFabEntries((ArrayList<FloatingActionMenuItem>) o);
        }

        protected ArrayList<FloatingActionMenuItem> loadFabEntries(Void... params) {
            ArrayList<FloatingActionMenuItem> list = null;
            try {
                list = new ArrayList<FloatingActionMenuItem>();
                ArrayList<String> cats = new ArrayList<>();
                cats.add("conversation");
                // Seven days converted to milliseconds is 604800000, passed with the conversation
                // action as the only category.
                List<TeamworkEvent> evts = getApp().getRecentFabHelper().queryEventsByAction(cats, TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS),
                        5);
                for (TeamworkEvent e : evts) {
                    String eventType = e.getAction();
                    switch (eventType) {
                        case "conversation":
                            // Events without meta are skipped; optInt and optBoolean fall back to
                            // 0 and false when keys are missing, so an event without isGroup takes
                            // the contact branch.
                            if (e.getMeta() == null) {
                                break;
                            }
                            int tbId = e.getMeta().optInt("tbId");
                            boolean isGroup = e.getMeta().optBoolean("isGroup");
                            if (isGroup) {
                                // Groups not found for this account are dropped from the menu.
                                Group group = getApp().getGroupStore().getGroup(account.getTbId(), tbId);
                                if (group != null) {
                                    JSONObject detail = new JSONObject();
                                    try {
                                        detail.put("tbId", tbId);
                                        detail.put("isGroup", isGroup);
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                    FloatingActionMenuItem menuItem;

                                    // A non-empty avatar URL is loaded by URL; otherwise a letter
                                    // drawable of avatar_size_xsmall is used with the placeholder
                                    // tint and centered scaling.
                                    if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                                        menuItem = new FloatingActionMenuItem("conversation", detail, group.getName(), group.getAvatarUrl(), -1, null);
                                    } else {
                                        int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.avatar_size_xsmall);
                                        menuItem = new FloatingActionMenuItem("conversation", detail, group.getName(), new LetterAvatarDrawable(getContext(), dimen, group.getTbId(), false, group.getName()), placeholderColor, ImageView.ScaleType.CENTER);
                                    }

                                    list.add(menuItem);
                                }
                            } else {
                                // Contacts are looked up by id in the account's map; unknown
                                // contacts are dropped.
                                Map<Integer, Contact> contacts = getApp().getUserStore().getContactMap(account.getTbId());
                                Contact contact = contacts.get(tbId);
                                if (contact != null) {
                                    JSONObject detail = new JSONObject();
                                    try {
                                        detail.put("tbId", tbId);
                                        detail.put("isGroup", isGroup);
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }

                                    FloatingActionMenuItem menuItem;

                                    if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                                        menuItem = new FloatingActionMenuItem("conversation", detail, contact.getDisplayName(), contact.getAvatarUrl(), -1, null);
                                    } else {
                                        int dimen = getContext().getResources().getDimensionPixelSize(R.dimen.avatar_size_xsmall);
                                        menuItem = new FloatingActionMenuItem("conversation", detail, contact.getDisplayName(), new LetterAvatarDrawable(getContext(), dimen, contact.getTbId(), false, contact.getDisplayName()), placeholderColor, ImageView.ScaleType.CENTER);
                                    }

                                    list.add(menuItem);
                                }
                            }
                            break;
                    }
                }

                // The call entry is appended after the conversation entries; if an exception stops
                // the loop first, the list is returned without it.
                FloatingActionMenuItem callItem = new FloatingActionMenuItem("call", null, getString(R.string.fab_action_call), R.drawable.ic_teamwork_phone, ContextCompat.getColor(getContext(), R.color.color_left_middle), null);
                list.add(callItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        protected void showFabEntries(ArrayList<FloatingActionMenuItem> items) {
            try {
                // Runs on the main thread and replaces the floating menu's entries with the loaded
                // list.
                fabMenu.setMenuItems(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //
    // Variable Declarations
    //

    private RecyclerView recyclerView;
    /**
     * Assigned in setupRecyclerView together with recyclerView.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Created in setupRecyclerView and used by the menu, back, resume and scroll handlers.
     */
    private FloatingActionMenu fabMenu;

}
