/*
 * Lists groups for the current session in a RecyclerView, with a search mode in the action bar and
 * a button to create a group. The lifecycle drives it: onCreate builds the adapter, onCreateView
 * binds the views, and onViewCreated watches adapter changes to toggle the empty state. onStart
 * loads the groups and listens for local update broadcasts until onStop. Search mode is the
 * searchActive flag; the menu item, the close button and back press flip it and invalidate the
 * menu, and onPrepareOptionsMenu then rebuilds the action bar for that mode. Typed text feeds the
 * adapter's filter.
 */
package com.allara.teamwork.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.ContactListBuilder;
import unnamed.GroupItem;
import unnamed.SessionPreferences;
import unnamed.UrlOpener;
import unnamed.User;
import unnamed.ViewUtils;

public class GroupSearchFragment extends BaseFragment {

    private EditText searchInput;
    private ImageButton closeSearchButton;
    private ImageButton clearTextButton;

    /**
     * searchActive decides which action bar onPrepareOptionsMenu builds. viewCreated keeps that
     * method from touching views before they exist.
     */
    private boolean searchActive;
    private boolean viewCreated;

    private AccountInfo groupStore;
    private GroupMembersAdapter adapter;

    /**
     * Bound to the Looper of the thread that creates the fragment and used to defer UI work to a
     * later turn of that loop.
     */
    private Handler handler = new Handler();
    /**
     * True until the first load starts, so the loading indicator shows only once.
     */
    private boolean firstLoad;

    private RecyclerView groupList;
    private LinearLayoutManager layoutManager;

