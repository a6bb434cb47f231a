/*
 * Drives the search results list. It owns a SearchManager that performs the searches and an
 * adapter that renders SearchResult items, and shows an empty-state view whenever the adapter has
 * no items after a full refresh. attachTo binds the views inside the parent and prepares the
 * manager on a new thread. Until the manager reports ready, search calls are dropped. Manager and
 * icon-loader callbacks are posted to mainHandler before they touch the adapter. Manager callbacks
 * check the closed flag set by release. Events the host reacts to go out through
 * SearchResultsListener.
 */
package com.allara.teamwork.ui.recent.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import java.util.ArrayList;

import unnamed.AccountInfo;
import unnamed.ChatEntity;
import unnamed.ConversationId;
import unnamed.EntityLoader;
import unnamed.Logger;
import unnamed.NamedValue;
import unnamed.ViewUtils;

public class SearchResultsView
{
	private static final String TAG = "GlobalSearchView";

	private EntityLoader imageLoader;
	private SearchManager searchManager;

	private SearchResultsAdapter resultAdapter;
	private Handler mainHandler;

	/**
	 * Set once by release. Runnables posted by managerCallback return early once it is true.
	 */
	private boolean closed = false;
	private Context context;
	private FrameLayout containerLayout;
	private RecyclerView resultsRecycler;

	private View emptyView;
	private ImageView emptyIcon;
	private TextView emptyText;
	private LinearLayout resultsContainer;

	private SearchResultsListener listener;

