/*
 * Collects card details in three text fields and checks them locally in submit. Only a card that
 * passes reaches createCard, which calls Stripe on an IO thread and reports back on the main
 * thread. The Stripe key and the accepted brand and country lists come from the payment config
 * stored for the current session. Requests still running are added to disposables, so they are
 * dropped when the screen is destroyed.
 */
package com.allara.teamwork.ui.module.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import com.allara.teamwork.R
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.Source
import com.stripe.android.model.SourceParams
import com.stripe.android.model.Token
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import unnamed.AccountInfo
import unnamed.CardUtils
import unnamed.ExpiryDateUtils
import unnamed.PaymentCustomer
import unnamed.ServiceLocator
import unnamed.SessionPreferences
import unnamed.StringUtils
import unnamed.StripeConfig
import unnamed.ThemeUtils

/**
 * Adds a card: checks the number, expiry and security code, and that the organisation accepts the
 * card's brand; then the card network turns the card into a source and a token, whose country must
 * be accepted too. Returns the payment profile, the source and the token (JSON) with RESULT_OK.
 */
class AddCardActivity : PaymentBaseActivity() {

    override val activityTitle: String by lazy { getString(R.string.title_add_card) }

    private lateinit var sessionInfo: AccountInfo
    private var paymentCustomer: PaymentCustomer? = null
    /**
     * Null when no payment config is stored for the session. No brand or country is then refused.
     */
    private var stripeConfig: StripeConfig? = null

    private lateinit var cardNumberEditText: EditText
    private lateinit var cardBrandView: ImageView
    private lateinit var expiryEditText: EditText
    private lateinit var cvcEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is set up only when a session exists. Without one, no layout is set and the
        // lateinit views stay unassigned.
        SessionPreferences.getCurrentSessionInfo(applicationContext)?.let {
            sessionInfo = it
            paymentCustomer = intent.getParcelableExtra(EXTRA_PAYMENT_CUSTOMER)
            stripeConfig = app.historyStore.getPaymentConfig(it.tbId)?.stripeConfig
            setContentView(R.layout.add_card_activity)
            setupToolbar()
            setupUI()
        }
    }

    private fun setupUI() {
        cardNumberEditText = findViewById(R.id.cardNumberEditText)
        cardBrandView = findViewById(R.id.cardBrandView)
        expiryEditText = findViewById(R.id.expiryEditText)
        cvcEditText = findViewById(R.id.cvcEditText)

        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so the brand icon follows the number as it is typed. A
                // type with no entry in CARD_ICONS gives null and clears the image.
                val icon = CardUtils.CARD_ICONS[CardUtils.getCardType(s?.toString())]
                cardBrandView.setImageDrawable(icon?.let { ContextCompat.getDrawable(this@AddCardActivity, it) })
            }
        })
        findViewById<android.view.View>(R.id.addCardButton).setOnClickListener { submit() }
    }

    /**
     * Checks in order: the number (Luhn and length), the accepted brands, the expiry (MM/YY, not
     * past), the security code; the first failure is shown and nothing is sent.
     */
    private fun submit() {
        // A null result from the strip is treated as an empty number.
        val number = StringUtils.stripSpacesAndDashes(cardNumberEditText.text.toString()) ?: ""
        val cardType = CardUtils.getCardType(number)
        if (!CardUtils.isValid(number)) {
            showError(getString(R.string.Invalid_Card_Number))
            return
        }
        val brands = stripeConfig?.acceptCard?.brands
        // The brand is checked only when the config lists brands; a null or empty list accepts any
        // brand.
        if (brands != null && brands.isNotEmpty() && !CardUtils.containsIgnoreCase(cardType, brands)) {
            showError(getString(R.string.Card_Not_Accepted))
            return
        }
        // The slash is removed before splitting, so "12/27" and "1227" reach splitExpiry the same
        // way.
        val expiry = ExpiryDateUtils.splitExpiry(expiryEditText.text.toString().replace("/", "").trim())
        // The year part must be exactly two digit characters. Both checks pass before toInt parses
        // either part below.
        if (!ExpiryDateUtils.isValidMonth(expiry[0]) || expiry[1].length != 2 || !expiry[1].all { it.isDigit() }) {
            showError(getString(R.string.Invalid_Expiry_Date))
            return
        }
        val month = expiry[0].toInt()
        val year = ExpiryDateUtils.expandYear(expiry[1].toInt())
        if (!ExpiryDateUtils.isNotExpired(month, year)) {
            showError(getString(R.string.Card_Expired))
            return
        }
        val cvc = cvcEditText.text.toString()
        if (!ThemeUtils.isValidCvc(cardType, cvc)) {
            showError(getString(R.string.Invalid_Cvc))
            return
        }
        createCard(Card(number, month, year, cvc.trim()))
    }

    private fun createCard(card: Card) {
        showProgress(getString(R.string.msg_adding_card))
        // The Stripe calls block, so the chain runs on an IO thread. Its outcome arrives on the
        // main thread, where the dialogs, setResult and finish run.
        Observable.create<Pair<Source, Token>> { emitter ->
            try {
                val key = stripeConfig?.key
                val stripe = Stripe(this)
                stripe.setDefaultPublishableKey(key)
                val source = stripe.createSourceSynchronous(SourceParams.createCardParams(card), key)
                    ?: throw PaymentAPIError(null)
                val token = stripe.createTokenSynchronous(card, key) ?: throw PaymentAPIError(null)
                val countries = stripeConfig?.acceptCard?.countries
                // The country is checked only after both the source and the token exist. It is
                // read from the source's card details, and a null or empty list accepts any
                // country.
                if (countries != null && countries.isNotEmpty()
                    && !CardUtils.containsNonEmptyIgnoreCase(source.sourceTypeModel?.country, countries)) {
                    throw CardNotAccepted()
                }
                emitter.onNext(Pair(source, token))
                emitter.onComplete()
            } catch (ex: Exception) {
                emitter.onError(ex)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (source, token) ->
                hideProgress()
                // The caller gets back the payment profile it passed in, the source as its
                // toString text, and the token as JSON from the shared helper.
                val data = Intent()
                data.putExtra(EXTRA_PAYMENT_CUSTOMER, paymentCustomer)
                data.putExtra(EXTRA_CARD_SOURCE, source.toString())
                data.putExtra(EXTRA_CARD_TOKEN, ServiceLocator.getJsonHelper().toJson(token))
                setResult(Activity.RESULT_OK, data)
                finish()
            }, { error ->
                hideProgress()
                // Only a country refusal gets the not-accepted text. Every other failure, Stripe's
                // included, gets the generic add-card message.
                val message = if (error is CardNotAccepted) R.string.Card_Not_Accepted else R.string.Error_Add_Card
                showError(error, getString(message))
            })
            .addTo(disposables)
    }

    /**
     * Marks a country refusal so that the error callback can tell it apart from other failures.
     */
    private class CardNotAccepted : Exception()

    companion object {
        /**
         * Intent extra keys. EXTRA_PAYMENT_CUSTOMER carries the profile in and back out; the other
         * two are read by the caller on RESULT_OK.
         */
        val EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER"
        val EXTRA_CARD_SOURCE = "EXTRA_CARD_SOURCE"
        val EXTRA_CARD_TOKEN = "EXTRA_CARD_TOKEN"
    }
}
