/*
 * Built only through newInstance, whose arguments onCreateView reads to fill in the confirm view.
 * Tapping confirm locks the dialog and calls the host's listener. The host then drives the same
 * dialog with showProgress, hideProgress, showResult and setDismissible. The confirm, progress and
 * result views share one layout and are switched by visibility.
 */
package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allara.teamwork.R
import unnamed.CardUtils
import unnamed.PaymentFormatter

/**
 * Asks to confirm a card payment (what, how much, which card), then shows its progress and its
 * result. While a payment runs the dialog cannot be dismissed.
 */
class PaymentConfirmFragment : DialogFragment() {

    /**
     * Implemented by the host; called once per tap on the confirm button.
     */
    interface OnConfirmListener {
        fun onConfirm()
    }

    /**
     * Kept only on this instance, not in the arguments, so a new instance has no listener until
     * one is set.
     */
    private var onConfirmListener: OnConfirmListener? = null

    /**
     * Null until onCreateView runs, so show and hide calls made before then change nothing.
     */
    private var confirmView: View? = null
    private var progressView: View? = null
    private var resultView: View? = null
    private var resultIconView: ImageView? = null
    private var resultTextView: TextView? = null

    fun setOnConfirmListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.payment_confirm_fragment, container, false)
        // Arguments are required; a fragment not made by newInstance fails here.
        val args = arguments!!
        view.findViewById<TextView>(R.id.confirmTitleView).text = args.getString(EXTRA_TITLE)
        view.findViewById<TextView>(R.id.confirmAmountView).text = PaymentFormatter.formatPrice(args.getDouble(EXTRA_TOTAL))
        val brand = args.getString(EXTRA_BRAND)
        view.findViewById<TextView>(R.id.confirmCardView).text = PaymentFormatter.maskLast4(args.getString(EXTRA_LAST4))
        // A brand missing from CARD_ICONS shows no icon.
        view.findViewById<ImageView>(R.id.confirmCardTypeView).setImageDrawable(
            CardUtils.CARD_ICONS[brand]?.let { ContextCompat.getDrawable(view.context, it) }
        )
        confirmView = view.findViewById(R.id.confirmButton)
        progressView = view.findViewById(R.id.confirmProgressView)
        resultView = view.findViewById(R.id.confirmResultView)
        resultIconView = view.findViewById(R.id.confirmResultIconView)
        resultTextView = view.findViewById(R.id.confirmResultTextView)
        confirmView?.setOnClickListener {
            // Cancelling is turned off before the listener runs, so a running payment cannot be
            // dismissed. Nothing in this class turns it back on.
            setDismissible(false)
            onConfirmListener?.onConfirm()
        }
        return view
    }

    fun setDismissible(dismissible: Boolean) {
        // Covers both the back key and taps outside the dialog.
        isCancelable = dismissible
    }

    fun showProgress() {
        confirmView?.visibility = View.GONE
        resultView?.visibility = View.GONE
        progressView?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        // Only hides the spinner and shows nothing in its place; showResult is what brings up the
        // outcome.
        progressView?.visibility = View.GONE
    }

    fun showResult(text: String, iconRes: Int, colorRes: Int) {
        confirmView?.visibility = View.GONE
        resultView?.visibility = View.VISIBLE
        // colorRes is resolved against the context, so this needs the fragment attached.
        resultView?.setBackgroundColor(ContextCompat.getColor(requireContext(), colorRes))
        resultIconView?.setImageResource(iconRes)
        resultTextView?.text = text
    }

    companion object {
        const val TAG = "PaymentConfirmFragment"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_TOTAL = "EXTRA_TOTAL"
        private const val EXTRA_LAST4 = "EXTRA_LAST4"
        private const val EXTRA_BRAND = "EXTRA_BRAND"

        /**
         * isPayWithGoogle: the card comes from Google Pay (its last four digits and brand are shown
         * the same way).
         */
        fun newInstance(title: String, total: Double, last4: String, brand: String, isPayWithGoogle: Boolean): PaymentConfirmFragment {
            // The values go in the arguments bundle so they come back when the system recreates
            // the fragment.
            val fragment = PaymentConfirmFragment()
            val args = Bundle()
            args.putString(EXTRA_TITLE, title)
            args.putDouble(EXTRA_TOTAL, total)
            args.putString(EXTRA_LAST4, last4)
            args.putString(EXTRA_BRAND, brand)
            fragment.arguments = args
            return fragment
        }
    }
}
