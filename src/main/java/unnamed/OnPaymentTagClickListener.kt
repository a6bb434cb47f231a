/*
 * Callback fired with the filter tag the user removed from a payment list.
 */
package unnamed

/**
 * The host of the payment lists hears a filter tag the user removed.
 */
interface OnPaymentTagClickListener {
    fun onTagRemoved(tag: PaymentTag)
}
