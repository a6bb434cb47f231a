/*
 * Shows either one transaction's details or the two payment lists, and onCreate chooses between
 * them once, from the launching intent. A transaction passed whole goes straight to showDetails. A
 * bare transaction id is first fetched by loadDetails on an IO thread, then handed to showDetails
 * on the main thread. With neither, setupTabs builds the pending and history tabs, and each tab
 * swaps a list fragment into paymentContainer through showList. The session read in onCreate
 * supplies the credentials for the fetch and the id for the payment config.
 */
package com.allara.teamwork.ui.module.payment

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.allara.teamwork.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import unnamed.AccountInfo
import unnamed.ActionInfo
import unnamed.ApiClient
import unnamed.ApiEndpoints
import unnamed.ApiJsonParser2
import unnamed.PaymentAmountItem
import unnamed.PaymentBaseItem
import unnamed.PaymentConfig
import unnamed.PaymentDetailsAdapter
import unnamed.PaymentHeaderItem
import unnamed.PaymentTag
import unnamed.PaymentTransactionItem
import unnamed.OnPaymentTagClickListener
import unnamed.SessionPreferences

/**
 * Payments: the pending payments and the history in two tabs; or, given a transaction (extraKey,
 * EXTRA_PAYMENT_RESULT after a payment) or a transaction id (extraTransactionId, from a
 * notification), that transaction's details.
 */
class PaymentHistoryActivity : PaymentBaseActivity(), OnPaymentTagClickListener {

    /**
     * Lazy, so getString runs on first read, once the activity's resources are available, and not
     * at construction.
     */
    override val activityTitle: String by lazy { getString(R.string.payment_history) }

