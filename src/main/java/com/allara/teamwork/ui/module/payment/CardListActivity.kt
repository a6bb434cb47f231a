/*
 * Shows a payment customer's email, saved cards, an optional card source and a pay-with-Google
 * toggle as one RecyclerView list, and returns the user's choice to the calling activity. The
 * caller passes the customer, the cards, the selected card and the source as intent extras. On
 * first start, loadCardList fetches the customer and its cards on an IO thread when no customer
 * was passed, builds the row items and appends them on the main thread. Adding or editing the
 * email and editing a card run as child activities. Their results either patch the email row or
 * clear and reload the list. isFirstStart drives the loading view: it must be true when a reload
 * starts and false by the time the result arrives.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.Card
import com.stripe.android.model.Source
import com.allara.teamwork.R
import unnamed.AccountInfo as SessionInfo
import unnamed.CardListAdapter
import unnamed.BillingBaseItem
import unnamed.CardItem
import unnamed.CardSourceItem
import unnamed.PaymentCustomer
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import unnamed.AddEmailItem
import unnamed.ApiClient
import unnamed.ApiEndpoints
import unnamed.EmailItem
import unnamed.CardSectionItem
import unnamed.OnItemClickListener2
import unnamed.PayWithGoogleItem
import unnamed.SessionPreferences
import unnamed.SharedInstanceHolder

/**
 * Uses PaymentBaseActivity for activityTitle, the toolbar, dialogs, progress, toasts, error
 * display and the disposables container.
 */
class CardListActivity : PaymentBaseActivity() {
    /**
     * Request codes for the child activities; onActivityResult routes on them, with add email and
     * edit email sharing one branch.
     */
    private var requestAddEmail = 0
    private val requestUpdateCard = 1
    private val requestEditEmail = 2
    private lateinit var sessionInfo: SessionInfo
    /**
     * Null until the customer is passed in or fetched; while null, loadCardList asks the server
     * and the list shows only the add-email row.
     */
    private var paymentCustomer: PaymentCustomer? = null

    /**
     * Card the user picked; its id marks the selected row and goBack returns it.
     */
    private var selectedCard: Card? = null
    /**
     * Card whose row is flagged default, matched by id when rows are built.
     */
    private var defaultCard: Card? = null

    /**
     * Source passed in by the caller; when present, its row is shown selected above the cards and
     * goBack returns it.
     */
    private var cardSource: Source? = null
    private var isNeedForward = false
    /**
     * Settings mode: shows edit and remove in the menu, puts card rows in edit mode and is handed
     * to the pay-with-Google row.
     */
    private var isShowSetting = false
    private var isPayWithGoogleAvailable = false

    private lateinit var cardRecyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var cardListAdapter: CardListAdapter
    private lateinit var hintView: View
    private lateinit var loadingView: View

    override val activityTitle: String by lazy {
        getString(R.string.billing_list_title)
    }

    /**
     * Rows backing the adapter. resetList swaps in a new list and loadCardList appends to it, so
     * the click listener reads this field at click time rather than holding on to one list.
     */
    private var cardItems = arrayListOf<BillingBaseItem>()
    /**
     * Cards to display, seeded from the intent extra and merged with server results by
     * addCardToList.
     */
    private var cardList = arrayListOf<Card>()
    /**
     * True until the first load has started; while it is true, refreshHintView shows the loading
     * view.
     */
    private var isFirstStart = true

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            requestAddEmail, requestEditEmail -> {
                if (resultCode == Activity.RESULT_OK) {
                    val customer = data?.getParcelableExtra<PaymentCustomer?>(AddEmailActivity.getExtraPaymentCustomer())
                    if (customer != null) {
                        // With no customer before, the list held only the add-email row, so it is
                        // rebuilt. loadCardList skips the server now that the customer is set and
                        // builds rows from cardList.
                        if (paymentCustomer == null) {
                            paymentCustomer = customer
                            resetList()
                            loadCardList()
                        } else {
                            // The customer is already shown, so only the email row changes, in
                            // place.
                            paymentCustomer = customer
                            updateEmailField(customer.email)
                        }
                    }
                }
            }
            requestUpdateCard -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Drops the customer and cards and fetches both again from the server, with
                    // the loading view shown meanwhile.
                    isFirstStart = true
                    paymentCustomer = null
                    cardList = arrayListOf()
                    resetList()
                    refreshHintView()
                    loadCardList()
                    // Cleared only after loadCardList has started. Its result arrives later on the
                    // main thread, where refreshHintView then sees false and swaps the loading
                    // view for the list.
                    isFirstStart = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.card_list_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val actionEdit = menu?.findItem(R.id.actionEdit)
        val actionRemove = menu?.findItem(R.id.actionRemove)
        actionEdit?.isVisible = false
        actionRemove?.isVisible = false
        // Both actions need a known customer email and settings mode. loadCardList calls
        // invalidateOptionsMenu after filling the list, so this runs again once the customer is
        // known.
        if (paymentCustomer?.email != null && isShowSetting) {
            actionEdit?.isVisible = true
            actionRemove?.isVisible = true
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                goBack()
                true
            }

