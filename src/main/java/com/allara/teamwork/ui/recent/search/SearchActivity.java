/*
 * Screen that runs a live search over contacts, groups and stored messages, either across every
 * conversation or inside one conversation passed as a JSON extra. onCreate builds the list of
 * conversations to search. setupViews wires the back button, the clear button and the text input.
 * setupResultsView creates the SearchResultsView, picks the search types and attaches it to the
 * layout. Typing is debounced by 300 ms, and then performSearch hands the trimmed text to the
 * results view on the main thread. Taps come back through SearchResultsListener and open a chat,
 * the contacts screen or a session search.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.contact.ContactsActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AccountInfo;
import unnamed.Contact;
import unnamed.ConversationId;
import unnamed.GroupConfig;
import unnamed.Group;
import unnamed.Network;
import unnamed.SessionPreferences;
import unnamed.ServiceLocator;
import unnamed.UrlOpener;
import unnamed.UserConfig;
import unnamed.VersionedState;

public class SearchActivity extends BaseActivity
{
	// Extra keys
	public static final String EXTRA_CONSTRAINT = "EXTRA_CONSTRAINT";
	/**
	 * Holds a JSON-serialized ConversationId. When it is present, search is limited to that one
	 * conversation.
	 */
	public static final String EXTRA_SEARCH_CHATSESSION = "EXTRA_SEARCH_CHATSESSION";

	// Data
	private AccountInfo account;
	/**
	 * Created with the activity on the main thread, so runnables posted from the debounce Timer
	 * thread run on the UI thread.
	 */
	private Handler handler = new Handler();

	// View
	private SearchResultsView resultsController;

	// Constraints
	private String constraint;
	/**
	 * A null chatSession means a global search. chatSessions is the list of conversations handed
	 * to the message search in either case.
	 */
	private ConversationId chatSession;
	private ArrayList<ConversationId> chatSessions;

	// Views
	private ImageButton backButton;
	private ImageButton clearButton;
	private EditText searchInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get account
		this.account = SessionPreferences.getCurrentSessionInfo(getApplicationContext());
		Intent i = getIntent();

		// Get constraint
		constraint = i.getStringExtra(EXTRA_CONSTRAINT);

		String chatSessionJson = i.getStringExtra(EXTRA_SEARCH_CHATSESSION);
		// A missing or empty extra leaves chatSession null, so every conversation is searched.
		if(!TextUtils.isEmpty(chatSessionJson)) {
			chatSession = ServiceLocator.getJsonHelper().fromJson(chatSessionJson, ConversationId.class);
		}

		chatSessions = new ArrayList<>();
		// With a chosen session only that session is searched. Otherwise every stored conversation
		// becomes a ConversationId built from its getVersion and isActive values.
		if(chatSession != null) {
			chatSessions.add(chatSession);
		}
		else {
			ArrayList<VersionedState> sessions = getApp().getConversationDb().getConversations();
			if(sessions != null && sessions.size() > 0) {
				for(VersionedState session : sessions) {
					chatSessions.add(new ConversationId(session.getVersion(), session.isActive()));
				}
			}
		}

		// The layout must be set before setupViews and setupResultsView, because both look up
		// views by id.
		setContentView(R.layout.activity_search);

		// Setup views
		setupViews(chatSession);

		// Setup results view
		setupResultsView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releasing shuts down the search manager and the image loader, and makes callbacks
		// already posted do nothing.
		if(resultsController != null) {
			resultsController.release();
		}
	}

	// Functions
	private void setupViews(ConversationId session) {
		// Back Button
		backButton = (ImageButton)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});

		// Search Input
		searchInput = (EditText)findViewById(R.id.search_input);
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			private Timer timer = new Timer();
			private final long DELAY = 300; // milliseconds

			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Each text change cancels the pending timer and schedules a fresh one, so a
				// search runs only after 300 ms with no further changes. A cancelled Timer cannot
				// accept new tasks, which is why a new one is created.
				timer.cancel();
				timer = new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// This runs on the Timer thread; performSearch posts the real work
								// to the main-thread handler.
								performSearch();
							}
						},
						DELAY
				);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_UNKNOWN)) {
					View view = SearchActivity.this.getCurrentFocus();
					if (view != null) {
						SearchActivity.this.hideKeyboard(getCurrentFocus());
					}
				}
				// Returning false keeps the default editor-action handling after the keyboard is
				// hidden.
				return false;
			}
		});


		// With a session, the hint names it: the group name for a group session, otherwise the
		// contact's display name. If the lookup returns null, the hint is the base text followed
		// by a space.
		if(session != null) {
			StringBuilder hint = new StringBuilder();
			if(session.isGroup()) {
				GroupConfig groupConfig = getApp().getConfigStore().getGroupConfig(account.getTbId());
				Group group = getApp().getGroupStore().fetchGroup(account, groupConfig, session.getId(), true);
				hint.append(getString(R.string.search_hint))
					.append(" ")
					.append(group != null ? group.getName() : "");
			}
			else {
				UserConfig userConfig = getApp().getConfigStore().getUserConfig(account.getTbId());
				Contact contact = getApp().getUserStore().getContact(account, userConfig, session.getId(), true);
				hint.append(getString(R.string.search_hint))
				    .append(" ")
				    .append(contact != null ? contact.getDisplayName() : "");
			}
			searchInput.setHint(hint.toString());
		}
		else {
			searchInput.setHint(getString(R.string.search_hint));
		}

		// The text is appended after the watcher is registered, so a preset constraint starts a
		// debounced search like typed text would.
		searchInput.append(constraint);

		// Clear button
		clearButton = (ImageButton)findViewById(R.id.btn_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing also fires the watcher, so a search with an empty string follows 300 ms
				// later.
				searchInput.setText("");
			}
		});
	}

	private void setupResultsView() {
		resultsController = new SearchResultsView(this, account, getApp());
		resultsController.setListener(new SearchResultsView.SearchResultsListener() {
			@Override
			public void onSearchRequested() {
				// Sent when the manager becomes ready. Searches before that are dropped, so the
				// text already in the box is searched here.
				performSearch();
			}

			@Override
			public void onSearchCleared() {

			}

			@Override
			public void onSearchRetry() {
				// Sent after a session sync finishes, and reruns the search with the current text.
				performSearch();
			}

			@Override
			public void onItemSelected(int position) {
				SearchResult item = resultsController.getItem(position);
				if(item instanceof HeaderItem) {
					// Contacts header
					HeaderItem headerItem = (HeaderItem)item;

					// Start contacts activity
					SearchActivity.this.startContactsActivity(headerItem.getHeader());
				}
				else if(item instanceof ContactItem) {
					ContactItem contactItem = (ContactItem)item;

					// Start Conversation activity
					UrlOpener.openChatWithExtras(SearchActivity.this, getApp(), contactItem.getContact().getTbId(), false, null, false);
				}
				else if(item instanceof GroupItem) {
					GroupItem groupItem = (GroupItem)item;

					// Start Conversation activity
					UrlOpener.openChatWithExtras(SearchActivity.this, getApp(), groupItem.getContact().getTbId(), true, null, false);
				}
				else if(item instanceof ConversationItem) {
					// The message id, as JSON, and the item's title go to the chat screen as
					// extras. This is the only branch that passes extras and true as the last
					// argument.
					ConversationItem convItem = (ConversationItem)item;

					// Start Conversation activity
					Bundle extras = new Bundle();
					extras.putString("EXTRA_SEARCH_MESSAGE_KEY", ServiceLocator.getJsonHelper().toJson(convItem.getMessage().getMessageId()));
					extras.putString("EXTRA_SEARCH_CONSTRAINT", convItem.getTitle());
					UrlOpener.openChatWithExtras(SearchActivity.this, getApp(), convItem.getRecipient().getVersion(), convItem.getRecipient().isActive(), extras, true);
				}
				else if(item instanceof SearchSessionResult) {
					resultsController.searchSession(chatSession);
				}
			}
		});

		ArrayList<SearchManager.SearchType> searchTypes = new ArrayList<>();
		// Only a global search adds the types built with 0 and 1 and a contact search. The message
		// search over chatSessions is added in both cases.
		if(chatSession == null) {
			searchTypes.add(new SearchManager.SearchType(0));
			searchTypes.add(new SearchManager.SearchType(1));

			// The keys of this account's network map are used as the user ids for the contact
			// search.
			Set<Integer> userIdSet = ((AbstractMap) getApp().getContactStore().getNetworkMap(account.getTbId())).keySet();
			ArrayList<Integer> userIdList = new ArrayList<>(userIdSet);

			searchTypes.add(new SearchManager.ContactSearch(userIdList));
		}

		// Conversations
		searchTypes.add(new SearchManager.MessageSearch(chatSessions, SearchManager.MessageSearch.defaultTypes(), true));

		// attachTo starts preparing the manager on a background thread. setResultsVisible then
		// shows the search container.
		resultsController.attachTo(findViewById(R.id.root), searchTypes);
		resultsController.setResultsVisible(true);
	}


	// Actions
	private void performSearch() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Text shorter than 2 characters after trimming is searched as an empty string.
				// Example: " a " trims to "a", so "" is sent.
				String constraint = searchInput.getText().toString().trim();
				if(constraint.length() >= 2) {
					resultsController.search(constraint);
				}
				else {
					resultsController.search("");
				}
			}
		});
	}

	private void startContactsActivity(Network header) {
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("EXTRA_NETWORK", header.getTbId());
		startActivity(intent);
	}
}
