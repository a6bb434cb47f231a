/*
 * Holds one payment transaction and moves it two ways: ActionInfoFactory.parse builds it from the
 * server's JSON, and the Parcelable members carry it between components. The first five values go
 * to Payment, and the rest belong to this class. writeToParcel and the Parcel constructor must
 * keep the same field order, because values are read back purely by position.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * A transaction of the payment history, also the answer to a card payment: its status (one of
 * PaymentConstants.PostPaymentStatus), the server's message, when it happened, the amount, the
 * card and the bank's reference.
 */
class ActionInfo(
    purchaseId: Int,
    tbId: Int,
    eventCode: String,
    reference: Reference,
    items: ArrayList<TransactionItem>,
    val transactionId: Int,
    val status: Int,
    val message: String?,
    val lastUpdateTime: Long,
    val amount: Amount?,
    val referenceNumber: String?,
    val cardBrand: String?,
    val cardLast4: String?,
    val paymentType: Int,
    val lastTransaction: LastTransaction?
) : Payment(purchaseId, tbId, eventCode, reference, items), Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes. A null reference throws here, while a null
     * event code becomes an empty string and a null item list becomes an empty one.
     */
    constructor(source: Parcel) : this(
        source.readInt(), source.readInt(), source.readString() ?: "",
        source.readParcelable<Reference>(Reference::class.java.classLoader)!!,
        source.createTypedArrayList(TransactionItem.CREATOR) ?: arrayListOf(),
        source.readInt(), source.readInt(), source.readString(), source.readLong(),
        source.readParcelable<Amount>(Amount::class.java.classLoader),
        source.readString(), source.readString(), source.readString(), source.readInt(),
        source.readParcelable<LastTransaction>(LastTransaction::class.java.classLoader)
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(purchaseId)
        dest.writeInt(tbId)
        dest.writeString(eventCode)
        dest.writeParcelable(reference, 0)
        dest.writeTypedList(items)
        dest.writeInt(transactionId)
        dest.writeInt(status)
        dest.writeString(message)
        dest.writeLong(lastUpdateTime)
        dest.writeParcelable(amount, 0)
        dest.writeString(referenceNumber)
        dest.writeString(cardBrand)
        dest.writeString(cardLast4)
        dest.writeInt(paymentType)
        dest.writeParcelable(lastTransaction, 0)
    }

    /**
     * Reads one transaction; entries of "item" that cannot be read are skipped.
     */
    object ActionInfoFactory {
        /**
         * JvmStatic lets Java call ActionInfoFactory.parse directly, without going through the
         * INSTANCE field.
         */
        @JvmStatic
        fun parse(json: JSONObject?): ActionInfo? {
            if (json == null) {
                return null
            }
            // Items are rebuilt from itemId, name, amount and description; optDouble gives NaN
            // when the amount is missing.
            val items = arrayListOf<TransactionItem>()
            val itemArray = json.optJSONArray("item")
            if (itemArray != null) {
                for (i in 0 until itemArray.length()) {
                    val item = itemArray.optJSONObject(i) ?: continue
                    items.add(TransactionItem(item.optLong("itemId"), item.optString("name"), item.optDouble("amount"), item.optString("description")))
                }
            }
            val card = json.optJSONObject("card")
            // Absent fields fall back to 0 for numbers, null for the optional strings and an empty
            // string for eventCode. A missing reference is built from an empty object, and a
            // missing card leaves brand and last4 null.
            return ActionInfo(
                json.optInt("purchaseId"), json.optInt("tbId"), json.optString("eventCode"),
                Reference(json.optJSONObject("reference") ?: JSONObject()), items,
                json.optInt("transactionId"), json.optInt("status"), json.optString("message", null),
                json.optLong("lastUpdateTime"), Amount.fromJSON(json.optJSONObject("amount")),
                json.optString("referenceNumber", null), card?.optString("brand", null), card?.optString("last4", null),
                json.optInt("paymentType"), LastTransaction.fromJSON(json.optJSONObject("lastTransaction"))
            )
        }
    }

    companion object {
        /**
         * CREATOR is the field Android looks up by name to rebuild an ActionInfo from a Parcel, so
         * it must be a plain static field.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ActionInfo> {
            override fun createFromParcel(source: Parcel) = ActionInfo(source)
            override fun newArray(size: Int) = arrayOfNulls<ActionInfo>(size)
        }
    }
}
