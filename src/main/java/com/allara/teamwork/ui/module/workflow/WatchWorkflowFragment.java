/*
 * Shows a paged list of workflow items filtered as "watch" for the current session account. Rows
 * are loaded 20 at a time from the workflow list endpoint in a background task and appended to a
 * RecyclerView. The first page starts in onStart, and later pages start when scrolling fully
 * reveals the last row while more are expected. A local broadcast cancels the pending task, clears
 * the list and reloads from the start. Paging state lives in lastId, hasMore, loading and
 * currentTask, and each task copies lastId and hasMore when it is built and writes them back when
 * it finishes.
 */
package com.allara.teamwork.ui.module.workflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AccountInfo;
import unnamed.ApiClient;
import unnamed.ApiEndpoints;
import unnamed.ApiJsonParser2;
import unnamed.DividerDecoration;
import unnamed.HttpResponse;
import unnamed.ListItem;
import unnamed.OnItemClickListener2;
import unnamed.RequestDetail;
import unnamed.SessionPreferences;
import unnamed.TransactionListItem;
import unnamed.DividerListItem;
import unnamed.UrlOpener;
import unnamed.ViewUtils;
import unnamed.WebUrlParams;

public class WatchWorkflowFragment extends BaseFragment {

  /**
   * Sent as the limit parameter; a page with exactly this many rows means another page is
   * requested on scroll.
   */
  private static final int PAGE_SIZE = 20;

  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private WorkflowAdapter adapter;
  private ArrayList<ListItem> items;
  private View emptyView;
  private View loadingView;
  private AccountInfo account;
  /**
   * True when the last page fetched was full; it gates scroll-driven loads and controls whether a
   * trailing loading row is added.
   */
  private boolean hasMore;

