/*
 * Carries a payment breakdown between screens, built either from a JSON answer by fromJSON or from
 * a Parcel. The parcel form is the currency string followed by four doubles in a fixed order.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * An amount to pay, in the currency's units (25.5 is 25 dollars 50): the subtotal of the items,
 * the discount, the charge for the way of paying, and the total.
 */
class Amount(
    val currency: String,
    val subtotal: Double,
    val discount: Double,
    val clientCharge: Double,
    val total: Double
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * value; a null currency comes back as an empty string.
     */
    constructor(source: Parcel) : this(
        source.readString() ?: "", source.readDouble(), source.readDouble(), source.readDouble(), source.readDouble()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(currency)
        dest.writeDouble(subtotal)
        dest.writeDouble(discount)
        dest.writeDouble(clientCharge)
        dest.writeDouble(total)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Amount> {
            override fun createFromParcel(source: Parcel) = Amount(source)
            override fun newArray(size: Int) = arrayOfNulls<Amount>(size)
        }

        /**
         * Null in gives null out; a missing number reads as 0.
         */
        fun fromJSON(json: JSONObject?): Amount? {
            if (json == null) {
                return null
            }
            // A missing currency becomes optString's empty string, never null.
            return Amount(
                json.optString("currency"), json.optDouble("subtotal", 0.0), json.optDouble("discount", 0.0),
                json.optDouble("clientCharge", 0.0), json.optDouble("total", 0.0)
            )
        }
    }
}
