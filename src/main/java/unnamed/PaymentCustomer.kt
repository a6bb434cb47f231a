/*
 * Holds the payment profile parsed from the server's JSON, and is Parcelable so it can travel in
 * Intents and Bundles.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The user's payment profile on the card network: its billing email and default card.
 */
class PaymentCustomer(val id: String, val email: String?, var defaultSourceId: String?) : Parcelable {

    /**
     * Reads the three strings in the order writeToParcel writes them. A null id comes back as an
     * empty string.
     */
    constructor(source: Parcel) : this(source.readString() ?: "", source.readString(), source.readString())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(email)
        dest.writeString(defaultSourceId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentCustomer> {
            override fun createFromParcel(source: Parcel) = PaymentCustomer(source)
            override fun newArray(size: Int) = arrayOfNulls<PaymentCustomer>(size)
        }

        /**
         * Null when there is no profile yet: no JSON, or one without an id.
         */
        fun fromJson(json: JSONObject?): PaymentCustomer? {
            // optString gives an empty string for a missing key, so the empty check catches both a
            // missing id and a blank one.
            val id = json?.optString("id")
            if (json == null || id.isNullOrEmpty()) {
                return null
            }
            // The null fallback keeps an absent email or default card null rather than empty.
            return PaymentCustomer(id, json.optString("email", null), json.optString("default_source", null))
        }
    }
}
