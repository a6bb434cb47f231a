/*
 * Tracks a multi-selection of MessageTypeItem for ChatStorageDetailsFragment and runs a support
 * contextual action mode over it. The fragment adds and removes items with selectItem and
 * deselectItem. It then calls show or refresh, and onPrepareActionMode rewrites the title with the
 * current count. The remove action passes the selected list to clearTargetStorage. When the mode
 * ends, onDestroyActionMode clears each item's selected flag, asks the fragment to redraw it and
 * empties the list, so a selection does not outlive its mode.
 */
package com.allara.teamwork.ui.setting.storage

import android.support.v4.content.ContextCompat
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.allara.teamwork.R
import com.allara.teamwork.ui.BaseActivity
import unnamed.MessageTypeItem
import unnamed.ViewUtils

class StorageActionMode(private val fragment: ChatStorageDetailsFragment) {

    private val callback = StorageActionModeCallback()
    private var actionMode: ActionMode? = null
    /**
     * This is a plain list, so selecting the same item twice stores it twice and raises the count
     * by two, while deselectItem removes only one occurrence.
     */
    private val selectedItems = ArrayList<MessageTypeItem>()

    val selectedItemCount: Int
        get() = selectedItems.size

    /**
     * Becomes true only in onPrepareActionMode, not in show, and becomes false again when the mode
     * is destroyed.
     */
    var isActive = false
        private set


    fun show() {
        // Finishing an open mode runs onDestroyActionMode, which deselects and empties
        // selectedItems, so items picked before calling show on an open mode are dropped.
        hide()
        // The cast needs the host activity to be a BaseActivity, and starting the mode calls
        // onCreateActionMode on the callback.
        actionMode = (fragment.activity as BaseActivity).startSupportActionMode(callback)
    }

    fun hide() {
        if (actionMode != null) {
            actionMode!!.finish()
            actionMode = null
        }
    }

    /**
     * Invalidating re-runs onPrepareActionMode, which is the only place the count title gets
     * updated after the selection changes.
     */
    fun refresh() {
        if (actionMode != null) {
            actionMode!!.invalidate()
        }
    }

    fun isItemSelected(item: MessageTypeItem): Boolean {
        return selectedItems.contains(item)
    }

    fun selectItem(item: MessageTypeItem) {
        selectedItems.add(item)
    }

    fun deselectItem(item: MessageTypeItem) {
        selectedItems.remove(item)
    }


    private inner class StorageActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            actionMode.menuInflater.inflate(R.menu.storage_context_menu_main, menu)

            menu.findItem(R.id.action_button_remove).icon = ViewUtils.getTintedDrawable(fragment.context, R.drawable.ea_ic_bin_white, R.color.teamwork_hotpink)

            // This TextView stands in for the mode title and shows the number of selected items.
            val titleView = TextView(fragment.context)
            titleView.textSize = 18f
            titleView.setTextColor(ContextCompat.getColor(fragment.context, R.color.teamwork_common_light_text))
            actionMode.customView = titleView
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            var customView = actionMode.customView
            if (customView != null) {
                customView = customView as TextView
                // With no items selected the title is blank, and with 3 items selected it reads
                // "3".
                if (selectedItems.size == 0) {
                    customView.text = ""
                } else {
                    customView.text = selectedItems.size.toString()
                }
            }

            isActive = true
            // Returning false tells the framework that the menu itself was not changed.
            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.action_button_remove -> {
                    // The live list is passed, not a copy, and the mode stays open because nothing
                    // here finishes it.
                    fragment.clearTargetStorage(selectedItems)
                    return true
                }

                else -> return false
            }
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            isActive = false
            // Each item is reset and redrawn before the list is cleared, so the rows no longer
            // appear selected.
            if (selectedItems.size > 0) {
                for (item in selectedItems) {
                    item.setSelected(false)
                    fragment.refreshMessageTypeItem(item)
                }
                selectedItems.clear()
            }
        }
    }
}
