/*
 * Carries a timestamp and a reason between screens as a Parcelable, and builds one from a server
 * JSON object.
 */
package unnamed

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The latest transaction on a purchase: when it happened and, for a refund or a failed payment,
 * why.
 */
class LastTransaction(val timestamp: Long, val reason: String) : Parcelable {

    /**
     * Reads in the order that writeToParcel writes, the long and then the string; a null string
     * read back becomes empty.
     */
    constructor(source: Parcel) : this(source.readLong(), source.readString() ?: "")

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(timestamp)
        dest.writeString(reason)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LastTransaction> {
            override fun createFromParcel(source: Parcel) = LastTransaction(source)
            override fun newArray(size: Int) = arrayOfNulls<LastTransaction>(size)
        }

        fun fromJSON(json: JSONObject?): LastTransaction? {
            if (json == null) {
                return null
            }
            // Missing fields read as 0 and the empty string; only a null object gives null.
            return LastTransaction(json.optLong("timestamp"), json.optString("reason"))
        }
    }
}