  /**
   * On the workflow broadcast, drops the pending task and current rows, then fetches the first
   * page again; other actions are ignored.
   */
  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case "BROADCAST_EVENT_WORKFLOW":
          resetList();
          loadMore();
          break;
      }
    }
  };
  /**
   * True until onStart has started the first load, which keeps that load from repeating and lets
   * updateViewVisibility show the full-screen loading view.
   */
  private boolean firstLoad = true;
  /**
   * Id of the last row received, passed as beforeId; -1 means the request starts from the
   * beginning, since only positive ids are sent.
   */
  private int lastId = -1;
  /**
   * True from onPreExecute until appendItems, both on the UI thread, so loadMore and the scroll
   * listener do not start overlapping requests.
   */
  private boolean loading = false;
  /**
   * The task started last, kept so that resetList can cancel it.
   */
  private WatchLoadTask currentTask;

  public static WatchWorkflowFragment newInstance() {
    WatchWorkflowFragment fragment = new WatchWorkflowFragment();
    Bundle args = new Bundle();

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // Supplies the credentials for every page request and the parameters for opened detail pages.
    account = SessionPreferences.getCurrentSessionInfo(getContext().getApplicationContext());

    items = new ArrayList<>();
    // The adapter shares the fragment's list instance, so appendItems changes it in place and
    // notifies only the changed ranges.
    adapter = new WorkflowAdapter(getContext(), items, account, getApp().getUserStore());
    adapter.setItemClickListener(new OnItemClickListener2() {
      @Override
      public void onItemClick(View view, int position) {
        ListItem item = adapter.getItem(position);

        // Only transaction rows react to taps; the loading row is skipped.
        if (item instanceof TransactionListItem) {
          TransactionListItem envelopeListItem = (TransactionListItem) item;

          UrlOpener.openHabWebView((BaseActivity)getActivity(), envelopeListItem.getTransaction().getDetailUrl(), null,
              WebUrlParams.buildHideHeaderParams(getContext()),
              WebUrlParams.buildXtwAppParams(account)
          );
        }
      }
    });
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_main, container, false);
    initRecyclerView(view);
    initEmptyViews(view);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The visibility update runs while firstLoad is still true so the loading view shows; clearing
    // it afterwards lets the first appendItems switch to the list or the empty view.
    if (firstLoad) {
      loadMore();
      updateViewVisibility();
      firstLoad = false;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    try {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("BROADCAST_EVENT_WORKFLOW");

      // Stays registered until onDestroy, so a refresh broadcast is handled even while the
      // fragment is stopped.
      LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, intentFilter);
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    try {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    } catch (Exception ignore) {
      ignore.printStackTrace();
    }
  }

  private void initRecyclerView(View root) {
    recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);

    layoutManager = new LinearLayoutManager(getContext());

    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

    // Disables change cross-fades on rebinding, then puts the same animator back.
    if (itemAnimator instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }

    recyclerView.setItemAnimator(itemAnimator);
    recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Any scroll that leaves the last row completely visible loads the next page, if one is
        // expected and no request is pending.
        if (isLastItemVisible()) {
          if (hasMore && !loading) {
            loadMore();
          }
        }
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }
    });
  }

  private boolean isLastItemVisible() {
    // NO_POSITION (-1) comes back when no item is completely visible; that equals getItemCount() -
    // 1 only for an empty adapter.
    int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();

    if (lastVisiblePosition == adapter.getItemCount() - 1) {
      return true;
    }

    return false;
  }

  private void initEmptyViews(View root) {
    emptyView = root.findViewById(R.id.empty_view);

    ImageView emptyIcon = (ImageView) root.findViewById(R.id.img_empty);
    TextView emptyText = (TextView) root.findViewById(R.id.txt_empty);

    emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), R.drawable.ic_workflow, R.color.gray_256));
    emptyText.setText(R.string.empty_inbox_description);

    loadingView = root.findViewById(R.id.layout_loading);
  }

  private void updateViewVisibility() {
    if (firstLoad) {
      loadingView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.GONE);
    } else {
      // The empty view shows only after a finished load left no rows and no next page.
      if (!hasMore && (items.size() == 0)) {
        emptyView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
      } else {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void resetList() {
    // The list is replaced, not cleared, so the adapter is given the new instance before
    // notifyDataSetChanged.
    items = new ArrayList<>();
    lastId = -1;
    hasMore = false;
    loading = false;
    // cancel(false) lets the pending request finish in the background, but AsyncTask then skips
    // onPostExecute, so its rows never reach the new list.
    if (currentTask != null) {
      currentTask.cancel(false);
      currentTask = null;
    }

    adapter.setItems(items);
    adapter.notifyDataSetChanged();
  }

  private void loadMore() {
    // Skipped while a page is loading; execute runs onPreExecute synchronously on the calling
    // thread, so loading is set before this returns.
    if(!loading) {
      currentTask = new WatchLoadTask(account);
      currentTask.execute();
    }
  }

  /**
   * Loads one page in the background and returns its rows, carrying the updated paging values in
   * pageLastId and pageHasMore for onPostExecute to copy back.
   */
  class WatchLoadTask extends AsyncTask<Void, Void, ArrayList<TransactionListItem>> {

    private AccountInfo account;
    private int pageLastId;
    private boolean pageHasMore;

    public WatchLoadTask(AccountInfo account) {
      this.account = account;
      // Taken when the task is built; after resetList this is -1 and false, so the reload starts
      // from the first page.
      this.pageLastId = lastId;
      this.pageHasMore = hasMore;
    }

    @Override
    protected ArrayList<TransactionListItem> doInBackground(Void... voids) {
      ArrayList<TransactionListItem> newItems = null;
      try {
        HashMap<String, String> params = new HashMap<>();
        params.put("appKey", account.getAppKey());
        params.put("appToken", account.getAccessTokenValue());
        params.put("filter", "watch");
        params.put("limit", Integer.toString(PAGE_SIZE));

        // Uses the copied id, not the fragment field, so the background thread reads no shared
        // state; beforeId is omitted on the first page.
        if (pageLastId > 0) {
          params.put("beforeId", Integer.toString(pageLastId));
        }

        HttpResponse response = ApiClient.post(ApiEndpoints.buildUrl("workflow/api/app/workflow/list"), params);

        if (response != null && response.isSuccess()) {
          ArrayList<RequestDetail> transactions = ApiJsonParser2.parseRemoteItems(response.getData());

          if (transactions != null && transactions.size() > 0) {
            newItems = new ArrayList<>();

            for (RequestDetail transaction : transactions) {
              TransactionListItem listItem = new TransactionListItem(transaction);
              newItems.add(listItem);
            }
            // Example: 20 rows set pageHasMore true and the next request asks for rows before the
            // last row's id; 7 rows end paging.
            pageLastId = transactions.get(transactions.size() - 1).getId();
            pageHasMore = transactions.size() == PAGE_SIZE;
          } else {
            // An empty page or a failed response ends paging.
            pageHasMore = false;
          }
        } else {
          pageHasMore = false;
        }
      } catch (Exception e) {
        // After an exception, newItems is null and pageHasMore keeps the value copied in the
        // constructor.
        e.printStackTrace();
      }
      return newItems;
    }

    @Override
    protected void onPreExecute() {
      loading = true;
    }

    @Override
    protected void onPostExecute(ArrayList<TransactionListItem> items) {
      // A page that yielded no rows leaves lastId as it was, because pageLastId started from it.
      lastId = pageLastId;
      hasMore = pageHasMore;
      appendItems(items);
    }

    protected void appendItems(ArrayList<TransactionListItem> newItems) {
      // Cleared first, even when nothing arrived, so a later scroll can try again.
      loading = false;

      try {
        // drop the trailing loading row before appending the next page
        if (items.size() > 0) {
          // The trailing DividerListItem is the loading row from the previous full page; removing
          // it keeps it last after new rows are added.
          if (items.get(items.size() - 1) instanceof DividerListItem) {
            int pos = items.size() - 1;
            items.remove(pos);
            adapter.notifyItemRemoved(pos);
          }
        }

        if (newItems != null && newItems.size() > 0) {
          // Example: 20 rows plus the loading row make 21. Removing that row gives positionStart
          // 20, and a full page with hasMore inserts 20 rows and a new loading row, notifying 21
          // from 20.
          int positionStart = items.size();
          int itemCount = newItems.size();

          items.addAll(newItems);

          // hasMore was set from this page in onPostExecute just before this call.
          if (hasMore) {
            items.add(new DividerListItem());
            itemCount++;
          }

          adapter.setItems(items);
          adapter.notifyItemRangeInserted(positionStart, itemCount);
        }

        updateViewVisibility();
      } catch (Exception ignore) {
        ignore.printStackTrace();
      }
    }
  }
}
