package unnamed

import android.os.Parcelable

/**
 * A filter of the payment lists, shown as a removable tag above them.
 */
abstract class PaymentTag(val title: String) : Parcelable
