/*
 * Shows a list dialog with two clear options and reports the tapped one to a registered Listener.
 * The constructor builds labels and action keys in two parallel lists. The tapped index therefore
 * picks the key at the same position, and that key selects onClearStorage or onClearAll. The
 * no-argument constructor leaves both lists empty, so a dialog created that way shows no options.
 */
package com.allara.teamwork.ui.setting.storage

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import com.allara.teamwork.R

/**
 * The context is read only during init to resolve the label strings and is not kept.
 */
class StorageClearDialogFragment(context: Context?) : DialogFragment() {

    private val clearStorageAction = "ACTION_CLEAR_STORAGE"
    private val clearAllAction = "ACTION_CLEAR_ALL"

    private val labels = ArrayList<String>()
    private val actions = ArrayList<String>()
    /**
     * Maps view ids to views; findCachedView fills it and onDestroyView empties it.
     */
    private var viewCache: HashMap<Int, View>? = null
    /**
     * With no listener set, tapping an option closes the dialog but notifies nothing.
     */
    private var listener: Listener? = null


    // The framework re-creates the dialog through this after the process was killed.
    constructor() : this(null)

    init {
        // Keeps this object, its lists and its listener across configuration changes.
        retainInstance = true

        if (context != null) {
            labels.add(context.getString(R.string.chatfiles_dialog_clear_storage_option))
            actions.add(clearStorageAction)

            labels.add(context.getString(R.string.chatfiles_dialog_clear_all_option))
            actions.add(clearAllAction)
        }
    }


    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // The index i is valid for actions because both lists were filled in the same order.
        builder.setItems(labels.toTypedArray(), { _, i ->
            val action = actions[i]
            when {
                action == clearStorageAction -> listener?.onClearStorage()
                action == clearAllAction -> listener?.onClearAll()
            }
        })
        return builder.create()
    }

    private fun findCachedView(cacheId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache!![cacheId]
        if (view == null) {
            // Before a view exists, nothing is cached and null is returned, so a later call tries
            // the lookup again.
            val rootView = getView() ?: return null

            view = rootView.findViewById(cacheId)
            viewCache!![cacheId] = view
        }
        return view
    }

    private fun clearCachedViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }


    interface Listener {
        fun onClearStorage()

        fun onClearAll()
    }
}