            R.id.actionRemove -> {
                val msg = getString(R.string.Alert_Delete_Customer)
                // Deletion runs only after the user confirms.
                showConfirmDialog(msg) {
                    deleteCustomer()
                }
                true
            }

            R.id.actionEdit -> {
                goEditEmail()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionInfo = SessionPreferences.getCurrentSessionInfo(applicationContext)
        // Without a stored session nothing is set up, not even the layout; onStart checks that
        // sessionInfo was initialized before loading.
        sessionInfo?.let {
            this.sessionInfo = it
            val bundle = intent
            paymentCustomer = bundle.getParcelableExtra(EXTRA_PAYMENT_CUSTOMER)
            val strList = bundle.getStringExtra(EXTRA_CARD_LIST)
            // An absent or empty extra gives an empty list; otherwise the JSON is read as a list
            // of Card.
            cardList = if (strList.isNullOrEmpty()) arrayListOf() else {
                SharedInstanceHolder.getInstance().fromJson(strList, object : TypeToken<ArrayList<Card>>() {}.type)
            }
            val strSelectedCard = bundle.getStringExtra(EXTRA_SELECTED_CARD)
            // The selected card and the source arrive as strings and are parsed back with the
            // Stripe model's fromString; null or empty means none.
            selectedCard = if (strSelectedCard.isNullOrEmpty()) null else Card.fromString(strSelectedCard)
            val strCardSource = bundle.getStringExtra(EXTRA_CARD_SOURCE)
            cardSource = if (strCardSource.isNullOrEmpty()) null else Source.fromString(strCardSource)
            isNeedForward = bundle.getBooleanExtra(EXTRA_FORWARD, false)
            isShowSetting = bundle.getBooleanExtra(EXTRA_SHOW_SETTING, false)
            // Order matters here. setupAdapter must run before setupUI, which attaches
            // cardListAdapter to the RecyclerView. The views must exist before onStart calls
            // refreshHintView.
            setContentView(R.layout.card_list_screen)
            setupToolbar()
            setupAdapter()
            setupUI()
            setupHintView()
            if (isShowSetting && checkPayWithGoogle()) {
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart also runs when returning from a child activity, so the flag limits the automatic
        // load to the first start.
        if (isFirstStart && this::sessionInfo.isInitialized) {
            loadCardList()
            // loadCardList works asynchronously, so this runs while isFirstStart is still true and
            // shows the loading view. The flag then drops, so the result handler shows the list.
            refreshHintView()
            isFirstStart = false
        }
    }

    override fun onBackPressed() {
        goBack()
        super.onBackPressed()
    }

    private fun goBack() {
        val intent = Intent()
        // The result carries the customer as a Parcelable and the selected card and source as
        // their string forms. It uses the same keys the caller used for the extras.
        intent.putExtra(EXTRA_PAYMENT_CUSTOMER, paymentCustomer as Parcelable?)
        intent.putExtra(EXTRA_SELECTED_CARD, selectedCard.toString())
        intent.putExtra(EXTRA_CARD_SOURCE, cardSource.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun goEditEmail() {
        val intent = Intent(this, AddEmailActivity::class.java)
        // With both flags false, AddEmailActivity edits an existing email; the result comes back
        // under requestEditEmail.
        intent.putExtra(AddEmailActivity.getExtraIsDirect(), false)
        intent.putExtra(AddEmailActivity.getExtraIsAddEmail(), false)
        startActivityForResult(intent, requestEditEmail)
    }

    private fun updateEmailField(email: String?) {
        // A null or empty email leaves the row unchanged.
        if (!email.isNullOrEmpty()) {
            var nIndex = 0
            cardItems.forEach {
                if (it is EmailItem) {
                    it.email = email
                    cardListAdapter.notifyItemChanged(nIndex)
                    // Non-local return from the inline forEach: the first EmailItem is updated and
                    // the method ends.
                    return
                }
                ++nIndex
            }
        }
    }

    /**
     * Cards are matched by id. The first card added to an empty list becomes the default; a later
     * card whose metadata says default replaces it.
     */
    private fun addCardToList(card: Card) {
        // ensure card no-duplicate
        var duplicated = false
        // Matches by id. return@forEach only skips to the next element, so the whole list is
        // scanned either way.
        cardList.forEach {
            if (it.id == card.id) {
                duplicated = true
                return@forEach
            }
        }
        if (!duplicated) {
            if (cardList.size == 0) {
                defaultCard = card
            }
            cardList.add(card)
        }
    }

    private fun setupAdapter() {
        cardItems = arrayListOf()
        // The adapter takes the session info, so this must run after onCreate has set sessionInfo.
        cardListAdapter = CardListAdapter(this, cardItems, sessionInfo)
        cardListAdapter.setOnItemClickListener(object : OnItemClickListener2 {
            override fun onItemClick(v: View, nIndex: Int) {
                // Looked up in cardItems as it is now; after resetList, the adapter and this field
                // point to the same new list.
                val item = cardItems[nIndex]
                if (item is CardItem) {
                    // In settings mode, tapping a card row opens the card editor. An OK result
                    // there triggers a full reload under requestUpdateCard.
                    if (item.isEditMode) {
                        // edit card
                        val intent = Intent(this@CardListActivity, CardEditActivity::class.java)
                        intent.putExtra(CardEditActivity.Companion.getEXTRA_CARD(), item.card.toString())
                        startActivityForResult(intent, requestUpdateCard)
                    } else {
                        // select card
                        if (!item.isSelected) {
                            item.isSelected = true
                            selectedCard = item.card
                        }
                        cardListAdapter.notifyItemChanged(nIndex)

                        // Every other card and source row is deselected, so only the tapped row
                        // shows as selected before the choice is returned.
                        repeat(cardItems.size) {
                            if (it != nIndex && cardItems[it] is CardItem) {
                                val itemChanged = (cardItems[it] as CardItem)
                                itemChanged.isSelected = false
                                cardListAdapter.notifyItemChanged(it)
                            }

                            if (it != nIndex && cardItems[it] is CardSourceItem) {
                                val itemChanged = (cardItems[it] as CardSourceItem)
                                itemChanged.isSelected = false
                                cardListAdapter.notifyItemChanged(it)
                            }
                        }
                        goBack()
                    }
                } else if (item is CardSourceItem) {
                    // Tapping the source row returns at once without changing the selection.
                    goBack()
                } else if (item is AddEmailItem) {
                    val intent = Intent(this@CardListActivity, AddEmailActivity::class.java)
                    // No extras are set here, unlike goEditEmail. An OK result carrying a customer
                    // rebuilds the list through onActivityResult.
                    startActivityForResult(intent, requestAddEmail)
                } else if (item is PayWithGoogleItem) {
                    // The stored preference is flipped first. updatePayWithGoogle then recomputes
                    // the row from the preference and availability, so on an unavailable device
                    // the row stays unchecked even though the preference is saved.
                    val isPayWithGoogle = !item.isChecked
                    item.isChecked = isPayWithGoogle
                    SessionPreferences.setPayWithGoogle(this@CardListActivity, isPayWithGoogle)
                    updatePayWithGoogle()
                }
            }
        })
    }

    private fun updatePayWithGoogle() {
        cardItems.forEachIndexed {idx, it ->
            if (it is PayWithGoogleItem) {
                // Checked only when both the preference and availability hold. For example, a
                // preference of true with availability false gives an unchecked row.
                val checked = SessionPreferences.isPayWithGoogle(this) && isPayWithGoogleAvailable
                it.isChecked = checked
                it.isAvailable = isPayWithGoogleAvailable
                it.isShowSetting = isShowSetting
                cardListAdapter.notifyItemChanged(idx)
                // return@forEachIndexed moves on to the next row, so every PayWithGoogleItem gets
                // updated.
                return@forEachIndexed
            }
        }
    }

    private fun setupUI() {
        cardRecyclerView = findViewById(R.id.cardRecyclerView)
        linearLayoutManager = LinearLayoutManager(this)
        cardRecyclerView.setLayoutManager(linearLayoutManager)
        cardRecyclerView.setAdapter(cardListAdapter)

        val itemAnimator = cardRecyclerView.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            // With change animations off, the notifyItemChanged calls on selection redraw rows
            // without a crossfade.
            itemAnimator.supportsChangeAnimations = false
        }
        cardRecyclerView.setItemAnimator(itemAnimator)
    }

    private fun setupHintView() {
        hintView = findViewById(R.id.hintView)
        loadingView = findViewById(R.id.loadingView)
    }

    private fun refreshHintView() {
        // The hint view stays hidden in both states; only the loading view and the list trade
        // places.
        if (isFirstStart) {
            loadingView.setVisibility(View.VISIBLE)
            hintView.setVisibility(View.GONE)
            cardRecyclerView.setVisibility(View.GONE)
        } else {
            hintView.setVisibility(View.GONE)
            loadingView.setVisibility(View.GONE)
            cardRecyclerView.setVisibility(View.VISIBLE)
        }
    }

    private fun resetList() {
        // The result handler in loadCardList appends with notifyItemRangeInserted at position 0,
        // which assumes an empty list. Calling this first keeps rows from doubling on a reload.
        cardItems = arrayListOf()
        cardListAdapter.data = cardItems
        cardListAdapter.notifyDataSetChanged()
    }

    private fun loadCardList() {
        // Network calls and row building run on an IO thread; the subscriber gets the finished
        // rows on the main thread.
        Observable.create(ObservableOnSubscribe<ArrayList<BillingBaseItem>> {
            try {
                // The server is asked only when there is no customer; with one, rows come from the
                // current cardList alone.
                if (paymentCustomer == null ) {
                    // get pay customer if any
                    val postData = hashMapOf(
                        "appKey" to sessionInfo.getAppKey(),
                        "clientType" to "1",
                        "appToken" to sessionInfo.getAccessTokenValue()
                    )
                    val jsonObject = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/stripe/customer/get"), postData)
                    // A missing or unsuccessful response throws, so onError reaches the error
                    // handler and no rows are added.
                    if (jsonObject == null || !jsonObject.isSuccess) {
                        throw PaymentAPIError(jsonObject?.error)
                    }
                    // A null or unparsable customer leaves paymentCustomer null. That skips the
                    // card fetch and produces just the add-email row.
                    paymentCustomer = PaymentCustomer.fromJson(jsonObject.data?.optJSONObject("data"))
                    paymentCustomer?.let {customer ->
                        // get card list if any
                        val postData = hashMapOf(
                            "appKey" to sessionInfo.getAppKey(),
                            "clientType" to "1",
                            "appToken" to sessionInfo.getAccessTokenValue()
                        )

                        // The card list uses the same credentials as the customer request.
                        val jsonObject = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/stripe/source/list"), postData)
                        if (jsonObject == null || !jsonObject.isSuccess) {
                            throw PaymentAPIError(jsonObject?.error)
                        }
                        jsonObject.data?.let { json ->
                            val customerJson = json.optJSONArray("data")
                            customerJson?.let { arrayJson ->
                                for (idx in 0 until customerJson.length()) {
                                    val cardJson = arrayJson.optJSONObject(idx)
                                    // Elements that Card.fromJson cannot parse are skipped.
                                    Card.fromJson(cardJson)?.let { card ->
                                        val metaData = cardJson.optJSONObject("metadata")
                                        // Expiry comes from expire_month and expire_year; optInt
                                        // gives 0 when a field is missing.
                                        card.setExpMonth(cardJson.optInt("expire_month"))
                                        card.setExpYear(cardJson.optInt("expire_year"))
                                        // defaultCard is set here even when addCardToList then
                                        // drops the card as a duplicate; rows match defaults by
                                        // id, so the existing entry is still marked.
                                        if (metaData != null && metaData.optBoolean("default", false)) {
                                            defaultCard = card
                                        }
                                        // Merged with the cards from the intent extra, skipping
                                        // ids already present.
                                        addCardToList(card)
                                    }
                                }
                            }
                        }
                    }
                }

                // Example: a customer, no source and two cards with the second selected give five
                // rows. They are EmailItem, CardSectionItem, CardItem, a CardItem marked selected
                // and last, and PayWithGoogleItem.
                val result = arrayListOf<BillingBaseItem>()
                if (paymentCustomer == null) {
                    result.add(AddEmailItem())
                } else {
                    // display email
                    val email = paymentCustomer?.email ?: ""
                    result.add(EmailItem(email))

                    // display card list, if none, display hint
                    val emptyHint = CardSectionItem()
                    result.add(emptyHint)
                    // The section header is always present; it carries the hint text only when
                    // there are no cards and no source.
                    if (cardList.size == 0 && cardSource == null) {
                        emptyHint.text = getString(R.string.hint_email_added)
                    } else {
                        if (cardSource != null) {
                            val cardSourceItem = CardSourceItem(cardSource!!)
                            cardSourceItem.isSelected = true
                            // The source row counts as last only when no card rows follow.
                            cardSourceItem.isLast = cardList.size == 0
                            result.add(cardSourceItem)
                        }
                        repeat(cardList.size) {
                            val card = cardList[it]
                            val cardItem = CardItem(card)
                            if (card.id == selectedCard?.id) {
                                // A source outranks the selected card: with a source present, the
                                // matching card row is not marked selected.
                                cardItem.isSelected = cardSource == null
                            }
                            if (card.id == defaultCard?.id) {
                                cardItem.isDefault = true
                            }
                            if (it == cardList.size - 1) {
                                cardItem.isLast = true
                            }
                            // Settings mode puts every card row in edit mode, so a tap opens the
                            // card editor instead of selecting.
                            cardItem.isEditMode = isShowSetting
                            result.add(cardItem)
                        }
                    }

                    val orderItem = PayWithGoogleItem()
                    orderItem.isShowSetting = isShowSetting
                    result.add(orderItem)
                }
                it.onNext(result)
                it.onComplete()
            } catch (err: Exception) {
                it.onError(err)
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({result ->
            if (result.size > 0) {
                // Appended at position 0, relying on cardItems being empty at this point.
                cardItems.addAll(result)
                cardListAdapter.data = cardItems
                cardListAdapter.notifyItemRangeInserted(0, result.size)
            }
            // By now isFirstStart is false, so the list replaces the loading view.
            refreshHintView()

            // Re-runs onPrepareOptionsMenu now that the customer email may be known.
            invalidateOptionsMenu()
            // Fills in the pay-with-Google row, which is built without its checked and available
            // state.
            updatePayWithGoogle()
        }, { error ->
            val errorMsg = getString(R.string.Error_Payment_API)
            showError(error, errorMsg, true)
        }).apply {
            // The subscription is kept in the base class's disposables.
            disposables.add(this)
        }
    }

    private fun deleteCustomer() {
        // A customer with an email is needed, since the email is sent to the delete endpoint.
        if (paymentCustomer == null) {
            return;
        }
        if (paymentCustomer?.email == null) {
            return;
        }
        showProgress(getString(R.string.msg_removing_in_progress))
        Observable.create(ObservableOnSubscribe<Boolean> {
            val postData = hashMapOf(
                "appKey" to sessionInfo.getAppKey(),
                "clientType" to "1",
                "appToken" to sessionInfo.getAccessTokenValue(),
                "email" to paymentCustomer?.email
            )
            val jsonObject = ApiClient.post(ApiEndpoints.buildUrl("payment/api/app/stripe/customer/delete"), postData)
            // A null response counts as failure.
            it.onNext(jsonObject?.isSuccess == true)
            it.onComplete()
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result ->
                hideProgress()
                if (result) {
                    // After deletion, the pay-with-Google preference is cleared and the screen
                    // closes without setting a result.
                    SessionPreferences.clearPayWithGoogle(applicationContext)
                    showToast(getString(R.string.Delete_Customer_Success))
                    finish()
                } else {
                    // On failure the screen stays open.
                    showToast(getString(R.string.Fail_To_Delete_Customer))
                }
            }.apply {
                disposables.add(this)
            }
    }

    companion object {
        /**
         * Each key's value equals its name. The same keys read the caller's extras in onCreate and
         * write the result in goBack.
         */
        val EXTRA_PAYMENT_CUSTOMER: String
            get() {
                return "EXTRA_PAYMENT_CUSTOMER"
            }

        val EXTRA_CARD_LIST: String
            get() {
                return "EXTRA_CARD_LIST"
            }

        val EXTRA_SELECTED_CARD: String
            get() {
                return "EXTRA_SELECTED_CARD"
            }

        val EXTRA_CARD_SOURCE: String
            get() {
                return "EXTRA_CARD_SOURCE"
            }

        val EXTRA_FORWARD: String
            get() {
                return "EXTRA_FORWARD"
            }

        val EXTRA_SHOW_SETTING: String
            get() {
                return "EXTRA_SHOW_SETTING"
            }
    }
}
