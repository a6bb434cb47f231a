/*
 * Runs the chat's multi-select mode. Callers add and remove MessageItems, start the support action
 * mode, and invalidate it so the callback recomputes the count and which actions show. Each menu
 * action is handed selectedItems itself and ends the mode when it is done; ending the mode clears
 * each item's hidden flag, refreshes the item and empties the list. The delete dialog either
 * removes messages locally or, for recall, splits them into a background server request and a
 * local removal.
 */
package com.allara.teamwork.ui.chat.view;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessageInfoActivity;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.ApiUrls;
import unnamed.ChatItem;
import unnamed.DateHeaderItem;
import unnamed.FlaggedMessage;
import unnamed.Message;
import unnamed.MessageItem;
import unnamed.ServiceLocator;
import unnamed.StarredMessage;
import unnamed.SystemNoticeItem;
import unnamed.TextContent;
import unnamed.UrlOpener;
import unnamed.ViewUtils;

public class MessageSelectionController {
	private ActionModeCallback callback;
	private ChatFragment fragment;
	private ActionMode actionMode;
	private ArrayList<MessageItem> selectedItems;
	/**
	 * True from the first onPrepareActionMode until onDestroyActionMode, whether or not actionMode
	 * is still held.
	 */
	private boolean actionModeActive;
	/**
	 * Caps forwarding only; select does not enforce it.
	 */
	private static final int MAX_SELECTION_COUNT = 5;

	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.chat_context_menu, menu);

			menu.findItem(R.id.menu_delete).setIcon(ViewUtils.getTintedDrawable(fragment.getContext(), R.drawable.ic_menu_delete, R.color.title_color));
			menu.findItem(R.id.menu_forward).setIcon(ViewUtils.getTintedDrawable(fragment.getContext(), R.drawable.ic_menu_forward, R.color.title_color));
			menu.findItem(R.id.menu_copy).setIcon(ViewUtils.getTintedDrawable(fragment.getContext(), R.drawable.ic_menu_copy, R.color.title_color));
			menu.findItem(R.id.menu_message_info).setIcon(ViewUtils.getTintedDrawable(fragment.getContext(), R.drawable.ic_menu_info, R.color.title_color));
			menu.findItem(R.id.menu_reply).setIcon(ViewUtils.getTintedDrawable(fragment.getContext(), R.drawable.ic_message_quoted, R.color.title_color));

			// A plain TextView set as the mode's custom view; onPrepareActionMode writes the
			// selected count into it.
			TextView textView = new TextView(fragment.getContext());
			textView.setTextSize(18f);
			textView.setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.actionbar_title_color));
			mode.setCustomView(textView);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Update title
			if (mode.getCustomView() != null) {
				TextView customTitle = (TextView) mode.getCustomView();
				if (selectedItems.size() == 0) {
					customTitle.setText("");
				} else {
					customTitle.setText(Integer.toString(selectedItems.size()));
				}
			}

			// Update reply menu item
			MenuItem reply = menu.findItem(R.id.menu_reply);
			reply.setVisible(false);
			if (selectedItems.size() == 1) {
				reply.setVisible(true);
			}

			// Update info menu item
			MenuItem messageInfo = menu.findItem(R.id.menu_message_info);
			messageInfo.setVisible(false);
			// Info is offered only for a single selected StarredMessage.
			if (selectedItems.size() == 1 && selectedItems.get(0).getMessage() instanceof StarredMessage) {
				messageInfo.setVisible(true);
			}

			// Update copy menu item
			MenuItem copy = menu.findItem(R.id.menu_copy);
			boolean showCopy = true;
			// With nothing selected the loop does not run, so copy stays visible.
			for (MessageItem messageItem : selectedItems) {

				// 只有文本消息可以复制
				if (messageItem.getMessage().getMetaType() != 1) {
					showCopy = false;
					break;
				}
			}
			copy.setVisible(showCopy);

			// Hide all actions if any selected message has state 6
			MenuItem forward = menu.findItem(R.id.menu_forward);
			boolean showForward = false;
			for (MessageItem messageItem : selectedItems) {
				if (messageItem.getMessage().getStatus() == 6) {
					showForward = true;
					break;
				}
			}
			// Delete stays visible in this case; only reply, info, copy and forward are hidden.
			if (showForward == true) {
				reply.setVisible(false);
				messageInfo.setVisible(false);
				copy.setVisible(false);
				forward.setVisible(false);
			}

			actionModeActive = true;
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			boolean handled = false;

			switch (id) {
				case R.id.menu_copy:
					copyMessages(selectedItems);
					handled = true;
					break;
				case R.id.menu_delete:
					confirmDelete(selectedItems);
					handled = true;
					break;
				case R.id.menu_forward:
					forwardMessages(selectedItems);
					handled = true;
					break;
				case R.id.menu_reply:
					replyToMessage(selectedItems);
					handled = true;
					break;
				case R.id.menu_message_info:
					showMessageInfo(selectedItems);
					handled = true;
					break;
			}

			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionModeActive = false;
			// Clears the hidden flag of each selected item and refreshes it, then empties
			// selectedItems; since the actions are handed this same list, it is empty once the
			// mode ends.
			if (selectedItems.size() > 0) {
				// 取消选中状态
				for (MessageItem item : selectedItems) {
					item.getState().setHidden(false);
					fragment.refreshChatItem(item);
				}
				selectedItems.clear();
			}
		}
	}

	public MessageSelectionController(ChatFragment fragment) {
		this.fragment = fragment;
		selectedItems = new ArrayList<MessageItem>();
		initCallback();
	}

	private void initCallback() {
		callback = new ActionModeCallback();
	}

	public void startActionMode() {
		// Any earlier mode is finished first, so actionMode only ever holds the newest one.
		finishActionMode();
		actionMode = ((BaseActivity) fragment.getActivity()).startSupportActionMode(callback);
	}

	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	/** The open select mode (its menu holds copy, delete, forward, reply, info), or null. */
	public ActionMode getActionMode() {
		return actionMode;
	}

	public boolean isActionModeActive() {
		return actionModeActive;
	}

	/**
	 * Makes the callback run onPrepareActionMode again, updating the count and the visible actions
	 * after the selection changes.
	 */
	public void invalidateActionMode() {
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	public int getSelectedCount() {
		return selectedItems.size();
	}

	public boolean isSelected(MessageItem messageItem) {
		return selectedItems.contains(messageItem);
	}

	/**
	 * There is no duplicate or limit check: an item added twice is held twice, and deselect
	 * removes one copy.
	 */
	public void select(MessageItem messageItem) {
		selectedItems.add(messageItem);
	}

	public void deselect(ChatItem chatItem) {
		selectedItems.remove(chatItem);
	}

	/**
	 * An empty list just ends the mode. Otherwise a dialog with the count in a plural string
	 * offers Delete, which removes every item locally, Recall, which ConfirmDeleteListener splits
	 * by id, and Cancel; for three items, 3 is passed as both the quantity and the argument.
	 */
	public void confirmDelete(final ArrayList<MessageItem> items) {
		if (items.size() == 0) {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			return;
		}

		fragment.getApp().getDataBridge().notifyConversationChanged(fragment.getChatKey());
		new AlertDialog.Builder(fragment.getContext())
				.setMessage(fragment.getResources().getQuantityString(R.plurals.chat_confirm_delete, items.size(), items.size()))
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteMessages(items);
					}
				})
				.setNeutralButton(R.string.recall, new ConfirmDeleteListener(this, items))
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	/**
	 * Checks run in order, and the first one that fails shows a dialog and returns with the mode
	 * still open. An empty list ends the mode instead. More than MAX_SELECTION_COUNT (six items
	 * against 5) shows the limit. Then, per message, status 4 or 5, any status other than 1, and
	 * meta type 7 each get their own prompt.
	 */
	public void forwardMessages(ArrayList<MessageItem> items) {
		if (items.size() == 0) {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			return;
		}

		if (items.size() > MAX_SELECTION_COUNT) {
			new AlertDialog.Builder(fragment.getContext())
					.setMessage(fragment.getString(R.string.messageselection_max_forward_prompt, Integer.valueOf(MAX_SELECTION_COUNT)))
					.setPositiveButton(R.string.button_ok, null).show();
			return;
		}

		ArrayList<Message.MessageId> messageIds = new ArrayList<>();
		for (MessageItem messageItem : items) {
			Message m = messageItem.getMessage();
			messageIds.add(m.getMessageId());

			if (m.getStatus() == 4 || m.getStatus() == 5) {
				new AlertDialog.Builder(fragment.getContext()).setMessage(fragment.getString(R.string.messageselection_forward_failed_prompt)).setPositiveButton(R.string.button_ok, null).show();
				return;
			}

			if (m.getStatus() != 1) {
				new AlertDialog.Builder(fragment.getContext()).setMessage(fragment.getString(R.string.messageselection_max_forward_notsupported)).setPositiveButton(R.string.button_ok, null).show();
				return;
			}

			if (m.getMeta().getType() == 7) {
				new AlertDialog.Builder(fragment.getContext()).setMessage(fragment.getString(R.string.messageselection_forward_recalled_prompt)).setPositiveButton(R.string.button_ok, null).show();
				return;
			}
		}

		UrlOpener
				.openForward(fragment, fragment.getChatKey(), messageIds, 10);

		finishActionMode();
	}

	// 复制消息
	public void copyMessages(ArrayList<MessageItem> items) {
		// Joins each message's text with newlines, so "a" and "b" become "a\nb"; no separator is
		// added while the builder is still empty, so an empty first text gets none. Every meta is
		// cast to TextContent; the menu offers copy only when every selected meta type is 1.
		ClipboardManager cmb = (ClipboardManager) fragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		StringBuilder builder = new StringBuilder();
		for (MessageItem messageItem : items) {
			if (!TextUtils.isEmpty(builder.toString())) {
				builder.append("\n");
			}
			builder.append(((TextContent) messageItem.getMessage().getMeta()).getText());
		}

		ClipData clip = ClipData.newPlainText("messageToCopy", builder);
		// Without a clipboard service nothing is copied and no toast shows, but the mode still
		// ends.
		if (cmb != null) {
			cmb.setPrimaryClip(clip);
			Toast.makeText(fragment.getContext(),
					fragment.getResources().getQuantityString(R.plurals.chat_message_copied, items.size(), items.size()),
					Toast.LENGTH_SHORT)
					.show();
		}

		finishActionMode();
	}

	/**
	 * Flags each FlaggedMessage that is not yet flagged, refreshes its row, and sends the state of
	 * only those messages for the chat; the call is made even when none changed.
	 */
	public void markAsRead(ArrayList<MessageItem> items) {
		ArrayList<Message> messageList = new ArrayList<>();
		for (MessageItem messageItem : items) {
			if (messageItem.getMessage() instanceof FlaggedMessage) {
				FlaggedMessage m = (FlaggedMessage) messageItem.getMessage();
				if (!m.isFlagged()) {
					m.setFlagged(true);
					messageList.add(messageItem.getMessage());
					fragment.refreshChatItem(messageItem);
				}
			}
		}

		fragment.getApp().getPushReceiver().sendMessagesState(fragment.getChatKey(), messageList);
		finishActionMode();
	}

	// 消息引用
	public void replyToMessage(ArrayList<MessageItem> items) {
		// Quoting needs exactly one item; any other count just ends the mode.
		if (items.size() != 1) {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			return;
		}

		Message m = items.get(0).getMessage();
		switch (m.getMetaType()) {
			case 1:
			case 2:
			case 3:
			case 6:
				// Meta types 1, 2, 3 and 6 with a positive id are quoted into the input bar when
				// it exists; a null or non-positive id, or any other type, shows the not-supported
				// toast.
				if (m.getId() != null && m.getId().signum() > 0) {
					if (fragment.getInputBar() != null) {
						fragment.getInputBar().setQuotedMessage(m);
					}
				} else {
					Toast.makeText(fragment.getContext(),
							R.string.messageselection_quote_notsupported,
							Toast.LENGTH_SHORT)
							.show();
				}
				break;

			default:
				Toast.makeText(fragment.getContext(),
						R.string.messageselection_quote_notsupported,
						Toast.LENGTH_SHORT)
						.show();
				break;
		}

		finishActionMode();
	}

	/**
	 * Exactly one item opens MessageInfoActivity with the chat id, its group flag, a show-state
	 * flag and the message key that the JSON helper builds from the message id; any other count
	 * only ends the mode.
	 */
	public void showMessageInfo(ArrayList<MessageItem> items) {
		if (items.size() != 1) {
			if (actionMode != null) {
				actionMode.finish();
				actionMode = null;
			}
			return;
		}

		Message m = items.get(0).getMessage();
		Intent intent = new Intent(fragment.getContext(), MessageInfoActivity.class);
		intent.putExtra("EXTRA_CHATSESSION_TBID", fragment.getChatKey().getId());
		intent.putExtra("EXTRA_CHATSESSION_IS_GROUP", fragment.getChatKey().isGroup());
		intent.putExtra("EXTRA_SHOW_MESSAGE_STATE", true);
		intent.putExtra("EXTRA_MESSAGE_KEY", ServiceLocator.getJsonHelper().getMessageKey(m.getMessageId()));

		fragment.getContext().startActivity(intent);
		finishActionMode();
	}

	/**
	 * Removes each item from the fragment's chat list, then passes their messages with the chat
	 * key to the push receiver's resendMessages and ends the mode; an empty list returns without
	 * ending it.
	 */
	final void deleteMessages(ArrayList<MessageItem> items) {

		if (items.size() == 0) {
			return;
		}

		CopyOnWriteArrayList<ChatItem> chatItems = fragment.getChatItems();
		ArrayList<Message> messageList = new ArrayList<>();

		// 先将系统消息删除
		SystemNoticeItem systemNoticeItem = fragment.getMessageFilter();
		if (systemNoticeItem != null) {
			fragment.removeChatItem(systemNoticeItem);
		}

		// 删除消息
		for (MessageItem messageItem : items) {
			// A date header directly above the message is removed when the message is last or the
			// next item is another header. For example, in [H1, M1, H2, M2], deleting M1 drops H1
			// and deleting M2 drops H2. An item not in the list gives index -1 and skips this
			// step.
			int index = chatItems.indexOf(messageItem);
			if (index - 1 >= 0) {
				ChatItem chatItem = chatItems.get(index - 1);
				if (chatItem instanceof DateHeaderItem) {
					if (index + 1 < chatItems.size()) {
						if (chatItems.get(index + 1) instanceof DateHeaderItem) {
							fragment.removeChatItem(chatItem);
						}
					} else {
						fragment.removeChatItem(chatItem);
					}
				}
			}

			// The position is looked up again after the header step; when the item was hidden and
			// the position is inside chatItems, the adapter is told that this position changed.
			int position = chatItems.indexOf(messageItem);
			fragment.removeChatItem(messageItem);

			if (messageItem.getState().isHidden()) {
				if (position >= 0 && position < chatItems.size()) {
					fragment.getChatAdapter().notifyItemChanged(position);

				}
			}
			messageList.add(messageItem.getMessage());
		}

		fragment.getApp().getPushReceiver().resendMessages(fragment.getChatKey(), messageList);
		finishActionMode();
	}

	/**
	 * Posts the ids with the account's app key and token to the recall endpoint on a background
	 * thread, and reports failures on the main thread; items are not removed locally here. An
	 * empty list sends nothing.
	 */
	@SuppressLint("StaticFieldLeak")
	final void recallMessages(final ArrayList<BigInteger> items) {

		if (items.size() == 0) {
			return;
		}

		new AsyncTask<Void, Void, ApiResponse>() {
			@Override
			protected void onPostExecute(ApiResponse response) {
				handleResponse(response);
			}

			@Override
			protected ApiResponse doInBackground(Void... params) {
				HashMap<String, String> formParams = new HashMap<>();
				formParams.put("appKey", fragment.getAccount().getAppKey());
				formParams.put("token", fragment.getAccount().getAccessTokenValue());
				formParams.put("clientType", Integer.toString(1));
				// Ids are comma-joined, so 12 and 34 send "12,34"; the separator check works
				// because no BigInteger string is empty.
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < items.size(); i++) {
					if (!TextUtils.isEmpty(builder.toString())) {
						builder.append(",");
					}
					builder.append(items.get(i).toString());
				}
				formParams.put("messageId", builder.toString());

				return ApiClient.post(ApiUrls.buildUrl("api/message/recall"), formParams);
			}

			protected void handleResponse(ApiResponse response) {
				try {
					// A null response or a success shows nothing. An error with code 218 shows the
					// server's own message; any other code, or a missing error, shows the generic
					// failure text.
					if (response != null && !response.isSuccess()) {
						if (response.getError() != null) {
							switch (response.getError().getMessageCode()) {
								case 218:
									((BaseActivity) fragment.getActivity()).showMessage(response.getError().getMessage(), Toast.LENGTH_SHORT);
									break;

								default:
									((BaseActivity) fragment.getActivity()).showMessage(fragment.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
									break;
							}
						} else {
							((BaseActivity) fragment.getActivity()).showMessage(fragment.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.execute();
	}
}
