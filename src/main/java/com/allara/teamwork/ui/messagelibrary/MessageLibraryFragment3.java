/*
 * Shows a conversation's location messages as a month-grouped list, loaded in pages of 40 on a
 * background task and appended to a main list that the adapter displays. Month headers are
 * inserted during loading wherever the calendar month changes between adjacent messages. The host
 * activity must be a MessageLibraryActivity that also implements ItemCallback, which receives
 * selection toggles. While the fragment is resumed, the activity calls back with search results,
 * removals and list resets, which swap the adapter between the main list and a search list. Each
 * of these callbacks posts its list changes to a Handler, so they run one after another.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import unnamed.AccountInfo;
import unnamed.Attachment;
import unnamed.ConversationId;
import unnamed.DividerDecoration;
import unnamed.ItemActionListener;
import unnamed.ItemCallback;
import unnamed.ListItem;
import unnamed.LocationMetaData;
import unnamed.Message;
import unnamed.ServiceLocator;
import unnamed.SessionPreferences;
import unnamed.TextAttachment;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class MessageLibraryFragment3
    extends BaseFragment
    implements ItemActionListener
{
	/**
	 * Key for the JSON-serialized ConversationId, used both in the arguments and in saved state.
	 */
	public static final String CHAT_SESSION_KEY = "EXTRA_CHATSESSION";

	/**
	 * Any result with this request code triggers another page load, whatever the resultCode is.
	 */
	private static final int REQUEST_REFRESH = 0;

	/**
	 * A page shorter than this marks the end of the stored messages.
	 */
	private static final int PAGE_SIZE = 40;

	private AccountInfo user;
	private ConversationId chatSession;

	private Handler handler = new Handler();

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private MessageLibraryAdapter3 adapter;
	/**
	 * The main list, which is kept across searches. The adapter may point at a search list
	 * instead, and removeItem compares this list with adapter.getItems() by identity to tell which
	 * one is shown.
	 */
	private ArrayList<ListItem> items;

	private View emptyView;
	private ImageView emptyIcon;
	private TextView emptyText;

	/**
	 * Paging cursor: the last message of the most recent page, passed to the next query; null
	 * before the first page.
	 */
	private Message lastMessage;

	/**
	 * Set in onPreExecute and cleared at the end of appendItems; only the scroll listener checks
	 * it before loading.
	 */
	private boolean loading;

	/**
	 * Makes the initial load run on the first onStart only, not each time the fragment comes back
	 * to the foreground.
	 */
	private boolean firstStart = true;
	private boolean hasMore = false;

	private ItemCallback listener;

	public static MessageLibraryFragment3 newInstance(ConversationId chatSession) {

		MessageLibraryFragment3 fragment = new MessageLibraryFragment3();
		Bundle args = new Bundle();
		args.putString(MessageLibraryFragment3.CHAT_SESSION_KEY,
				ServiceLocator.getJsonHelper().serialize(chatSession));
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_REFRESH: {
				loadMore();
				break;
			}
		}
	}

	/**
	 * Saved state takes precedence over arguments for the chat session. The adapter is created
	 * here, before any view exists, so it and the main list outlive view recreation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user = SessionPreferences.getCurrentSessionInfo(getActivity());
		if (savedInstanceState != null) {
			String session = savedInstanceState.getString(MessageLibraryFragment3.CHAT_SESSION_KEY);
			chatSession = ServiceLocator.getJsonHelper().deserialize(session, ConversationId.class);
		}
		else if (getArguments() != null) {
			String session = getArguments().getString(MessageLibraryFragment3.CHAT_SESSION_KEY);
			chatSession = ServiceLocator.getJsonHelper().deserialize(session, ConversationId.class);
		}
		items = new ArrayList<>();

		adapter = new MessageLibraryAdapter3(getContext(), user, items);
		adapter.setListener(new MessageLibraryAdapter3.OnItemActionListener() {
			@Override
			public void onItemClick(View view, int position) {
				ListItem item = adapter.getItem(position);
				if (item instanceof Attachment) {
					Attachment attachment = (Attachment) item;
					// In selection mode a click toggles the read flag, used here as the selection
					// mark, redraws the row and reports the attachment to the activity. Outside
					// selection mode a click opens the location.
					if ((getActivity() instanceof MessageLibraryActivity) &&
					        ((MessageLibraryActivity) getActivity()).isSelectionActive()) {
						attachment.setRead(!attachment.isRead());
						adapter.notifyItemChanged(position);
						listener.accept(attachment);
					}
					else {
						// Casts the meta to LocationMetaData, so every Attachment in this list
						// must carry a location message.
						LocationMetaData meta = (LocationMetaData) attachment.getMessage().getMeta();
						UrlOpener.showLocation(MessageLibraryFragment3.this,
								meta.getLocation().latitude, meta.getLocation().longitude);
					}
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
				ListItem item = adapter.getItem(position);
				if (item instanceof Attachment) {
					Attachment attachment = (Attachment) item;
					// A long press toggles selection whether or not selection mode is active.
					attachment.setRead(!attachment.isRead());
					adapter.notifyItemChanged(position);
					listener.accept(attachment);
				}
			}

			@Override
			public void onLeftActionClick(View view, int position) {
				ListItem item = adapter.getItem(position);
				if (item instanceof Attachment) {
					LocationMetaData meta = (LocationMetaData)
							((Attachment) item).getMessage().getMeta();
					// The left action opens a route to the point; the right action opens the point
					// itself.
					UrlOpener.showRoute(MessageLibraryFragment3.this,
							meta.getLocation().latitude, meta.getLocation().longitude);
				}
			}

			@Override
			public void onRightActionClick(View view, int position) {
				ListItem item = adapter.getItem(position);
				if (item instanceof Attachment) {
					LocationMetaData meta = (LocationMetaData)
							((Attachment) item).getMessage().getMeta();
					UrlOpener.showLocation(MessageLibraryFragment3.this,
							meta.getLocation().latitude, meta.getLocation().longitude);
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(MessageLibraryFragment3.CHAT_SESSION_KEY,
				ServiceLocator.getJsonHelper().serialize(chatSession));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_message_library_media, container, false);
		setupRecyclerView(root);
		setupEmptyView(root);
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (firstStart) {
			loadMore();
			firstStart = false;
		}
		// Runs on every start so the empty view matches the list after returning from another
		// screen.
		updateEmptyState();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MessageLibraryActivity) getActivity()).addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		((MessageLibraryActivity) getActivity()).removeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAttach(Context context) {
		try {
			// The activity is cast to ItemCallback, and a failed cast is rethrown with a readable
			// message before attach completes.
			listener = (ItemCallback) getActivity();
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnLibraryItemSelectedListener");
		}
		super.onAttach(context);
	}

	private void setupRecyclerView(View root) {
		recyclerView = (RecyclerView) root.findViewById(R.id.library_list);
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		// Turning off change animations lets notifyItemChanged from selection toggles rebind the
		// row in place without the change animation.
		if (itemAnimator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) itemAnimator)
					.setSupportsChangeAnimations(false);
		}
		recyclerView.setItemAnimator(itemAnimator);
		recyclerView.addItemDecoration(new DividerDecoration(getContext(), 1));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Loads the next page only when the last row is fully visible, more pages may
				// exist, no load is running and no search is shown, so search results are never
				// paged.
				if (isLastItemVisible() && hasMore &&
				        !loading && TextUtils.isEmpty(adapter.getSearchKeyword())) {
					loadMore();
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});
	}

	private boolean isLastItemVisible() {
		// With 25 rows this is true when position 24 is fully visible. With no rows both sides are
		// -1 (NO_POSITION and 0 - 1), so it is true as well.
		return layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1;
	}

	private void setupEmptyView(View root) {
		emptyView = root.findViewById(R.id.empty_view);
		emptyIcon = (ImageView) root.findViewById(R.id.empty_image);
		emptyText = (TextView) root.findViewById(R.id.empty_text);

		Drawable image = ViewUtils.getTintedDrawable(getContext(),
				R.drawable.ic_folder_open_black_24px, R.color.grey_600);
		emptyIcon.setImageDrawable(image);
		emptyText.setText(R.string.library_filter_empty_message);
	}

	/**
	 * Switches to the folder icon and filter message. The empty view appears only when the main
	 * list is empty and no more pages are expected; an empty list with hasMore set still shows the
	 * RecyclerView.
	 */
	private void updateEmptyState() {
		Drawable image = ViewUtils.getTintedDrawable(getActivity(),
				R.drawable.ic_folder_open_black_24px, R.color.grey_600);
		emptyIcon.setImageDrawable(image);
		emptyText.setText(R.string.library_filter_empty_message);

		if (!hasMore && items.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Search variant of the empty view, with the search icon and message; the caller decides
	 * whether it shows.
	 */
	private void showEmptyState(boolean show) {
		Drawable image = ViewUtils.getTintedDrawable(getActivity(),
				R.drawable.ic_search_black_24px, R.color.grey_600);
		emptyIcon.setImageDrawable(image);
		emptyText.setText(R.string.library_search_empty_message);

		if (show) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onEdit() {

	}

	@Override
	public void onShare() {
		// Posted so it runs after the current call returns; the empty state then follows search
		// mode.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (((MessageLibraryActivity) getActivity()).isSearching()) {
					showEmptyState(adapter.getItems().size() == 0);
				}
				else {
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
				// Drops the search and shows the main list again, with a full rebind because the
				// whole list changed.
				adapter.setSearchKeyword(null);
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				updateEmptyState();
			}
		});
	}

	@Override
	public void onDelete() {
	}

	@Override
	public void onDeleteAll() {
		// Rebinds every row so per-item state, such as the read flags used for selection, is
		// redrawn.
		adapter.notifyItemRangeChanged(0, adapter.getItemCount());
	}

	// Removes the item, together with its month header when that header would be left without items
	private void removeItem(ArrayList<ListItem> items, Message.MessageId messageId, int position) {
		// With [H1, A, H2, B], removing A at 1 first drops H1 because the next row is also a
		// header, giving [A, H2, B]. A is then found again at 0 and removed, giving [H2, B]. H1 is
		// also dropped when A is the last row. The second lookup is needed because the header
		// removal shifts A down by one.
		if (position != -1) {
			// Notifications are sent only when this list is the one the adapter displays; changes
			// to a hidden main list appear when it is set again.
			boolean shown = items == adapter.getItems();
			if ((position - 1 >= 0) && (items.get(position - 1) instanceof TextAttachment)) {
				if ((position + 1) < items.size()) {
					if (items.get(position + 1) instanceof TextAttachment) {
						items.remove(position - 1);
						if (shown) adapter.notifyItemRemoved(position - 1);
					}
				}
				else {
					items.remove(position - 1);
					if (shown) adapter.notifyItemRemoved(position - 1);
				}
			}
			position = MessageLibraryActivity.indexOfMessage(messageId, items);
			items.remove(position);
			if (shown) adapter.notifyItemRemoved(position);
			if (((MessageLibraryActivity) getActivity()).isSearching()) {
				showEmptyState(items.size() == 0);
			}
			else {
				updateEmptyState();
			}
		}
	}

	@Override
	public void onItemSelected(Attachment item) {
		// Only LOCATION items are handled. The item is removed from the displayed list first and
		// then from the main list. When the main list is the displayed one, the second lookup
		// returns -1 and is skipped.
		if (item.getType().equals("LOCATION")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Message.MessageId messageId = item.getMessage().getMessageId();
					int position = MessageLibraryActivity.indexOfMessage(messageId, adapter.getItems());
					removeItem(adapter.getItems(), messageId, position);
					// Next search and see if it matches an item on the main list
					position = MessageLibraryActivity.indexOfMessage(messageId, items);
					if (position != -1) {
						removeItem(items, messageId, position);
					}
				}
			});
		}
	}

	@Override
	public void onActionPerformed(final String keyword, String type, final ArrayList<Message> messages) {
		if (type.equals("LOCATION")) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!TextUtils.isEmpty(keyword)) {
						if (!(getActivity() instanceof MessageLibraryActivity) ||
						        !((MessageLibraryActivity) getActivity()).isSelectionActive() ||
						        !keyword.equals(adapter.getSearchKeyword())) {
							new AsyncTask<Void, Void, ArrayList<ListItem>>() {
								@Override
								protected ArrayList<ListItem> doInBackground(Void... params) {
									return buildItems(params);
								}

								@Override
								protected void onPostExecute(ArrayList<ListItem> result) {
									showItems(result);
								}

								protected ArrayList<ListItem> buildItems(Void... params) {
									ArrayList<ListItem> filtered = new ArrayList<>();
									for (Message message : messages) {
										// Search results are wrapped one per message with no month
										// headers.
										filtered.add(new Attachment("LOCATION", message));
									}
									return filtered;
								}

								protected void showItems(ArrayList<ListItem> items) {
									adapter.setSearchKeyword(keyword);
									adapter.setItems(items);
									adapter.notifyDataSetChanged();
									showEmptyState(items.size() == 0);
								}
							}.execute();
						}
					}
					else {
						adapter.setSearchKeyword(null);
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
						updateEmptyState();
					}
				}
			});
		}
	}

	/**
	 * Starts a new task on each call; onStart and onActivityResult call this without checking
	 * loading.
	 */
	private void loadMore() {
		new LoadMessagesTask().execute();
	}

	class LoadMessagesTask
			extends AsyncTask<Void, Void, ArrayList<ListItem>> {

		@Override
		protected ArrayList<ListItem> doInBackground(Void... params) {
			return loadMessages(params);
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result) {
			appendItems(result);
		}

		@Override
		protected void onPreExecute() {
			loading = true;
		}

		// Loads pages until one is short, inserting a month header wherever the month changes
		protected ArrayList<ListItem> loadMessages(Void... params) {
			// Keeps fetching while pages come back full, so one task may read several pages. With
			// 95 remaining messages it reads pages of 40, 40 and 15 and stops after the short one.
			// An exception ends the loop, and the rows collected so far are still returned.
			ArrayList<ListItem> attachments = new ArrayList<>();
			try {
				boolean completed = true;
				ArrayList<Integer> trunkIds = new ArrayList<>();
				trunkIds.add(6);
				do {
					ArrayList<Message> messages = getDataManager().getConversationDb().getMessagePageByTypes(
							chatSession, trunkIds, lastMessage, PAGE_SIZE);
					if (messages.size() > 0) {
						// Advances the cursor before headers are built, so the next query starts
						// after this page.
						lastMessage = messages.get(messages.size() - 1);

						// When the list is empty, the first header goes at the start of the
						// returned list.
						if (items.size() == 0 && attachments.size() == 0) {
							Message firstMessage = messages.get(0);
							String header = formatDateHeader(getContext(), firstMessage.getTimestamp());
							TextAttachment textAttachment = new TextAttachment(header);
							attachments.add(textAttachment);
						}

						for (int i = 0; i < messages.size(); i++) {
							Message message = messages.get(i);
							if (i == 0) {
								// The first message of each page is compared with the last row
								// collected in this load, or else the last row in items, and a
								// header is added when the calendar MONTH field differs.
								ArrayList<ListItem> previous = attachments.size() > 0 ? attachments : items;
								if (previous.size() > 0) {
									ListItem item = previous.get(previous.size() - 1);
									if (item instanceof Attachment) {
										Calendar messageTime = Calendar.getInstance();
										messageTime.setTime(((Attachment) item).getMessage().getTimestamp());
										Calendar nextTime = Calendar.getInstance();
										nextTime.setTime(messages.get(i).getTimestamp());
										if (nextTime.get(Calendar.MONTH) != messageTime.get(Calendar.MONTH)) {
											String header = formatDateHeader(getContext(), message.getTimestamp());
											TextAttachment textAttachment = new TextAttachment(header);
											attachments.add(textAttachment);
										}
									}
								}
							}
							else {
								// Within a page each message is compared with the one before it,
								// so a message in February that follows one in January gets a
								// header placed just before it.
								Calendar messageTime = Calendar.getInstance();
								messageTime.setTime(messages.get(i - 1).getTimestamp());
								Calendar nextTime = Calendar.getInstance();
								nextTime.setTime(messages.get(i).getTimestamp());
								if (nextTime.get(Calendar.MONTH) != messageTime.get(Calendar.MONTH)) {
									String header = formatDateHeader(getContext(), message.getTimestamp());
									TextAttachment textAttachment = new TextAttachment(header);
									attachments.add(textAttachment);
								}
							}
							Attachment attachment = new Attachment("LOCATION", message);
							attachments.add(attachment);
						}
						// A full page of 40 means another page may follow; an empty page ends the
						// loop as well.
						completed = messages.size() != PAGE_SIZE;
						hasMore = !completed;
					}
					else {
						completed = true;
						hasMore = false;
					}
				}
				while (!completed);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return attachments;
		}

		/**
		 * Labels the month of date relative to now: the current month gives the "this month"
		 * string, the month before gives "last month", and any other month is formatted with the
		 * date format string resource in the default locale.
		 */
		private String formatDateHeader(Context context, Date date) {
			final Calendar currentDate = Calendar.getInstance();
			Calendar messageDate = Calendar.getInstance();
			messageDate.setTime(date);
			boolean sameMonth = isSameMonth(currentDate, messageDate);
			boolean previousMonth = isPreviousMonth(currentDate, messageDate);

			if (sameMonth) {
				return context.getString(R.string.date_this_month).toUpperCase();
			}
			else if (previousMonth) {
				return context.getString(R.string.date_last_month).toUpperCase();
			}
			else {
				String DATE_FORMAT = getString(R.string.message_library_date_format);
				SimpleDateFormat sdf = new SimpleDateFormat(
						DATE_FORMAT, Locale.getDefault());
				return sdf.format(date);
			}
		}

		private boolean isSameMonth(Calendar currentDate, Calendar historyDate) {
			return currentDate.get(Calendar.YEAR) == historyDate.get(Calendar.YEAR) &&
					currentDate.get(Calendar.MONTH) == historyDate.get(Calendar.MONTH);
		}

		private boolean isPreviousMonth(Calendar currentDate, Calendar historyDate) {
			// Calendar months are zero-based. When the current month is 0, the previous month
			// wraps to 11 of the year before.
			int previousMonth = currentDate.get(Calendar.MONTH);
			int previousYear = currentDate.get(Calendar.YEAR);
			if (previousMonth - 1 < 0) {
				previousMonth = 11;
				previousYear -= 1;
			}
			else {
				previousMonth -= 1;
			}
			return historyDate.get(Calendar.YEAR) == previousYear &&
					historyDate.get(Calendar.MONTH) == previousMonth;
		}

		protected void appendItems(ArrayList<ListItem> result) {
			try {
				if ((result != null) && (result.size() > 0)) {
					// Runs on the main thread. If items held 10 rows and result has 5, rows 10 to
					// 14 are reported as inserted. Setting the main list here also replaces any
					// search list the adapter was showing.
					int start = items.size();
					items.addAll(result);
					adapter.setItems(items);
					adapter.notifyItemRangeInserted(start, result.size());
				}
				updateEmptyState();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared after both success and failure, so a later scroll can start another load.
			loading = false;
		}
	}
}