	public SearchResultsView(Context context, AccountInfo account, TeamworkApplication app) {
		this.context = context;
		imageLoader = new EntityLoader(app);
		// managerCallback is a field initializer, and these run before the constructor body, so it
		// is already non-null when passed here; the same holds for iconCallback below.
		searchManager = new SearchManager(context, account, app.getConfigStore(), app.getContactStore(), app.getGroupStore(), app.getUserStore(), app.getConversationDb(), managerCallback);
		searchManager.setSectionHeaders(true);

		resultAdapter = new SearchResultsAdapter(context, new ArrayList<SearchResult>(), account, app.getUserStore(), app.getGroupStore(), imageLoader, iconCallback);
		resultAdapter.setListener(new SearchResultsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				if(listener != null) {
					listener.onItemSelected(position);
				}
			}
		});

		// onChanged fires for notifyDataSetChanged only, not for notifyItemChanged, so the empty
		// view is toggled only when a whole result set arrives. The catch covers calls made while
		// the view fields are not bound.
		resultAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				try {
					if(resultAdapter.getItemCount() > 0) {
						hideEmpty();
					} else {
						showEmpty(R.drawable.ic_empty_conversations, R.string.search_no_results);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Created on the constructing thread, which is the activity's main thread, so posted
		// runnables can touch views.
		mainHandler = new Handler();
	}

	@TargetApi(23)
	public void attachTo(View parent, final ArrayList<SearchManager.SearchType> types) {
		containerLayout = (FrameLayout)parent.findViewById(R.id.search_view);
		if(containerLayout == null) {
			Logger.d(TAG, "Setup fail. Cannot find globalSearchView.");
		}

		resultsRecycler = (RecyclerView)containerLayout.findViewById(R.id.search_list);
		resultsRecycler.setLayoutManager(new LinearLayoutManager(context));
		resultsRecycler.setAdapter(resultAdapter);
		RecyclerView.ItemAnimator animator = resultsRecycler.getItemAnimator();
		// With change animations off, notifyItemChanged, for example after an icon loads, redraws
		// the row in place without a cross-fade.
		if(animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
		}
		resultsRecycler.setItemAnimator(animator);

		// Views must be bound before showResults and before any adapter change reaches the
		// observer, since both use these fields.
		bindViews(containerLayout);
		showResults();

		// Preparation runs off the main thread, and isReady stays false until it completes.
		new Thread(new Runnable() {
			@Override
			public void run() {
				searchManager.prepare(types);
			}
		}).start();
	}

	public void release() {
		// closed is set first, so runnables already queued by managerCallback return before
		// touching the views nulled below.
		closed = true;

		context = null;
		containerLayout = null;
		resultsRecycler = null;
		emptyView = null;
		emptyIcon = null;
		emptyText = null;
		resultsContainer = null;
		managerCallback = null;
		if(searchManager != null) {
			searchManager.release();
		}
		if(imageLoader != null) {
			imageLoader.shutdown();
		}
	}

	public void search(String constraint) {
		// A search made before the manager is ready is logged and dropped. onReady later asks the
		// host to search again.
		if(!searchManager.isReady()) {
			Logger.e(TAG, "search abort: manager not ready.");
			return;
		}

		searchManager.search(new NamedValue(constraint));
	}

	public void searchSession(ConversationId session) {
		if(searchManager != null) {
			searchManager.indexMessages(session);
		}
	}

	public SearchResult getItem(int position) {
		return resultAdapter.getItem(position);
	}

	private SearchManager.SearchListener managerCallback = new SearchManager.SearchListener() {
		@Override
		public void onReady() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(closed) return;

					// When the manager becomes ready, the results container is hidden, and the
					// host is asked to run the search for its current text.
					hideResults();
					if (listener != null) {
						listener.onSearchRequested();
					}
				}
			});
		}

		@Override
		public void onResults(NamedValue constraint, final ArrayList<SearchResult> items) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(closed) return;

					// Null items leave the previous results shown. setItems followed by
					// notifyDataSetChanged triggers the observer that toggles the empty view.
					if(items != null) {
						// Update results
						resultAdapter.setItems(items);
						resultAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		public void onSyncStarted(final SearchSessionResult searchSession) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(closed) return;

					// indexOf relies on the result's equals. If newer results have replaced the
					// list, the index is -1 and nothing is redrawn.
					int index = resultAdapter.getItems().indexOf(searchSession);
					if(index >= 0) {
						resultAdapter.notifyItemChanged(index);
					}

					if(listener != null) {
						listener.onSearchCleared();
					}
				}
			});
		}

		@Override
		public void onSyncFinished(final SearchSessionResult searchSession) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(closed) return;

					int index = resultAdapter.getItems().indexOf(searchSession);
					if(index >= 0) {
						resultAdapter.notifyItemChanged(index);
					}
					// When the sync finishes, the host is asked to rerun the search with its
					// current text.
					if(listener != null) {
						listener.onSearchRetry();
					}
				}
			});
		}
	};


	private EntityLoader.Listener iconCallback = new EntityLoader.Listener() {
		@Override
		public void onResult(Object target, ChatEntity entity) {
			final Object finalTarget = target;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The load target is cast to SearchResult, so icons must be requested with the
					// result item itself as the target.
					SearchResult searchResult = (SearchResult)finalTarget;
					int index = resultAdapter.getItems().indexOf(searchResult);
					if(index >= 0) {
						resultAdapter.notifyItemChanged(index);
					}
				}
			});
		}
	};


	public void setResultsVisible(boolean visible) {
		if(containerLayout != null) {
			if(visible) {
				containerLayout.setVisibility(View.VISIBLE);
			} else {
				containerLayout.setVisibility(View.GONE);
			}
		}
	}

	public interface ResultItemListener {
		void onItemClick(final int position);
	}

	public interface SearchResultsListener {
		void onSearchRequested();
		void onItemSelected(int position);
		void onSearchCleared();
		void onSearchRetry();
	}

	public void setListener(SearchResultsListener listener) {
		this.listener = listener;
	}

	private void bindViews(View container) {
		emptyView = container.findViewById(R.id.empty);
		emptyIcon = (ImageView)container.findViewById(R.id.empty_icon);
		emptyText = (TextView)container.findViewById(R.id.empty_text);
		resultsContainer = (LinearLayout)container.findViewById(R.id.search_results_container);
	}

	/**
	 * The icon is tinted with the white_50pc color before it is shown.
	 */
	private void showEmpty(int icon, int text) {
		emptyIcon.setImageDrawable(ViewUtils.getTintedDrawable(context, icon, R.color.white_50pc));
		emptyText.setText(text);
		emptyView.setVisibility(View.VISIBLE);
	}

	private void hideEmpty() {
		emptyView.setVisibility(View.GONE);
	}

	private void showResults() {
		resultsContainer.setVisibility(View.VISIBLE);
	}

	private void hideResults() {
		resultsContainer.setVisibility(View.GONE);
	}
}
