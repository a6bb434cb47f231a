/*
 * Handles the recall button of the delete dialog by splitting the chosen messages: those with a
 * positive id are recalled through the controller, the rest are deleted locally, and then select
 * mode ends.
 */
package com.allara.teamwork.ui.chat.view;

import android.content.DialogInterface;

import java.util.ArrayList;

import unnamed.MessageItem;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
	final MessageSelectionController controller;
	final ArrayList items;

	ConfirmDeleteListener(MessageSelectionController controller, ArrayList items) {
		this.controller = controller;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int count = this.items.size();
		ArrayList serverIds = new ArrayList();
		ArrayList localItems = new ArrayList();

		for (int i = 0; i < count; ++i) {
			MessageItem item = (MessageItem) this.items.get(i);
			// An item whose id is null, zero or negative goes to local deletion instead of recall.
			if (item.getMessage().getMessageId().getId() != null && item.getMessage().getMessageId().getId().signum() > 0) {
				serverIds.add(item.getMessage().getMessageId().getId());
			} else {
				localItems.add(item);
			}
		}

		this.controller.recallMessages((ArrayList) serverIds);
		this.controller.deleteMessages((ArrayList) localItems);
		this.controller.finishActionMode();
	}
}
