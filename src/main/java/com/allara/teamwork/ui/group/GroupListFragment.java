/*
 * Loads the groups that ContactListBuilder returns for the current session into a RecyclerView and
 * passes taps to the host activity through GroupSelectListener. Each onStart reloads on a
 * background task and registers a local broadcast receiver for user and group update actions; each
 * broadcast triggers another reload until onStop unregisters the receiver. The loading view
 * appears only on the first load. The empty view follows the item count, updated both by an
 * adapter observer and directly after each load. Callers can narrow the shown list through
 * filterGroups.
 */
package com.allara.teamwork.ui.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AccountInfo;
import unnamed.ContactListBuilder;
import unnamed.SessionPreferences;
import unnamed.GroupItem;
import unnamed.ViewUtils;

public class GroupListFragment extends BaseFragment {

    private AccountInfo session;
    /**
     * The host activity, cast in onAttach. It stays null if the activity does not implement the
     * interface and is cleared in onDetach; while it is null, taps are ignored.
     */
    private GroupSelectListener listener;
    private LinearLayout loadingView;
    private RecyclerView recyclerView;
    private GroupMembersAdapter adapter;
    private View emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;

    /**
     * Each received update posts a reload to the handler instead of starting the task inside
     * onReceive.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadGroups();
                }
            });
        }
    };

    private Handler handler = new Handler();
    /**
     * Only the first load shows the loading view.
     */
    private boolean firstLoad = true;

    public static GroupListFragment newInstance(String title) {
        GroupListFragment fragment = new GroupListFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement GroupSelectListener is tolerated: the cast failure is
            // printed and listener stays null.
            listener = (GroupSelectListener) context;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        adapter = new GroupMembersAdapter(getActivity(), new ArrayList<GroupItem>());
        adapter.setOnItemClickListener(new GroupMembersAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Looks up the group at the tapped position and hands it to the host.
                GroupItem group = adapter.getItem(position);
                if (listener != null) {
                    listener.onGroupSelected(group);
                }
            }
        });

        session = SessionPreferences.getCurrentSessionInfo(getActivity());
    }

    /**
     * Change animations are turned off when the animator supports that setting, so rows rebound
     * after notifyDataSetChanged do not cross-fade.
     */
    private void setupRecyclerView(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View root) {
        emptyView = root.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) root.findViewById(R.id.empty_icon);
        emptyText = (TextView) root.findViewById(R.id.empty_text);
        loadingView = (LinearLayout) root.findViewById(R.id.loading_view);
    }

    private void showEmpty(int iconRes, int stringRes) {
        emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), iconRes, R.color.empty_icon_tint));
        emptyText.setText(stringRes);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Does nothing before onCreate has built the adapter; otherwise passes the query unchanged to
     * the adapter's filter.
     */
    public void filterGroups(String query) {
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_picker, container, false);
        setupRecyclerView(view);
        bindViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After each data change the empty view follows the item count. Nothing changes while the
        // loading view is visible.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (loadingView.getVisibility() != View.VISIBLE) {
                    if (adapter.getItemCount() > 0) {
                        hideEmpty();
                    } else {
                        showEmpty(R.drawable.cb_divider_v4, R.string.dialog_list_empty_groups);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Groups reload on every start, so changes made while the screen was stopped appear when
        // it returns.
        reloadGroups();

        // -- register broadcast receivers
        IntentFilter intentFilter = new IntentFilter();
        // Either action triggers a reload while the fragment is started.
        intentFilter.addAction("USER_UPDATE_ACTION");
        intentFilter.addAction("GROUP_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // -- unregister broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Without a host reference, later taps are ignored.
        listener = null;
    }

    private void reloadGroups() {
        new LoadGroupsTask().execute();
    }

    /**
     * Non-static AsyncTask that queries groups off the main thread and shows them on it, using the
     * fragment's session and adapter.
     */
    class LoadGroupsTask extends AsyncTask<Void, Void, ArrayList<GroupItem>> {

        @Override
        protected void onPreExecute() {
            if (firstLoad) {
                showLoading();
                firstLoad = false;
            }
        }

        @Override
        protected ArrayList<GroupItem> doInBackground(Void... voids) {
            return queryGroups(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<GroupItem> groups) {
            showGroups(groups);
        }

        protected ArrayList<GroupItem> queryGroups(Void... params) {
            ArrayList<GroupItem> groups = null;
            try {
                // Any exception is printed and leaves groups null.
                groups = ContactListBuilder.getBlockFilteredGroupList(session, getApp().getConfigStore(), getApp().getGroupStore(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return groups;
        }

        /**
         * Hides loading, then sets the empty view directly from the count. This also covers a null
         * result, which keeps the previous items and never triggers the observer.
         */
        protected void showGroups(ArrayList<GroupItem> groups) {
            try {
                hideLoading();
                if (groups != null) {
                    adapter.setItems(groups);
                    adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() > 0) {
                    hideEmpty();
                } else {
                    showEmpty(R.drawable.cb_divider_v4, R.string.dialog_list_empty_groups);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