    private FloatingActionButton createGroupButton;

    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout loadingView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_account_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu can be prepared before onViewCreated or after detach. In those cases
        // createGroupButton or the activity would be missing.
        if (!viewCreated || !isAdded()) {
            return;
        }
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (searchActive) {
            createGroupButton.setVisibility(View.GONE);
            enterSearchMode(actionBar, menu);
        } else {
            // Leaving search empties the box and the filter and hides the keyboard, then restores
            // the normal action bar and the create button.
            clearSearch();
            ((BaseActivity) getActivity()).setupActionBar();
            createGroupButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_contacts) {
            searchActive = true;
            // Invalidating makes the framework call onPrepareOptionsMenu again, and that call
            // performs the actual switch into search mode.
            getActivity().supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a new search bar each time search mode opens and rebinds the three view fields to
     * it, so earlier bars lose their field references.
     */
    private View createSearchView() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customNav = inflater.inflate(R.layout.actionbar_custom_search, null, false);
        searchInput = (EditText) customNav.findViewById(R.id.search_input);
        closeSearchButton = (ImageButton) customNav.findViewById(R.id.close_search_button);
        clearTextButton = (ImageButton) customNav.findViewById(R.id.clear_text_button);
        searchInput.setHint(R.string.search_users);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so spaces alone act like empty text. For example, "  "
                // becomes "" and the adapter shows the full list.
                String search = searchInput.getText().toString().trim();
                adapter.getFilter().filter(search);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as back press: clear the flag and let the menu pass restore the normal
                // bar.
                searchActive = false;
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which clears the filter.
                searchInput.setText("");
            }
        });
        return customNav;
    }

    private void enterSearchMode(ActionBar actionBar, Menu menu) {
        menu.findItem(R.id.search_contacts).setVisible(false);
        // Search mode hides the search item, the title and the up arrow, and shows the custom
        // search bar over a search background.
        Drawable background = ResourcesCompat.getDrawable(getResources(), R.drawable.custom_search_background, null);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(background);
        if (actionBar.getCustomView() != null) {
        }
        actionBar.setCustomView(createSearchView(), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // Focus and the keyboard are requested 100 ms later on the handler, after this menu pass
        // has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                ((BaseActivity) getActivity()).showKeyboard(searchInput);
            }
        }, 100);
        // Each search starts from empty text and an unfiltered list.
        searchInput.setText("");
        adapter.getFilter().filter("");
        // Scrolling to the top also runs 100 ms later, after the filter has been requested.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        }, 100);
    }

    /**
     * searchInput stays null until search mode has opened once; the filter is cleared either way.
     * Hiding the keyboard is posted, so it runs after the current work and checks the activity
     * again.
     */
    private void clearSearch() {
        if (searchInput != null) {
            searchInput.setText("");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                }
            });
        }
        adapter.getFilter().filter("");
    }

    /**
     * Stores listType in the inherited section field.
     */
    public static GroupSearchFragment newInstance(String listType) {
        GroupSearchFragment fragment = new GroupSearchFragment();
        Bundle args = new Bundle();
        fragment.section = listType;
        fragment.setArguments(args);
        return fragment;
    }

    public GroupSearchFragment() {
        firstLoad = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Session info is fetched once here and read later by canCreateGroup and the load task.
        groupStore = SessionPreferences.getCurrentSessionInfo(getActivity());
        // The adapter starts empty and LoadGroupsTask fills it.
        adapter = new GroupMembersAdapter(getContext(), new ArrayList<GroupItem>());
        adapter.setOnItemClickListener(new GroupMembersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Opens details for the tapped row's group, using its id.
                GroupItem item = adapter.getItem(position);
                UrlOpener.openDetails((BaseActivity) getActivity(), getApp(), item.getGroup().getTbId(), true, false);
            }
        });
    }

    private void bindViews(View view) {
        groupList = (RecyclerView) view.findViewById(R.id.groupList);
        layoutManager = new LinearLayoutManager(getActivity());
        groupList.setLayoutManager(layoutManager);
        groupList.setAdapter(adapter);
        // Turns off the change animation, so rows refreshed by notifyDataSetChanged redraw in
        // place.
        RecyclerView.ItemAnimator animator = groupList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        groupList.setItemAnimator(animator);
        createGroupButton = (FloatingActionButton) view.findViewById(R.id.createGroupButton);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreateGroup();
            }
        });
    }

    private void bindEmptyViews(View view) {
        emptyView = view.findViewById(R.id.emptyView);
        emptyIcon = (ImageView) view.findViewById(R.id.emptyIcon);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        loadingView = (LinearLayout) view.findViewById(R.id.loadingView);
    }

    private void showEmptyState(int icon, int text) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), icon, R.color.material_grey_400));
        emptyText.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyState() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_members, container, false);
        bindViews(view);
        bindEmptyViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        // Runs on every notifyDataSetChanged, including each filter publish. While the loading
        // view is visible, the empty state is left alone.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (loadingView.getVisibility() != View.VISIBLE) {
                    if (adapter.getItemCount() > 0) {
                        hideEmptyState();
                    } else {
                        showEmptyState(R.drawable.ic_account_multiple_white_48dp, R.string.empty_deleted_group_members_list);
                    }
                }
            }
        });


    }

    @Override
    public boolean handleBackPress() {
        if (searchActive) {
            searchActive = false;
            getActivity().supportInvalidateOptionsMenu();
            return true;
        } else {
            return super.handleBackPress();
        }
    }

    /**
     * Both actions post their work to the handler, so the reload or the button update runs after
     * onReceive returns.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("GROUP_UPDATE_ACTION")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadGroups();
                    }
                });
            } else if (action.equals("USER_UPDATE_ACTION")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canCreateGroup()) {
                            createGroupButton.setVisibility(View.VISIBLE);
                        } else {
                            createGroupButton.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the screen picks up changes made while it was
        // stopped. While started, the receiver triggers reloads and button updates.
        loadGroups();
        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_UPDATE_ACTION");
        filter.addAction("GROUP_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    private boolean canCreateGroup() {
        // Check if we have permissions
        User me = getApp().getMessageStore().loadUser(groupStore.getTbId());
        // Creation is allowed unless the user's properties hold blockCreateGroup equal to Y,
        // ignoring case. For example, "y" blocks, while "N" or a missing key allows it.
        return !me.getPropertiesMapping().containsKey("blockCreateGroup") ||
                !me.getPropertiesMapping().get("blockCreateGroup").equalsIgnoreCase("Y");
    }

    private void openCreateGroup() {
        Intent createGroup = new Intent(getActivity(), CreateGroupActivity.class);
        startActivity(createGroup);
    }

    private void loadGroups() {
        // Each call starts a new task, and AsyncTask.execute runs such tasks one at a time on its
        // serial executor.
        new LoadGroupsTask().execute();
    }

    class LoadGroupsTask extends AsyncTask<Void, Void, ArrayList<GroupItem>> {

        @Override
        protected void onPreExecute() {
            // Only the first load shows the spinner; later reloads update the list without it.
            if (firstLoad) {
                showLoading();
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<GroupItem> doInBackground(Void... params) {
            // Stays null on any exception, and showGroups then keeps the current list.
            ArrayList<GroupItem> groups = null;
            try {
                groups = ContactListBuilder.getGroupList(groupStore,
                        getApp().getGroupStore(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return groups;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupItem> groups) {
            showGroups(groups);
        }

        protected void showGroups(ArrayList<GroupItem> groups) {
            // Any exception from these view updates or from the permission check is printed and
            // swallowed.
            try {
                hideLoading();
                // A failed load keeps the current items but still hides the loader and refreshes
                // the empty state and the create button.
                if (groups != null) {
                    adapter.setItems(groups);
                    adapter.notifyDataSetChanged();
                }
                // This check is repeated here because a null result triggers no notify, so the
                // observer does not run.
                if (adapter.getItemCount() > 0) {
                    hideEmptyState();
                } else {
                    showEmptyState(R.drawable.ic_account_multiple_white_48dp, R.string.empty_deleted_group_members_list);
                }
                if (canCreateGroup()) {
                    createGroupButton.setVisibility(View.VISIBLE);
                } else {
                    createGroupButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
