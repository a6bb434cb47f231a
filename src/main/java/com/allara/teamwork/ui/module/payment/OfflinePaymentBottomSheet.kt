/*
 * Shows an event's payment details in a bottom-sheet dialog as a list with a header row, one row
 * per transaction item and an optional amount row. newInstance packs the arguments into a Bundle,
 * with the config serialized to JSON through SharedInstanceHolder. onCreate unpacks them and
 * builds rowItems. The framework runs onCreate before setupDialog, which passes rowItems and the
 * config to PaymentDetailsAdapter. Both the close button and a state callback that fires when the
 * sheet is hidden dismiss the fragment.
 */
package com.allara.teamwork.ui.module.payment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialogFragment
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.FragmentManager
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.allara.teamwork.R
import unnamed.PaymentConfig
import unnamed.PaymentDetailsAdapter
import unnamed.PaymentAmountItem
import unnamed.PaymentBaseItem
import unnamed.PaymentHeaderItem
import unnamed.PaymentTransactionItem
import unnamed.Amount
import unnamed.TransactionItem
import unnamed.SharedInstanceHolder

/**
 * Payment details fragment bottom sheet
 */
class OfflinePaymentBottomSheet : BottomSheetDialogFragment() {

    /**
     * Filled once in onCreate, in the order header, transactions, then amount, and handed to the
     * adapter in setupDialog.
     */
    private val rowItems = arrayListOf<PaymentBaseItem>()
    private val bottomSheetCallback = BottomSheetStateCallback()

    private lateinit var eventCode: String
    private lateinit var items: ArrayList<TransactionItem>
    /**
     * Left uninitialized when no amount argument was given, so setPaymentItems checks
     * isInitialized before using it.
     */
    private lateinit var offlineAmount: Amount
    private lateinit var paymentModuleConfig: PaymentConfig

    companion object {
        private val eventCodeKey = "EXTRA_EVENT_CODE"
        private val eventDateKey = "EXTRA_EVENT_DATE"
        private val transactionItemsKey = "EXTRA_TRANSACTION_ITEMS"
        private val amountKey = "EXTRA_AMOUNT"
        private val paymentConfigKey = "EXTRA_PAYMENT_CONFIG"

        /**
         * Get OfflinePaymentBottomSheet instance
         * @param eventCode Event code
         * @param items Transaction items
         * @param offlineAmount Amount offline
         * @param paymentModuleConfig Payment module config
         * @return Instance of type OfflinePaymentBottomSheet
         */
        fun newInstance(eventCode: String,
                        items: ArrayList<TransactionItem>,
                        offlineAmount: Amount?,
                        paymentModuleConfig: PaymentConfig): OfflinePaymentBottomSheet {
            val bottomSheetFragment = OfflinePaymentBottomSheet()
            val bundle = Bundle()
            bundle.putString(eventCodeKey, eventCode)
            bundle.putParcelableArrayList(transactionItemsKey, items)
            bundle.putParcelable(amountKey, offlineAmount)
            // The config travels as a JSON string, and onCreate decodes it with fromJson into
            // PaymentConfig.
            bundle.putString(paymentConfigKey, SharedInstanceHolder.getInstance().toJson(paymentModuleConfig))
            bottomSheetFragment.arguments = bundle
            return bottomSheetFragment
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lateinit fields are assigned only when arguments exist, as they do when the fragment
        // is built through newInstance.
        arguments?.let {
            eventCode = it.getString(eventCodeKey)
            items = it.getParcelableArrayList(transactionItemsKey)
            // A null amount skips the assignment, so no amount row is added.
            it.getParcelable<Amount>(amountKey)?.let { amount -> offlineAmount = amount }
            paymentModuleConfig =
                    SharedInstanceHolder.getInstance().fromJson(it.getString(paymentConfigKey),
                            PaymentConfig::class.java)
            // This call needs eventCode and items, so it must come after they are assigned.
            setPaymentItems()
        }
    }

    /**
     * Set content view on bottom sheet dialog
     * @param dialog Bottom sheet dialog
     * @param contentView View
     */
    fun setContentView(dialog: Dialog, contentView: View) {
        dialog.setContentView(contentView)

        // The parent is the sheet container the dialog wraps around the content, so it exists only
        // after setContentView. Its CoordinatorLayout params hold the behavior.
        val params = (contentView.parent as View)
                .layoutParams as CoordinatorLayout.LayoutParams

        val behavior = params.behavior
        (behavior as? BottomSheetBehavior<*>)?.let {
            it.setBottomSheetCallback(bottomSheetCallback)
        }
    }

    /**
     * Set payment items
     */
    private fun setPaymentItems() {
        val paymentHeaderItem = PaymentHeaderItem(eventCode)
        rowItems.add(paymentHeaderItem)

        items.forEachIndexed { index, item ->
            val row = PaymentTransactionItem(item)
            // Only the last transaction row gets a divider. For example, with three items only
            // index 2 matches, and with no items no divider is set.
            if (index == (items.size - 1)) {
                row.isShowDivider = true
            }
            rowItems.add(row)
        }

        if (::offlineAmount.isInitialized) {
            val amountItem = PaymentAmountItem(offlineAmount)

            rowItems.add(amountItem)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // The view is inflated with no parent because setContentView later places it in the
        // dialog.
        val view = View.inflate(context, R.layout.fragment_payment_details, null)
        val lvPayment = view.findViewById<RecyclerView>(R.id.lvPayments)
        lvPayment.setHasFixedSize(true)
        lvPayment.layoutManager = LinearLayoutManager(context)
        lvPayment.adapter = PaymentDetailsAdapter(requireContext(), rowItems,
                paymentModuleConfig)
        val btnClose = view.findViewById<AppCompatButton>(R.id.btnClose)

        btnClose.setOnClickListener {
            dismiss()
        }

        setContentView(dialog, view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Show bottom sheet dialog
     * @param manager Fragment manager
     * @param tag Fragment tag
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        // Commits with state loss allowed, so showing after the state is saved does not throw,
        // though the add may not survive restoration. If manager is null, nothing is shown.
        val ft = manager?.beginTransaction()
        ft?.add(this, tag)
        ft?.commitAllowingStateLoss()
    }

    /**
     * Bottom sheet dialog state change callback
     */
    private inner class BottomSheetStateCallback : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // When the sheet is dragged fully down, the fragment is dismissed as well.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        /**
         * Sliding needs no handling, but the abstract callback requires this override.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

    }
}
