/*
 * A RecyclerView adapter that shows a mixed list of payment rows, a loading row and a horizontal
 * strip of tags. getItemViewType maps each item's runtime class to an int type, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the holder back and hands it
 * the item. Payment-row clicks and tag clicks both reach the one OnItemEventListener, told apart
 * by a string event code. Holders get the listener when they are built, so setOnItemEventListener
 * has to run before the list creates its holders.
 */
package unnamed

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.allara.teamwork.ui.module.payment.PaymentConstants
import com.allara.teamwork.R

class PaymentListAdapter(
        private val context: Context,
        var data: ArrayList<PaymentBaseItem>,
        val sessionInfo: AccountInfo?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until set, and holders built while it is null keep null, so their clicks are
     * silently dropped by the safe calls.
     */
    private var onItemEventListener: OnItemEventListener? = null
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * onCreateViewHolder and getItemViewType switch on these, so the three values must stay
     * distinct.
     */
    private val ITEM_TYPE_PAYMENT = 0
    private val ITEM_TYPE_LOAD_MORE = 1
    private val ITEM_TYPE_TAG = 2

    fun setOnItemEventListener(onItemEventListener: OnItemEventListener) {
        this.onItemEventListener = onItemEventListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The parent is passed so the layout's params resolve, but attachToRoot is false
            // because RecyclerView attaches the view itself.
            ITEM_TYPE_PAYMENT -> PaymentViewHolder(layoutInflater.inflate(R.layout.item_payment, parent, false), onItemEventListener)
            ITEM_TYPE_LOAD_MORE -> PaymentLoadMoreViewHolder(layoutInflater.inflate(R.layout.item_payment_load_more, parent, false))
            ITEM_TYPE_TAG -> PaymentTagViewHolder(layoutInflater.inflate(R.layout.item_payment_tag, parent, false), onItemEventListener)
            else -> super.createViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Loading items have no branch because their holder has nothing to bind. The casts hold
        // only while getItemViewType maps each class to the holder built for it.
        when (data[position]) {
            is PaymentItem -> (holder as PaymentViewHolder).onBindViewHolder(data[position] as PaymentItem)
            is PaymentTagItem -> (holder as PaymentTagViewHolder).onBindViewHolder(data[position] as PaymentTagItem)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (data[position]) {
            is PaymentItem -> ITEM_TYPE_PAYMENT
            is PaymentLoadingItem -> ITEM_TYPE_LOAD_MORE
            is PaymentTagItem -> ITEM_TYPE_TAG
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount() = data.size

    fun getItem(position: Int) = data[position]

    class PaymentViewHolder(itemView: View, private val listener: OnItemEventListener?) : RecyclerView.ViewHolder(itemView) {
        private val context = itemView.context

        private val eventCodeView = itemView.findViewById<TextView>(R.id.eventCodeView)
        private val amountView = itemView.findViewById<TextView>(R.id.amountView)
        private val dateView = itemView.findViewById<TextView>(R.id.dateView)
        private val statusView = itemView.findViewById<TextView>(R.id.statusView)

        init {
            // adapterPosition is read at click time rather than captured at bind, so it follows
            // moves, but it is -1 (NO_POSITION) while the holder is being removed.
            itemView.setOnClickListener { listener?.onItemEvent(it, adapterPosition, EVENT_ITEM_CLICK) }
        }

        /**
         * Holders are recycled, so each branch writes every view again; otherwise a row would show
         * the text or status of an earlier payment.
         */
        fun onBindViewHolder(item: PaymentItem) {
            val payment = item.payment
            if (payment is PrePayment) {
                eventCodeView.text = payment.eventCode
                amountView.text = PaymentFormatter.formatPrice(payment.onlineAmount.total)
                dateView.text = PaymentFormatter.formatDate(context, payment.lastUpdateTime)

                if (payment.status == PaymentConstants.PrePaymentStatus.PENDING) {
                    statusView.visibility = View.VISIBLE
                    statusView.text = context.getString(R.string.prepayment_status_pending)
                    statusView.setTextColor(ContextCompat.getColor(context, R.color.orange))
                } else {
                    // GONE rather than left alone, so a recycled row that last showed a pending
                    // status hides it.
                    statusView.visibility = View.GONE
                }
            } else if (payment is ActionInfo) {
                eventCodeView.text = payment.eventCode
                // amount is nullable, so formatPrice gets null when a payment has no amount.
                amountView.text = PaymentFormatter.formatPrice(payment.amount?.total)
                dateView.text = PaymentFormatter.formatDate(context, payment.lastUpdateTime)
                // Set before the status switch because an earlier prepayment bind may have left
                // the view GONE.
                statusView.visibility = View.VISIBLE

                when (payment.status) {
                    PaymentConstants.PostPaymentStatus.PENDING -> {
                        statusView.text = context.getString(R.string.payment_status_pending)
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.blue))
                    }
                    PaymentConstants.PostPaymentStatus.PAID -> {
                        statusView.text = context.getString(R.string.payment_status_paid)
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.blue))
                    }
                    PaymentConstants.PostPaymentStatus.SUCCESS -> {
                        statusView.text = context.getString(R.string.payment_status_success)
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.green))
                    }
                    PaymentConstants.PostPaymentStatus.FAIL -> {
                        statusView.text = context.getString(R.string.payment_status_fail)
                        statusView.setTextColor(ContextCompat.getColor(context, R.color.red))
                    }
                    else -> {
                        statusView.visibility = View.VISIBLE
                    }
                }
            }
        }

        companion object {
            val EVENT_ITEM_CLICK = "EVENT_ITEM_CLICK"
        }
    }

    class PaymentLoadMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class PaymentTagViewHolder(itemView: View, private val listener: OnItemEventListener?) : RecyclerView.ViewHolder(itemView) {
        private val context = itemView.context
        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private val horizontalScrollView = itemView.findViewById<HorizontalScrollView>(R.id.horizontalScrollView)

        fun onBindViewHolder(item: PaymentTagItem) {
            // A HorizontalScrollView may hold only one direct child, so the previous bind's
            // LinearLayout has to be removed before a new one is added.
            horizontalScrollView.removeAllViews()
            // A LinearLayout is horizontal by default, so the tags line up in a single scrolling
            // row.
            val layout = LinearLayout(context)

            for (i in 0 until item.tags.size) {
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER_VERTICAL
                // Inflated without a parent, and the params are applied by addView below.
                val view = layoutInflater.inflate(R.layout.inflater_tag, null, false)
                // i is fixed per iteration, so the listener gets the tag's index within this item
                // as the position, not the adapter position.
                view.setOnClickListener { listener?.onItemEvent(it, i, EVENT_TAG_CLICK) }
                view.findViewById<TextView>(R.id.tagTitleView).text = item.tags[i].title

                // The 10dp gap goes only between tags. With 3 tags, tags 0 and 1 get a right
                // margin and tag 2 gets none. New params are made on each pass, so a margin never
                // carries over to the last tag.
                if(i != item.tags.size - 1) layoutParams.rightMargin = ViewUtils.dpToPx(context, 10f).toInt()
                layout.addView(view, layoutParams)
            }

            horizontalScrollView.addView(layout)
        }

        companion object {
            /**
             * Lets a listener shared with payment rows know that the position it gets is a tag
             * index.
             */
            val EVENT_TAG_CLICK = "EVENT_TAG_CLICK"
        }
    }
}
