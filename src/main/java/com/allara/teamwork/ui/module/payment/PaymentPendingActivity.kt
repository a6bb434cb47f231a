/*
 * Drives a pending-payment checkout screen: it loads the purchase summary and the payment
 * customer, lets the user pick or add a card, then charges it through the app's payment API.
 * onStart starts two parallel background loads. The purchase load builds the recycler list and the
 * customer load may chain into a card-list fetch. Both finish by refreshing the single method row
 * and the checkout buttons. A checkout tap opens a confirm dialog whose confirmation enters
 * proceedToPaymentFlow. That flow may detour through a 3D Secure browser redirect before
 * requestOnlinePayment charges, optionally attaches the card, and hands the result to the history
 * screen.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.View
import android.widget.LinearLayout
import com.stripe.android.model.Card
import com.stripe.android.model.Source
import com.stripe.android.model.SourceCardData
import com.stripe.android.model.Token
import unnamed.ActionInfo
import unnamed.ApiClient
import unnamed.ApiUrls
import unnamed.Logger
import unnamed.OnItemEventListener
import unnamed.PaymentMethodItem
import unnamed.PaymentAmountItem
import unnamed.PaymentBaseItem
import unnamed.PaymentCustomer
import unnamed.PaymentDetailsAdapter
import unnamed.PaymentHeaderItem
import unnamed.PaymentConfig
import unnamed.PaymentOfflineItem
import com.stripe.android.model.SourceParams
import unnamed.PaymentTransactionItem
import unnamed.PrePayment
import com.allara.teamwork.R
import unnamed.ServiceLocator
import unnamed.AccountInfo as SessionInfo
import unnamed.SessionPreferences
import com.stripe.android.Stripe
import unnamed.UrlOpener
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * The card fields are shared by the activity-result handlers, the checkout button and the payment
 * flow. A new card sets cardSource and cardToken together, while a chosen saved card sets
 * selectedCard and clears the pair.
 */
class PaymentPendingActivity : PaymentBaseActivity() {
    /**
     * Request codes for the three child screens, told apart in onActivityResult; add-email and
     * add-card results are handled identically.
     */
    private val REQUEST_ADD_EMAIL = 0
    private val REQUEST_ADD_CARD = 1
    private val REQUEST_SELECT_CARD = 2
    /**
     * Resolved lazily so the string resource is read only once the activity has a context.
     */
    override val activityTitle: String by lazy { getString(R.string.payment_history) }
    private lateinit var sessionInfo: SessionInfo
    private lateinit var paymentConfig: PaymentConfig
    /**
     * A value above zero means the purchase summary is fetched from the server in
     * loadPaymentDetails; zero means prePayment comes ready-made from the launching intent.
     */
    private var purchaseId = 0
    /**
     * Must be set before any confirm dialog, offline sheet or charge, since all of them read it.
     */
    private lateinit var prePayment: PrePayment

    private lateinit var paymentDetailsAdapter: PaymentDetailsAdapter

    private var paymentItems = arrayListOf<PaymentBaseItem>()
    private var cardList = arrayListOf<Card>()
    private var paymentCustomer: PaymentCustomer? = null
    private var selectedCard: Card? = null
    /**
     * Set only as a pair with cardToken by an add-card result, or alone by a card-list result that
     * returned a source instead of a card.
     */
    private var cardSource: Source? = null
    private var cardToken: Token? = null
    private var pwgToken: Token? = null
    /**
     * The source created for the 3D Secure redirect; onNewIntent accepts a return only if its
     * client secret and id match this one.
     */
    private var threeDSecureSource: Source? = null
    /**
     * Kept so that the background steps of the payment flow can show progress and results in the
     * dialog that started them.
     */
    private var paymentConfirmDialog: PaymentConfirmFragment? = null

