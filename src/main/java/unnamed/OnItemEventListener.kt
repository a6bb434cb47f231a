/*
 * Callback for a control tapped inside a list row, with the tapped view.
 */
package unnamed

import android.view.View

/**
 * Hears a control of a list row: the row's position and which control (the adapter's event name).
 */
interface OnItemEventListener {
    fun onItemEvent(v: View, position: Int, event: String)
}
