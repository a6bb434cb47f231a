/*
 * Shows a paged list of workflows under the access filter, fetched from the workflow list API and
 * displayed in a RecyclerView alongside a loading view and an empty view. Each page is loaded by a
 * LoadWorkflowsTask, which snapshots lastWorkflowId and hasMore, posts the request in the
 * background, and on the main thread writes the new cursor back before appending the rows. The
 * first page is requested in onStart, later pages when scrolling brings the last row fully into
 * view, and a local BROADCAST_EVENT_WORKFLOW broadcast clears the list and starts again.
 * loadingMore prevents overlapping requests, and a trailing divider row marks that more pages
 * exist. Tapping a transaction row opens its detail URL in a web view with session parameters.
 */
package com.allara.teamwork.ui.module.workflow;

import com.allara.teamwork.R;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.SessionPreferences;
import unnamed.WebUrlParams;
import unnamed.ListItem;
import unnamed.TransactionListItem;
import unnamed.DividerListItem;
import unnamed.OnItemClickListener2;
import unnamed.RequestDetail;
import unnamed.DividerDecoration;
import unnamed.UrlOpener;
import unnamed.ViewUtils;
import unnamed.ApiJsonParser2;
import unnamed.HttpResponse;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;

public class WorkflowListFragment extends BaseFragment {

    /**
     * Sent as the limit; receiving a full page of this size is taken to mean more pages may
     * follow.
     */
    private static final int PAGE_SIZE = 20;
    private AccountInfo credentials;

    /**
     * Backing list shared with the adapter; resetList replaces it and passes the new list to the
     * adapter.
     */
    private ArrayList<ListItem> items;
    private WorkflowAdapter adapter;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View emptyView, loadingView;

    /**
     * True from onPreExecute until applyResult runs, and reset by resetList; loadNextPage and the
     * scroll listener check it so that only one page request runs at a time.
     */
    private boolean loadingMore;
    /**
     * Registered in onActivityCreated and unregistered in onDestroy through LocalBroadcastManager.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BROADCAST_EVENT_WORKFLOW":
                    // Clears the list and cursor first so the reload starts again from the first
                    // page.
                    resetList();
                    loadNextPage();
                    break;
            }
        }
    };

    /**
     * Cleared after the first request so that onStart triggers it only once per fragment instance;
     * while it is true, updateVisibility shows the loading view.
     */
    private boolean firstLoad = true;
    /**
     * Id of the last workflow received, sent as beforeId; -1 means start from the top.
     */
    private int lastWorkflowId = -1;
    private boolean hasMore = false;
    /**
     * Kept so that resetList can cancel a request that is still running.
     */
    private LoadWorkflowsTask currentTask;

    public static WorkflowListFragment newInstance() {
        WorkflowListFragment fragment = new WorkflowListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        credentials = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());
        items = new ArrayList<>();
        adapter = new WorkflowAdapter(getContext(), items, credentials, getApp().getUserStore());
        adapter.setItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // Only transaction rows open a detail page; taps on the divider row are ignored.
                ListItem item = adapter.getItem(position);
                if (item instanceof TransactionListItem) {
                    TransactionListItem workflowListItem = (TransactionListItem) item;
                    UrlOpener.openHabWebView((BaseActivity) getActivity(), workflowListItem.getTransaction().getDetailUrl(), null,
                            WebUrlParams.buildHideHeaderParams(getContext()),
                            WebUrlParams.buildXtwAppParams(credentials));
                }
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initRecyclerView(rootView);
        initEmptyView(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (firstLoad) {
            // updateVisibility runs while firstLoad is still true, so the loading view stays up
            // until the first result arrives.
            loadNextPage();
            updateVisibility();
            firstLoad = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_EVENT_WORKFLOW");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Change animations are turned off so that rows updated in place do not cross-fade.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(animator);
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scroll callbacks fire repeatedly, so hasMore and loadingMore block duplicate or
                // pointless requests.
                if (isLastItemVisible() && hasMore && !loadingMore) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

    }

    private boolean isLastItemVisible() {
        // Example: with 21 rows (20 workflows plus the divider), position 20 must be fully visible
        // to return true; with an empty adapter both sides are -1 (NO_POSITION), so it also
        // returns true.
        int index = layoutManager.findLastCompletelyVisibleItemPosition();
        return index == adapter.getItemCount() - 1;
    }

    private void initEmptyView(View rootView) {
        emptyView = rootView.findViewById(R.id.empty_view);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.img_empty);
        TextView txtMessage = (TextView) rootView.findViewById(R.id.txt_empty);

        // The empty state shows the workflow icon tinted gray above the empty inbox message.
        Drawable tintedDrawable = ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_workflow, R.color.gray_256);
        imageView.setImageDrawable(tintedDrawable);
        txtMessage.setText(R.string.empty_inbox_description);

