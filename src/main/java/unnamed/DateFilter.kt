/*
 * A parcelable payment tag that holds a start time and an end time; it is written to a Parcel and
 * rebuilt from one field by field.
 */
package unnamed

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.allara.teamwork.R

/**
 * Limits the payment lists to a time range (milliseconds, both ends included).
 */
class DateFilter(title: String, val startDate: Long, val endDate: Long) : PaymentTag(title) {

    /**
     * Reads the title, start and end in the order writeToParcel writes them. A null title comes
     * back as an empty string.
     */
    constructor(source: Parcel) : this(source.readString() ?: "", source.readLong(), source.readLong())

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeLong(startDate)
        dest.writeLong(endDate)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DateFilter> {
            override fun createFromParcel(source: Parcel) = DateFilter(source)
            override fun newArray(size: Int) = arrayOfNulls<DateFilter>(size)
        }

        /**
         * The range used without a date tag: everything until now.
         */
        fun defaultFilter(context: Context): DateFilter {
            // The end is fixed when the filter is made, so a filter kept for later leaves out
            // anything newer. A start of 0 reaches back to the epoch.
            return DateFilter(context.getString(R.string.payment_filter_all), 0L, System.currentTimeMillis())
        }
    }
}
