package unnamed

import android.os.Parcelable

/**
 * A purchase as the payment server describes it: the pending ones (PrePayment) and the
 * transactions of the history (ActionInfo).
 */
abstract class Payment(
    val purchaseId: Int,
    val tbId: Int,
    val eventCode: String,
    val reference: Reference,
    val items: ArrayList<TransactionItem>
) : Parcelable