    private lateinit var sessionInfo: AccountInfo
    /**
     * Each list fragment gets its own copy in showList, so a removal made by onTagRemoved reaches
     * only lists created afterwards.
     */
    private val paymentTags = ArrayList<PaymentTag>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a current session nothing below runs: no layout is set and no content is shown.
        SessionPreferences.getCurrentSessionInfo(applicationContext)?.let {
            sessionInfo = it
            setContentView(R.layout.payment_history_activity)
            setupToolbar()
            // A whole transaction wins over an id. The id extra defaults to 0, so only a positive
            // id triggers a fetch, and anything else falls through to the tabs.
            val transaction = intent.getParcelableExtra<ActionInfo>(extraKey)
                ?: intent.getParcelableExtra<ActionInfo>(EXTRA_PAYMENT_RESULT)
            val transactionId = intent.getIntExtra(extraTransactionId, 0)
            if (transaction != null) {
                showDetails(transaction)
            } else if (transactionId > 0) {
                loadDetails(transactionId)
            } else {
                setupTabs()
            }
        }
    }

    override fun onTagRemoved(tag: PaymentTag) {
        paymentTags.remove(tag)
    }

    private fun setupTabs() {
        val tabLayout = findViewById<TabLayout>(R.id.paymentTabLayout)
        tabLayout.visibility = View.VISIBLE
        tabLayout.addTab(tabLayout.newTab().setText(R.string.payment_tab_pending))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.payment_tab_history))
        // On recreation the fragment manager has restored the shown list: its tab is selected
        // before the listener is added, and the list is kept rather than replaced.
        val restored = supportFragmentManager.findFragmentById(R.id.paymentContainer)
        if (restored is PaymentHistoryListFragment) {
            tabLayout.getTabAt(1)?.select()
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showList(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // On a fresh start the first added tab was already selected before the listener existed,
        // so the pending list (position 0) is shown here by hand.
        if (restored == null) {
            showList(0)
        }
    }

    /**
     * Position 0 is the pending tab and maps to PaymentHistoryFragment; any other position maps to
     * the history list. replace keeps exactly one list in the container.
     */
    private fun showList(position: Int) {
        val fragment = if (position == 0) PaymentHistoryFragment.newInstance(ArrayList(paymentTags))
        else PaymentHistoryListFragment.newInstance(ArrayList(paymentTags))
        supportFragmentManager.beginTransaction().replace(R.id.paymentContainer, fragment).commit()
    }

    private fun loadDetails(transactionId: Int) {
        // The loading view stays up until either branch of the subscription hides it.
        findViewById<View>(R.id.paymentLoadingView).visibility = View.VISIBLE
        // The request and the parsing run on an IO thread, and the result is observed on the main
        // thread, where the views are touched; the subscription is kept in disposables.
        Observable.create<ActionInfo> { emitter ->
            try {
                val params = hashMapOf(
                    "appKey" to sessionInfo.appKey, "clientType" to "1",
                    "appToken" to sessionInfo.accessTokenValue
                )
                // The id is appended straight onto the TRANSACTION_HISTORY path before buildUrl,
                // so id 42 ends that path in 42.
                val result = ApiClient.post(ApiEndpoints.buildUrl(ApiEndpoints.TRANSACTION_HISTORY + transactionId), params)
                // A missing response becomes a PaymentAPIError with a null error. Both it and an
                // unparseable body reach the error branch through the catch.
                if (result == null || !result.isSuccess) {
                    throw PaymentAPIError(result?.error)
                }
                emitter.onNext(ApiJsonParser2.parseAction(result.data) ?: throw PaymentAPIError(result.error))
                emitter.onComplete()
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ transaction ->
                findViewById<View>(R.id.paymentLoadingView).visibility = View.GONE
                showDetails(transaction)
            }, { error ->
                findViewById<View>(R.id.paymentLoadingView).visibility = View.GONE
                showError(error, getString(R.string.Error_Payment_API), true)
            })
            .addTo(disposables)
    }

    /**
     * The head (reference, status, card, date), the items bought and the amounts.
     */
    private fun showDetails(transaction: ActionInfo) {
        // Rows are built in display order: the header first, one row per purchased item, and the
        // amount row marked last.
        val items = ArrayList<PaymentBaseItem>()
        val header = PaymentHeaderItem(transaction.eventCode)
        header.paymentMethod = transaction.status
        header.referenceNumber = transaction.referenceNumber
        // A transaction counts as repaid whenever it carries a lastTransaction.
        header.isRepaid = transaction.lastTransaction != null
        header.lastTransaction = transaction.lastTransaction
        // The head masks failureMessage as the card number and shows the brand named by last4.
        header.failureMessage = transaction.cardLast4
        header.last4 = transaction.cardBrand
        header.paymentStatus = transaction.paymentType
        // Paid only for the exact SUCCESS post-payment status; every other status shows as unpaid.
        header.isPaid = transaction.status == PaymentConstants.PostPaymentStatus.SUCCESS
        header.paymentDatetime = transaction.lastUpdateTime
        items.add(header)
        for (i in 0 until transaction.items.size) {
            val row = PaymentTransactionItem(transaction.items[i])
            // Only the final item row has isShowDivider set; with three items, just index 2.
            row.isShowDivider = i == transaction.items.size - 1
            items.add(row)
        }
        val amount = PaymentAmountItem(transaction.amount)
        amount.isLastItem = true
        items.add(amount)

        // With no stored config for this session's tbId, the adapter gets an empty one, so the
        // details still render.
        val config = app.historyStore.getPaymentConfig(sessionInfo.tbId) ?: PaymentConfig(hashMapOf(), null)
        val recyclerView = findViewById<RecyclerView>(R.id.paymentDetailRecyclerView)
        recyclerView.visibility = View.VISIBLE
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = PaymentDetailsAdapter(this, items, config)
    }

    companion object {
        val EXTRA_PAYMENT_RESULT = "EXTRA_PAYMENT_RESULT"
        val extraKey = "EXTRA_TRANSACTION"
        val extraTransactionId = "EXTRA_TRANSACTION_ID"
    }
}