    /**
     * Stays true until the first onStart has fired the loads, which keeps the loading view shown
     * until then and makes later starts skip reloading.
     */
    private var isFirstStart = true
    /**
     * While true, the method row shows its loading state; it is cleared once the customer or card
     * list has arrived.
     */
    private var isShowProgress = true
    /**
     * Whether a newly used card should be attached to the customer after a successful charge;
     * toggled from the method row.
     */
    private var isRemember = false
    /**
     * Both checkout buttons start disabled and are enabled only after the customer (and, when
     * needed, the card list) has loaded.
     */
    private var isPaymentButtonEnabled = false
    private var isPayWithGoogleAvailable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_pending_activity)
        // All setup runs only when a current session exists, because the config and every API call
        // depend on its tbId, appKey and token.
        SessionPreferences.getCurrentSessionInfo(applicationContext)?.let {
            sessionInfo = it
            paymentConfig = app.historyStore.getPaymentConfig(sessionInfo.tbId)
            intent.apply {
                purchaseId = intent.getIntExtra(EXTRA_PAYMENT_PURCHASE_ID, 0)
                // Only when no purchase id was passed is the PrePayment parcel read; otherwise it
                // is filled in later by the network load.
                if (purchaseId == 0)
                    prePayment = intent.getParcelableExtra<PrePayment>(EXTRA_PAYMENT)
            }
            // Order matters: the adapter must exist before setupUI attaches it to the
            // RecyclerView.
            setupToolbar()
            setupAdapter()
            setupUI()
            setupBaseView()
        }
    }

    /**
     * Query keys and scheme/host pieces of the 3D Secure return URL that is delivered back to this
     * activity through onNewIntent.
     */
    private val QUERY_CLIENT_SECRET = "client_secret"
    private val QUERY_SOURCE_ID = "source"
    private val RETURN_SCHEMA = "stripe://"
    private val RETURN_HOST_SYNC = "teamwork_sync"
    private val RETURN_HOST_ASYNC = "teamwork_async"

    // Return URL handed to the 3D Secure redirect
    private fun getUrl(isSync: Boolean): String {
        return if (isSync) "${RETURN_SCHEMA}${RETURN_HOST_SYNC}"
        else "${RETURN_SCHEMA}${RETURN_HOST_ASYNC}"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Add-email and add-card screens return the same extras, so they share one branch.
        if (requestCode == REQUEST_ADD_EMAIL || requestCode == REQUEST_ADD_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                // The customer is replaced whenever the result is OK, even if the extra is absent,
                // in which case it becomes null.
                paymentCustomer = data?.getParcelableExtra(AddCardActivity.EXTRA_PAYMENT_CUSTOMER)
                val strCardSource = data?.getStringExtra(AddCardActivity.EXTRA_CARD_SOURCE)
                val strCardToken = data?.getStringExtra(AddCardActivity.EXTRA_CARD_TOKEN)
                val tmpSource = if (!strCardSource.isNullOrEmpty()) Source.fromString(strCardSource) else null
                val tmpToken = if (!strCardToken.isNullOrEmpty()) ServiceLocator.getJsonHelper().fromJson(strCardToken, Token::class.java) else null
                // The new card is adopted only when both the source and the token parse. Otherwise
                // the previous card state is kept, and only the customer is refreshed.
                if (tmpSource != null && tmpToken != null) {
                    cardSource = tmpSource
                    cardToken = tmpToken
                    isRemember = true
                }

                // Pushes the new customer and card state into the method row of the list.
                updateOnlinePayment()
            }
        } else if (requestCode == REQUEST_SELECT_CARD) {
            if (resultCode == Activity.RESULT_OK) {
                paymentCustomer = data?.getParcelableExtra(CardListActivity.EXTRA_PAYMENT_CUSTOMER)
                val strCard = data?.getStringExtra(CardListActivity.EXTRA_SELECTED_CARD)
                val tmpCard = if (!strCard.isNullOrEmpty()) Card.fromString(strCard) else null
                // A chosen saved card drops any pending new-card pair and disables saving, since
                // the card is already stored.
                if (tmpCard != null) {
                    selectedCard = tmpCard
                    cardSource = null
                    cardToken = null
                    isRemember = false
                } else {
                    // Without a card, a source is taken instead; cardToken is left as it was, and
                    // saving is switched on.
                    val strCardSource = data?.getStringExtra(CardListActivity.EXTRA_CARD_SOURCE)
                    cardSource = if (!strCardSource.isNullOrEmpty()) Source.fromString(strCardSource) else null
                    isRemember = true
                }

                updateOnlinePayment()
            }
        }
    }

    // Called on return from the 3D Secure redirect started by verify3DSecure
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only redirect returns that carry both the client secret and the source id are
        // considered.
        if (intent.data?.query != null) {
            val strClientSecret = intent.data?.getQueryParameter(QUERY_CLIENT_SECRET)
            val strCardSource = intent.data?.getQueryParameter(QUERY_SOURCE_ID)
            if (strClientSecret != null && strCardSource != null) {
                (supportFragmentManager.findFragmentByTag(PaymentConfirmFragment.TAG) as? PaymentConfirmFragment)?.let {
                    // The return must match the source created in verify3DSecure and arrive while
                    // the confirm dialog is still showing; anything else is ignored.
                    if (strClientSecret == threeDSecureSource?.clientSecret && strCardSource == threeDSecureSource?.id) {
                        var savedCardSource: String? = null
                        // The id to attach after charging prefers a freshly added source over a
                        // chosen saved card.
                        if (cardSource != null) savedCardSource = cardSource!!.id
                        else if (selectedCard != null) savedCardSource = selectedCard!!.id
                        // false selects the post-redirect check, which charges only when the
                        // source is already consumed or chargeable.
                        checkSource3DSecureStatus(strCardSource, savedCardSource, false)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The customer and purchase loads run in parallel; refreshLoadingView is called while the
        // flag is still true so the loading view shows, and clearing the flag afterwards lets the
        // later refresh in loadPaymentDetails reveal the main view.
        if (isFirstStart) {
            loadPaymentDetails()
            loadPaymentCustomer()
            refreshLoadingView()
            isFirstStart = false
        }
    }

    private fun goAddCard() {
        Intent(this, AddCardActivity::class.java).apply {
            putExtra(AddCardActivity.EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
            startActivityForResult(this, REQUEST_ADD_CARD)
        }
    }

    /**
     * Passes the current card list and selection as strings so the list screen can mark the
     * current choice; isForward is passed through as given.
     */
    private fun goSelectCard(isForward: Boolean) {
        Intent(this, CardListActivity::class.java).apply {
            putExtra(CardListActivity.EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
            putExtra(CardListActivity.EXTRA_CARD_LIST, ServiceLocator.getJsonHelper().toJson(cardList))
            putExtra(CardListActivity.EXTRA_SELECTED_CARD, selectedCard.toString())
            putExtra(CardListActivity.EXTRA_CARD_SOURCE, cardSource.toString())
            putExtra(CardListActivity.EXTRA_FORWARD, isForward)
            startActivityForResult(this, REQUEST_SELECT_CARD)
        }
    }

    private fun goAddEmail(isDirect: Boolean) {
        Intent(this, AddEmailActivity::class.java).apply {
            putExtra(AddEmailActivity.getExtraIsDirect(), isDirect)
            startActivityForResult(this, REQUEST_ADD_EMAIL)
        }
    }

    /**
     * The list instance created here is the one the adapter holds, so later loads must add to it
     * rather than replace it.
     */
    private fun setupAdapter() {
        paymentItems = arrayListOf()
        paymentDetailsAdapter =
            PaymentDetailsAdapter(this, paymentItems, app.historyStore.getPaymentConfig(sessionInfo.tbId))
        paymentDetailsAdapter.setOnItemEventListener(object : OnItemEventListener {
            override fun onItemEvent(v: View, position: Int, event: String) {
                // Events are dispatched by the type of the row that raised them, so a method row
                // and an offline row can send different events through one listener.
                when (paymentItems[position]) {
                    is PaymentMethodItem -> {
                        when (event) {
                            PaymentDetailsAdapter.PaymentMethodViewHolder.eventAddCard -> goAddCard()
                            PaymentDetailsAdapter.PaymentMethodViewHolder.eventSelectCard -> goSelectCard(true)
                            PaymentDetailsAdapter.PaymentMethodViewHolder.eventAddBilling -> goAddEmail(true)
                            PaymentDetailsAdapter.PaymentMethodViewHolder.eventAddEmail -> goAddEmail(false)
                            // Flips the save-card choice and redraws the method row so its control
                            // reflects it.
                            PaymentDetailsAdapter.PaymentMethodViewHolder.eventRemember -> {
                                isRemember = !isRemember
                                updateOnlinePayment()
                            }
                        }
                    }
                    is PaymentOfflineItem -> {
                        showOfflinePayment()
                    }
                }
            }
        })
    }

    private fun setupUI() {
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.paymentRecyclerView).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter = paymentDetailsAdapter
        val animator = findViewById<RecyclerView>(R.id.paymentRecyclerView).itemAnimator
        // Change animations are turned off so the frequent notifyItemChanged calls on the method
        // row redraw it in place instead of cross-fading.
        if (animator is SimpleItemAnimator) {
            animator.supportsChangeAnimations = false
        }
        findViewById<RecyclerView>(R.id.paymentRecyclerView).itemAnimator = animator

        findViewById<LinearLayout>(R.id.checkOutButton).setOnClickListener {
            // Checkout checks in order: a missing payment profile leads to the email screen, a new
            // card pair or a saved card opens the confirm dialog, and otherwise the user is sent
            // to add a card.
            if (paymentCustomer == null) {
                showConfirmDialog(getString(R.string.Error_Not_Set_Payment_Profile)) {
                    goAddEmail(false)
                }
            } else if (cardToken != null && cardSource != null) {
                cardToken?.let {
                    // For a new card, last4 and brand come from the token's card, because a source
                    // alone does not feed the dialog.
                    showPaymentConfirmFragment(it.card.last4, it.card.brand, false)
                }
            } else if (selectedCard != null) {
                selectedCard?.let {
                    showPaymentConfirmFragment(it.last4, it.brand, false)
                }
            } else {
                showConfirmDialog(getString(R.string.Error_Not_Set_Payment_Card)) {
                    goAddCard()
                }
            }
        }

        findViewById<View>(R.id.payWithGoogleButton).setOnClickListener { }

        setupPaymentButton()
    }

    /**
     * Visibility follows isFirstStart, so the same call shows the loader before the first load and
     * the content after it.
     */
    private fun refreshLoadingView() {
        if (isFirstStart) {
            findViewById<LinearLayout>(R.id.loadingView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.mainView).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.loadingView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mainView).visibility = View.VISIBLE
        }
    }

    /**
     * Only the first method row is updated, then the loop stops. If the list has not loaded yet
     * there is no such row, and nothing happens until loadPaymentDetails calls this again.
     */
    private fun updateOnlinePayment() {
        for (index in 0 until paymentItems.size) {
            val item = paymentItems[index]
            if (item is PaymentMethodItem) {
                item.customer = paymentCustomer
                item.card = selectedCard
                item.source = cardSource
                item.isPayWithGoogleAvailable = isPayWithGoogleAvailable
                item.isLoading = isShowProgress

                item.isRemembered = isRemember
                paymentDetailsAdapter.notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Exactly one of the two checkout buttons is visible. Both share the enabled state, drawn at
     * half opacity while disabled.
     */
    private fun setupPaymentButton() {
        findViewById<LinearLayout>(R.id.checkOutButton).visibility =
            if (isPayWithGoogleAvailable) View.GONE else View.VISIBLE
        findViewById<View>(R.id.payWithGoogleButton).visibility =
            if (isPayWithGoogleAvailable) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.checkOutButton).isEnabled = isPaymentButtonEnabled
        findViewById<LinearLayout>(R.id.checkOutButton).alpha =
            if (isPaymentButtonEnabled) 1.0f else 0.5f
        findViewById<View>(R.id.payWithGoogleButton).isEnabled = isPaymentButtonEnabled
        findViewById<View>(R.id.payWithGoogleButton).alpha =
            if (isPaymentButtonEnabled) 1.0f else 0.5f
    }

    /**
     * The dialog is kept in a field and wired so that confirming starts proceedToPaymentFlow;
     * prePayment must already be set.
     */
    private fun showPaymentConfirmFragment(last4: String, brand: String, isPayWithGoogleAvailable: Boolean) {
        paymentConfirmDialog =
            PaymentConfirmFragment.newInstance(prePayment.eventCode, prePayment.onlineAmount.total, last4, brand, isPayWithGoogleAvailable)
        paymentConfirmDialog?.setOnConfirmListener(object : PaymentConfirmFragment.OnConfirmListener {
            override fun onConfirm() {
                proceedToPaymentFlow()
            }
        })
        paymentConfirmDialog?.show(supportFragmentManager, PaymentConfirmFragment.TAG)
    }

    private fun showOfflinePayment() {
        val offlineBottomSheet = OfflinePaymentBottomSheet.newInstance(
            prePayment.eventCode,
            prePayment.items,
            prePayment.offlineAmount,
            app.historyStore.getPaymentConfig(sessionInfo.tbId)
        )
        offlineBottomSheet.show(supportFragmentManager, offlineBottomSheet.tag)
    }

    /**
     * Fetches or reuses the PrePayment on the io thread, turns it into list rows on the
     * computation thread, then applies them on the main thread.
     */
    private fun loadPaymentDetails() {
        disposables.add(
            Observable.create(ObservableOnSubscribe<PrePayment> { subscriber ->
                try {
                    // With no purchase id, the PrePayment from the intent is emitted unchanged.
                    if (purchaseId > 0) {
                        val params = hashMapOf(
                            "appKey" to sessionInfo.appKey,
                            "clientType" to "1",
                            "appToken" to sessionInfo.accessTokenValue,
                            "purchaseId" to purchaseId.toString()
                        )
                        val result = ApiClient.post(
                            ApiUrls.build("payment/api/app/preTransaction"),
                            params
                        )
                        // A missing or failed response and an unparseable data object both surface
                        // as PaymentAPIError through onError.
                        if (result == null || !result.isSuccess) {
                            throw PaymentAPIError(result?.error)
                        }
                        val apiResult = result.data?.optJSONObject("data")
                        val tmp = PrePayment.Companion.fromJSON(apiResult) ?: throw PaymentAPIError(result.error)
                        prePayment = tmp
                    }

                    subscriber.onNext(prePayment)
                    subscriber.onComplete()
                } catch (ex: Exception) {
                    subscriber.onError(ex)
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(Function<PrePayment, ArrayList<PaymentBaseItem>> { prePayment ->
                    val items = arrayListOf<PaymentBaseItem>()

                    val headerItem =
                        PaymentHeaderItem(prePayment.eventCode)
                    // The status line in the header is shown only for the NOTICE status, using the
                    // last transaction's reason as its text.
                    if (prePayment.status == PaymentConstants.PrePaymentStatus.NOTICE) {
                        headerItem.status = prePayment.status
                        headerItem.statusMessage = prePayment.lastTransaction?.reason
                        headerItem.isShowStatus = true
                    }

                    items.add(headerItem)

                    for (i in 0 until prePayment.items.size) {
                        val transactionItem = PaymentTransactionItem(prePayment.items[i])
                        // Only the last transaction row draws a divider, which separates the list
                        // from the amount row; with no transactions, none is drawn.
                        if (i == prePayment.items.size - 1) {
                            transactionItem.isShowDivider = true
                        }
                        items.add(transactionItem)
                    }

                    val royalties = PaymentAmountItem(prePayment.onlineAmount)
                    items.add(royalties)

                    // The method row is built from the card state at this moment and brought up to
                    // date by updateOnlinePayment once the rows are shown.
                    val account = PaymentMethodItem(paymentCustomer, selectedCard, cardSource)
                    items.add(account)

                    val config = app.historyStore.getPaymentConfig(sessionInfo.tbId)
                    // When offline payment is enabled, the method row is flagged and an offline
                    // row follows it, with an empty description and a cost of 0.0 standing in for
                    // missing values.
                    if (config.isOfflinePaymentEnabled) {
                        account.hasOfflinePayment = true

                        val isEnabled = config.isOfflinePaymentEnabled
                        val activity = config.offlinePayment
                        val personName = activity?.description ?: ""
                        val cashCost = prePayment.offlineAmount?.total ?: 0.0

                        items.add(PaymentOfflineItem(isEnabled, personName, cashCost))
                    }

                    items
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<ArrayList<PaymentBaseItem>> { result ->
                        refreshLoadingView()
                        // Rows are appended to the list the adapter already holds, and
                        // updateOnlinePayment then syncs the method row with any card state loaded
                        // in the meantime.
                        if (result.size > 0) {
                            paymentItems.addAll(result)
                            paymentDetailsAdapter.notifyDataSetChanged()
                            updateOnlinePayment()
                        }
                    },
                    Consumer<Throwable> { error ->
                        showError(error, getString(R.string.Error_Payment_API), true)
                    }
                )
        )
    }

    /**
     * Wraps the customer in Optional because RxJava 2 does not allow null emissions, so a user
     * without a customer still reaches the success path.
     */
    private fun loadPaymentCustomer() {
        disposables.add(
            Observable.create(ObservableOnSubscribe<Optional<PaymentCustomer>> { subscriber ->
                try {
                    val params = hashMapOf(
                        "appKey" to sessionInfo.appKey, "clientType" to "1",
                        "appToken" to sessionInfo.accessTokenValue
                    )
                    val result = ApiClient.post(
                        ApiUrls.build("payment/api/app/stripe/customer/get"), params
                    )
                    if (result == null || !result.isSuccess) {
                        throw PaymentAPIError(result?.error)
                    }
                    val apiResult = result.data?.optJSONObject("data")

                    val customer = PaymentCustomer.fromJson(apiResult)
                    subscriber.onNext(Optional(customer))
                    subscriber.onComplete()
                } catch (ex: Exception) {
                    subscriber.onError(ex)
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Optional<PaymentCustomer>> { (customer) ->
                        paymentCustomer = customer
                        // With a customer and no Google Pay, loading continues into the card list,
                        // which then enables the buttons; otherwise loading ends here.
                        if (!isPayWithGoogleAvailable && paymentCustomer != null) {
                            loadCardList()
                        } else {
                            isShowProgress = false
                            isPaymentButtonEnabled = true
                            updateOnlinePayment()
                            setupPaymentButton()
                        }
                    },
                    Consumer<Throwable> { error ->
                        showError(error, getString(R.string.Error_Payment_API), true)
                    }
                )
        )
    }

    /**
     * Loads the customer's saved cards on the io thread and marks any default one, then stores the
     * list and enables checkout on the main thread.
     */
    private fun loadCardList() {
        if (paymentCustomer != null)
            disposables.add(
                Observable.create(ObservableOnSubscribe<ArrayList<Card>> { subscriber ->
                    val items = arrayListOf<Card>()
                    try {
                        val params = hashMapOf(
                            "appKey" to sessionInfo.appKey, "clientType" to "1",
                            "appToken" to sessionInfo.accessTokenValue
                        )
                        val result = ApiClient.post(
                            ApiUrls.build("payment/api/app/stripe/source/list"), params
                        )
                        if (result == null || !result.isSuccess) {
                            throw PaymentAPIError(result?.error)
                        }
                        val apiResult = result.data?.optJSONArray("data")

                        if (apiResult != null && apiResult.length() > 0) {
                            for (i in 0 until apiResult.length()) {
                                val json = apiResult.optJSONObject(i)
                                val card = Card.fromJson(json)
                                if (card != null) {
                                    // The default card is flagged in the source's metadata
                                    val metadata = json.optJSONObject("metadata")
                                    // A source flagged as default becomes both the selected card
                                    // and the customer's default; if several are flagged, the last
                                    // one wins. Entries for which Card.fromJson gives null are skipped.
                                    // An absent or empty array yields an empty list, which still
                                    // enables the buttons.
                                    if (metadata != null && metadata.optBoolean("default", false)) {
                                        paymentCustomer?.defaultSourceId = card.id
                                        selectedCard = card
                                    }
                                    items.add(card)
                                }
                            }
                        }

                        subscriber.onNext(items)
                        subscriber.onComplete()
                    } catch (ex: Exception) {
                        subscriber.onError(ex)
                    }
                })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        Consumer<ArrayList<Card>> { result ->
                            cardList = result
                            isShowProgress = false
                            isPaymentButtonEnabled = true
                            updateOnlinePayment()
                            setupPaymentButton()
                        },
                        Consumer<Throwable> { error ->
                            showError(error, getString(R.string.Error_Payment_API), true)
                        }
                    )
            )
    }

    /**
     * Picks the charge path: a new card goes to 3D Secure or straight to charging by token, a
     * saved card has its status checked first, and Google Pay charges its token. If none apply,
     * nothing happens.
     */
    private fun proceedToPaymentFlow() {
        // cardSource and cardToken are both set only by AddCardActivity's result
        if (cardSource != null && cardToken != null) {
            // The new card's source reports whether 3D Secure is required; if not, the token is
            // charged and the source id is kept for attaching.
            if ((cardSource!!.sourceTypeModel as SourceCardData).threeDSecureStatus == "required") {
                verify3DSecure(cardSource!!.id)
            } else {
                requestOnlinePayment(cardToken!!.id, cardSource!!.id, isRemember)
            }
        } else if (selectedCard != null) {
            // The saved card's id serves both as the source to check and as the id to attach, with
            // true asking for the 3D Secure requirement check.
            checkSource3DSecureStatus(selectedCard!!.id, selectedCard!!.id, true)
        } else if (isPayWithGoogleAvailable && pwgToken != null) {
            // Google Pay charges carry no source to save, so attaching is off.
            requestOnlinePayment(pwgToken!!.id, null, false)
        }
    }

    /**
     * Fetches a source's status from the server, then does one of two things. With
     * isRequireCheck3DS true, it starts a redirect if 3D Secure is required or charges the source.
     * With false, it charges only a consumed or chargeable source. rawSourceId is the id later
     * attached to the customer.
     */
    private fun checkSource3DSecureStatus(sourceId: String, rawSourceId: String?, isRequireCheck3DS: Boolean) {
        paymentConfirmDialog?.showProgress()
        disposables.add(
            Observable.create(ObservableOnSubscribe<Source> { subscriber ->
                try {
                    val params = hashMapOf(
                        "appKey" to sessionInfo.appKey,
                        "clientType" to "1",
                        "appToken" to sessionInfo.accessTokenValue,
                        "sourceId" to sourceId
                    )
                    val result = ApiClient.post(
                        ApiUrls.build("payment/api/app/stripe/source/status"),
                        params
                    )
                    if (result == null || !result.isSuccess) {
                        throw PaymentAPIError(result?.error)
                    }
                    val apiResult = result.data?.optJSONObject("data")

                    val tmp = Source.fromJson(apiResult) ?: throw PaymentAPIError(result.error)
                    subscriber.onNext(tmp)
                    subscriber.onComplete()
                } catch (ex: Exception) {
                    subscriber.onError(ex)
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Source> { source ->
                        if (isRequireCheck3DS) {
                            val status = source.sourceTypeModel as SourceCardData
                            if ("required" == status.threeDSecureStatus) {
                                verify3DSecure(source.id)
                            } else {
                                requestOnlinePayment(source.id, rawSourceId, isRemember)
                            }
                        } else {
                            Logger.debug(TAG, source.status)
                            val sourceStatus = source.status
                            // After a redirect, only these two statuses show the check passed; any
                            // other status re-enables the dialog's dismissal and reports a failed
                            // payment.
                            if (sourceStatus == "consumed" || sourceStatus == "chargeable") {
                                requestOnlinePayment(source.id, rawSourceId, isRemember)
                            } else {
                                paymentConfirmDialog?.hideProgress()
                                paymentConfirmDialog?.setDismissible(true)

                                showError(
                                    Source3DSStatusNotValid(),
                                    getString(R.string.Error_Payment_Fail)
                                )
                            }
                        }
                    },
                    Consumer<Throwable> { error ->
                        paymentConfirmDialog?.hideProgress()
                        paymentConfirmDialog?.setDismissible(true)

                        showError(error, getString(R.string.Error_Payment_Fail))
                    }
                )
        )
    }

    /**
     * Creates a 3D Secure source with Stripe on the io thread, then opens its redirect in a
     * browser; the flow resumes in onNewIntent.
     */
    private fun verify3DSecure(sourceId: String) {
        paymentConfirmDialog?.showProgress()
        disposables.add(
            Observable.create(ObservableOnSubscribe<Source> { subscriber ->
                try {
                    // The amount is sent in minor units: a total of 25.5 becomes 2550, and toLong
                    // drops any remaining fraction.
                    val obj = SourceParams.createThreeDSecureParams(
                        (prePayment.onlineAmount.total * 100).toLong(),
                        PaymentConstants.CURRENCY,
                        getUrl(true),
                        sourceId
                    )

                    val creator = Stripe(this)
                    creator.setDefaultPublishableKey(paymentConfig.stripeConfig.key)
                    // The synchronous Stripe call blocks, so it must stay on the io thread chosen
                    // below; a null result is treated as a failed verification.
                    val source = creator.createSourceSynchronous(obj, paymentConfig.stripeConfig.key)
                        ?: throw Source3DSStatusNotValid()
                    subscriber.onNext(source)
                    subscriber.onComplete()
                } catch (ex: Exception) {
                    subscriber.onError(ex)
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<Source> { source ->
                        threeDSecureSource = source
                        val redirectUrl = source.redirect.url
                        UrlOpener.openBrowser(this, redirectUrl)
                    },
                    Consumer<Throwable> { error ->
                        paymentConfirmDialog?.hideProgress()
                        showError(error, getString(R.string.Error_Payment_Fail))
                    }
                )
        )
    }

    /**
     * Charges the purchase with the given token or source id. When isSaveSource is set, it then
     * attaches saveSourceId to the customer, and success hands the result to the history screen.
     */
    private fun requestOnlinePayment(chargeTokenId: String, saveSourceId: String?, isSaveSource: Boolean) {
        paymentConfirmDialog?.showProgress()
        disposables.add(
            Observable.create(ObservableOnSubscribe<ActionInfo> { subscriber ->
                try {
                    val params = hashMapOf(
                        "appKey" to sessionInfo.appKey, "clientType" to "1",
                        "appToken" to sessionInfo.accessTokenValue, "purchaseId" to prePayment.purchaseId.toString(),
                        "tokenId" to chargeTokenId
                    )
                    val result = ApiClient.post(
                        ApiUrls.build("payment/api/app/transaction/payment/online/stripe"),
                        params
                    )
                    if (result == null || !result.isSuccess) {
                        throw PaymentAPIError(result?.error)
                    }
                    val apiResult = result.data?.optJSONObject("data")

                    val tmp = ActionInfo.ActionInfoFactory.parse(apiResult) ?: throw PaymentAPIError(result.error)
                    // A parsed response that is not SUCCESS still fails the charge, carrying the
                    // server's message when there is one.
                    if (tmp.status != PaymentConstants.PostPaymentStatus.SUCCESS) {
                        throw tmp.message?.let { PaymentStatusNotSuccess(it) } ?: PaymentStatusNotSuccess()
                    }

                    // Attaching runs only after a successful charge, and a failed attach is only
                    // logged, so the payment still counts as successful.
                    if (isSaveSource) {
                        val params2 = hashMapOf(
                            "appKey" to sessionInfo.appKey, "clientType" to "1",
                            "appToken" to sessionInfo.accessTokenValue, "sourceId" to saveSourceId
                        )
                        val resultStoreCard = ApiClient.post(
                            ApiUrls.build("payment/api/app/stripe/source/attach"),
                            params2
                        )
                        if (resultStoreCard != null && resultStoreCard.isSuccess) {
                            Logger.debug(TAG, "Attach source is success")
                        } else {
                            Logger.debug(TAG, "Attach source is fail")
                        }
                    }

                    subscriber.onNext(tmp)
                    subscriber.onComplete()
                } catch (ex: Exception) {
                    subscriber.onError(ex)
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<ActionInfo> { result ->
                        paymentConfirmDialog?.hideProgress()
                        paymentConfirmDialog?.showResult(
                            getString(R.string.Payment_Success),
                            R.drawable.payment_icon_success, R.color.payment_fragment_bg_success
                        )

                        // The success result stays visible for 1500 ms, then the history screen
                        // opens with the result and this activity finishes.
                        Handler().postDelayed({
                            paymentConfirmDialog?.setDismissible(true)

                            Intent(this, PaymentHistoryActivity::class.java).apply {
                                // Any result expected by this activity's caller is passed on to
                                // the history screen, since this activity finishes right away.
                                addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                                putExtra(PaymentHistoryActivity.EXTRA_PAYMENT_RESULT, result)
                                startActivity(this)
                                finish()
                            }
                        }, 1500)
                    },
                    Consumer<Throwable> { error ->
                        paymentConfirmDialog?.hideProgress()
                        paymentConfirmDialog?.showResult(
                            getString(R.string.Payment_Fail),
                            R.drawable.payment_icon_failed, R.color.payment_fragment_bg_fail
                        )

                        // After the 1500 ms failure display, the dialog is dismissed, tolerating a
                        // saved state, and the error is shown.
                        Handler().postDelayed({
                            paymentConfirmDialog?.setDismissible(true)
                            paymentConfirmDialog?.dismissAllowingStateLoss()

                            showError(error, getString(R.string.Error_Payment_Fail), true)
                        }, 1500)
                    }
                )
        )
    }

    /**
     * Intent extra keys used by callers: the purchase id, or a PrePayment parcel when no id is
     * given.
     */
    companion object {
        val TAG = "PaymentPendingActivity"
        val EXTRA_PAYMENT = "EXTRA_PAYMENT"
        val EXTRA_PAYMENT_PURCHASE_ID = "EXTRA_PAYMENT_PURCHASE_ID"
    }

    /**
     * Holds a possibly null value so it can pass through an RxJava stream; destructuring it yields
     * the value.
     */
    data class Optional<T>(val value: T?)

    /**
     * Wraps any nullable receiver in Optional.
     */
    fun <T> T?.asOptional() = Optional(this)
}
