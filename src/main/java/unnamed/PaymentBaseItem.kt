/*
 * Defines the row models of the payment list and payment detail adapters as subclasses of one
 * empty base, so one list can hold every kind of row. Several rows carry var fields that the host
 * sets after construction.
 */
package unnamed

import com.stripe.android.model.Card
import com.stripe.android.model.Source

/**
 * A row of the payment lists (PaymentListAdapter) and of a payment's details
 * (PaymentDetailsAdapter).
 */
abstract class PaymentBaseItem

/** A pending payment (PrePayment) or a transaction of the history (ActionInfo). */
class PaymentItem(val payment: Payment) : PaymentBaseItem()

/** The filter tags above a list. */
class PaymentTagItem(var tags: ArrayList<PaymentTag>) : PaymentBaseItem()

/** The row at the end of a list while more pages may follow. */
class PaymentLoadingItem : PaymentBaseItem()

/**
 * The head of a payment's details. A pending payment sets its status; a transaction of the history
 * sets the rest: reference (brand), transaction status (paymentMethod, one of
 * PaymentConstants.TransactionStatusType.Values), refund, the card (failureMessage holds its last
 * four digits, last4 its brand), the kind of card (paymentStatus), paid or not and when.
 */
class PaymentHeaderItem(val eventCode: String) : PaymentBaseItem() {
    /**
     * Until the host fills them, status is 0, statusMessage is null and isShowStatus is false.
     */
    var status = 0
    var statusMessage: String? = null
    var isShowStatus = false

    var brand: String? = null
    var paymentMethod = 0
    var isRepaid = false
    var lastTransaction: LastTransaction? = null
    var referenceNumber: String? = null
    var failureMessage: String? = null
    var last4: String? = null
    var paymentStatus = 0
    var isPaid = false
    /**
     * A plain number rather than a Date, 0 until set.
     */
    var paymentDatetime = 0L
}

/** One item bought; the last one has a divider under it. */
class PaymentTransactionItem(val transactionItem: TransactionItem) : PaymentBaseItem() {
    /**
     * Starts false; whoever builds the list turns it on for the last item.
     */
    var isShowDivider = false
}

/** The amounts to pay. */
class PaymentAmountItem(val amount: Amount?) : PaymentBaseItem() {
    /**
     * Starts false until the builder marks the final amount row.
     */
    var isLastItem = false
}

/**
 * Paying by card: the payment profile, the chosen saved card or the new card (source), whether
 * to remember the new card, and whether they are still loading.
 */
class PaymentMethodItem(var customer: PaymentCustomer?, var card: Card?, var source: Source?) : PaymentBaseItem() {
    /**
     * A new method row starts out loading. Email editing, card remembering, and the Google Pay and
     * cash options all start off.
     */
    var isLoading = true
    var isEditingEmail = false
    var isRemembered = false
    var isFirst = false
    var isPayWithGoogleAvailable = false
    var hasOfflinePayment = false
}

/** Paying in cash: the instructions and the amount. */
class PaymentOfflineItem(val isEnabled: Boolean, val description: String, val amount: Double) : PaymentBaseItem()

/** A note under a payment's details. */
class PaymentReminderItem(val description: String) : PaymentBaseItem()