        // Initialize spinner view
        loadingView = rootView.findViewById(R.id.layout_loading);
    }

    private void updateVisibility() {
        // Loading takes priority over empty, and the empty view appears only when no more pages
        // are expected and nothing has been loaded.
        if (firstLoad) {
            loadingView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else if (!hasMore && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void resetList() {
        // Clear previous values if exists
        items = new ArrayList<>();
        lastWorkflowId = -1;
        hasMore = false;
        loadingMore = false;
        if (currentTask != null) {
            // cancel(false) lets the background call finish, but AsyncTask then skips
            // onPostExecute, so the stale page is neither appended nor allowed to write its
            // cursor.
            currentTask.cancel(false);
            currentTask = null;
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void loadNextPage() {
        if (!loadingMore) {
            // A new task is created for each page because an AsyncTask can be executed only once.
            currentTask = new LoadWorkflowsTask(credentials);
            currentTask.execute();
        }
    }

    class LoadWorkflowsTask extends AsyncTask<Void, Void, ArrayList<TransactionListItem>> {

        private AccountInfo credentials;
        private int pageLastId;
        private boolean pageHasMore;

        public LoadWorkflowsTask(AccountInfo credentials) {
            this.credentials = credentials;
            // Snapshot taken on the main thread, so the background work never reads the fragment
            // fields; results come back through onPostExecute.
            this.pageLastId = lastWorkflowId;
            this.pageHasMore = hasMore;
        }

        @Override
        protected ArrayList<TransactionListItem> doInBackground(Void... voids) {
            ArrayList<TransactionListItem> results = null;
            ArrayList<RequestDetail> workflows = null;

            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("appKey", credentials.getAppKey());
                params.put("appToken", credentials.getAccessTokenValue());
                params.put("filter", "access");
                params.put("limit", Integer.toString(PAGE_SIZE));

                // No beforeId is sent for the first page, while pageLastId is still -1.
                if (pageLastId > 0) {
                    params.put("beforeId", Integer.toString(pageLastId));
                }

                String url = ApiEndpoints.buildUrl("workflow/api/app/workflow/list");
                HttpResponse response = ApiClient.post(url, params);
                if (response != null && response.isSuccess()) {
                    workflows = ApiJsonParser2.parseRemoteItems(response.getData());
                    if (workflows != null && workflows.size() > 0) {
                        results = new ArrayList<>();
                        for (RequestDetail workflow : workflows)
                            results.add(new TransactionListItem(workflow));

                        // Example: a full page of 20 whose last id is 4810 sets the cursor to 4810
                        // and pageHasMore to true; a page of 7 sets pageHasMore to false.
                        pageLastId = workflows.get(workflows.size() - 1).getId();
                        pageHasMore = workflows.size() == PAGE_SIZE;
                    } else {
                        pageHasMore = false;
                    }
                } else {
                    pageHasMore = false;
                }
            } catch (Exception ex) {
                // On an exception the snapshot values stand, so hasMore keeps its earlier value
                // and results stays null.
                ex.printStackTrace();
            }

            return results;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request and blocks further loadNextPage calls.
            loadingMore = true;
        }

        @Override
        protected void onPostExecute(ArrayList<TransactionListItem> result) {
            // The cursor and hasMore are committed only here, on the main thread, once the page
            // has completed.
            lastWorkflowId = pageLastId;
            hasMore = pageHasMore;
            applyResult(result);
        }

        protected void applyResult(ArrayList<TransactionListItem> result) {
            loadingMore = false;

            try {
                // Remove view-more item
                if (items.size() > 0) {
                    ListItem lastItem = items.get(items.size() - 1);
                    if (lastItem instanceof DividerListItem) {
                        int position = items.size() - 1;
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                }

                // Update UI
                if (result != null && result.size() > 0) {
                    // Reached only for a non-empty page; an empty or failed page just removes the
                    // divider and updates visibility.
                    int startPos = items.size();
                    // Example: 21 rows drop to 20 when the divider is removed; a new page of 20
                    // with hasMore set then inserts 21 rows starting at position 20.
                    int insertedItems = result.size();

                    items.addAll(result);

                    // Add view more item if need
                    if (hasMore) {
                        items.add(new DividerListItem());
                        insertedItems += 1;
                    }

                    // Repoints the adapter at the current list, which matters after resetList has
                    // replaced it.
                    adapter.setItems(items);

                    adapter.notifyItemRangeInserted(startPos, insertedItems);
                }

                // Show empty view if need
                updateVisibility();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
