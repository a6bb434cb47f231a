/*
 * Turns a list of payment items into RecyclerView rows of six kinds: header, transaction line,
 * amount summary, payment method, offline option and reminder. getItemViewType maps each item's
 * class to an int. onCreateViewHolder inflates the matching layout and holder for that int, and
 * onBindViewHolder casts the holder back and calls its bind with the item. The method and offline
 * holders send clicks to the adapter's OnItemEventListener, passing the clicked view, the row
 * position and an event string. A holder takes the listener when it is created, so
 * setOnItemEventListener must run before rows are built.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ProgressBar
import android.widget.TextView
import com.stripe.android.model.Card
import com.stripe.android.model.Source
import com.stripe.android.model.SourceCardData
import com.allara.teamwork.R
import com.allara.teamwork.ui.module.payment.PaymentConstants
import java.util.Locale

/**
 * Reads the caller's item list and the payment config, and builds one holder type per item class.
 */
internal class PaymentDetailsAdapter(
  context: Context,
  mData: ArrayList<PaymentBaseItem>,
  paymentModuleConfig: PaymentConfig
) : RecyclerView.Adapter<ViewHolder>() {
  private val context: Context
  /**
   * This is the caller's list itself, not a copy, so getItemCount and getItem see any change the
   * caller makes to it.
   */
  private var items: ArrayList<PaymentBaseItem>
  private val layoutInflater: LayoutInflater
  /**
   * The six view-type numbers, 0 to 5. getItemViewType returns them and onCreateViewHolder
   * branches on them, so both methods must use the same set.
   */
  private val itemTypeHeader = 0
  private val itemTypeTransaction = 1
  private val itemTypeAmount = 2
  private val itemTypeMethod = 3
  private val itemTypeOffline = 4
  private val itemTypeReminder = 5
  private val paymentModuleConfig: PaymentConfig
  /**
   * Stays null until setOnItemEventListener is called. Only onCreateViewHolder reads it, handing
   * it to new method and offline holders.
   */
  private var itemEventListener: OnItemEventListener? = null
  /**
   * Holders that already exist keep the listener they were built with, so this takes effect only
   * for rows created after the call.
   */
  fun setOnItemEventListener(onItemEventListener: OnItemEventListener) {
    this.itemEventListener = onItemEventListener
  }

  /**
   * Inflates each layout with attachToRoot false because RecyclerView attaches the row itself.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    var holder: ViewHolder?
    if (viewType == itemTypeHeader) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_header, parent, false)
      holder = PaymentHeaderViewHolder(view)
    } else if (viewType == itemTypeTransaction) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_transaction, parent, false)
      holder = PaymentTransactionItemViewHolder(view)
    } else if (viewType == itemTypeAmount) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_amount, parent, false)
      holder = PaymentAmountViewHolder(view)
    } else if (viewType == itemTypeMethod) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_method, parent, false)
      // The method holder also gets the payment config, which it reads for the accepted-card brand
      // list and the locale notes.
      holder = PaymentMethodViewHolder(view, itemEventListener, paymentModuleConfig)
    } else if (viewType == itemTypeOffline) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_offline, parent, false)
      holder = PaymentOfflineViewHolder(view, itemEventListener)
    } else if (viewType == itemTypeReminder) {
      val view: View = layoutInflater.inflate(R.layout.view_payment_details_reminder, parent, false)
      holder = PaymentReminderViewHolder(view)
    } else {
      holder = super.createViewHolder(parent, viewType)
    }
    return holder!!
  }

  /**
   * The cast in each branch depends on getItemViewType having chosen the holder for this same
   * item. For example, a PaymentAmountItem gives type 2, which builds a PaymentAmountViewHolder.
   * An item of any other class is not bound.
   */
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item: PaymentBaseItem = getItem(position)
    if (item is PaymentHeaderItem) {
      (holder as PaymentHeaderViewHolder).bind(item)
    } else if (item is PaymentTransactionItem) {
      (holder as PaymentTransactionItemViewHolder).bind(item)
    } else if (item is PaymentAmountItem) {
      (holder as PaymentAmountViewHolder).bind(item)
    } else if (item is PaymentMethodItem) {
      (holder as PaymentMethodViewHolder).bind(item)
    } else if (item is PaymentOfflineItem) {
      (holder as PaymentOfflineViewHolder).bind(item)
    } else if (item is PaymentReminderItem) {
      (holder as PaymentReminderViewHolder).bind(item)
    }
  }

  /**
   * Checks the item's class in the same order as onBindViewHolder.
   */
  override fun getItemViewType(position: Int): Int {
    val item: PaymentBaseItem = getItem(position)
    return if (item is PaymentHeaderItem) {
      itemTypeHeader
    } else if (item is PaymentTransactionItem) {
      itemTypeTransaction
    } else if (item is PaymentAmountItem) {
      itemTypeAmount
    } else if (item is PaymentMethodItem) {
      itemTypeMethod
    } else if (item is PaymentOfflineItem) {
      itemTypeOffline
    } else if (item is PaymentReminderItem) {
      itemTypeReminder
    } else {
      // The base adapter returns 0 here, which is the same number as itemTypeHeader.
      super.getItemViewType(position)
    }
  }

  override fun getItemCount(): Int {
    return items.size
  }

  /**
   * Indexes the list directly, so a position outside 0 until items.size throws
   * IndexOutOfBoundsException.
   */
  fun getItem(position: Int): PaymentBaseItem {
    return items[position]
  }

  /**
   * Shows the event code plus optional rows for reference, status, payment method and date. init
   * hides each optional row, and bind shows a row only when the item has data for it.
   */
  internal class PaymentHeaderViewHolder(itemView: View) : ViewHolder(itemView) {
    private val context: Context
    private val statusField: ViewGroup
    private val statusView: TextView
    private val statusMessageView: TextView
    private val referenceField: ViewGroup
    private val referenceView: TextView
    private val eventView: TextView
    private val paymentMethodField: ViewGroup
    private val cardTypeView: ImageView
    private val methodView: TextView
    private val dateField: ViewGroup
    private val dateTitleView: TextView
    private val dateView: TextView
    fun bind(item: PaymentHeaderItem) {
      eventView.setText(item.eventCode)
      if (item.brand != null) {
        referenceField.visibility = View.VISIBLE
        referenceView.setText(item.brand)
      }
      // Status appears only when paymentMethod is positive, and its value is compared with the
      // TransactionStatusType constants. COMPLETED, DENIED and PROCESSING set a text colour;
      // PENDING and PAYING keep the layout's colour.
      if (item.paymentMethod > 0) {
        statusField.visibility = View.VISIBLE
        if (item.paymentMethod == PaymentConstants.TransactionStatusType.Values.PENDING) {
          statusView.setText(context.getString(R.string.custom_view_payment_status_pending))
        } else if (item.paymentMethod == PaymentConstants.TransactionStatusType.Values.PAYING) {
          statusView.setText(context.getString(R.string.custom_view_payment_status_paying))
        } else if (item.paymentMethod == PaymentConstants.TransactionStatusType.Values.COMPLETED) {
          // A repaid payment gets a two-line message: the refund label with the formatted
          // timestamp of lastTransaction, a newline, then the refund-reason label, ": " and the
          // reason. If there is no lastTransaction, the message stays hidden.
          if (item.isRepaid) {
            statusView.setText(context.getString(R.string.custom_view_payment_status_repaid))
            if (item.lastTransaction != null) {
              statusMessageView.visibility = View.VISIBLE
              statusMessageView.setText(
                context.getString(
                  R.string.custom_refund_history_label,
                  PaymentFormatter.formatDateTime(context, item.lastTransaction!!.timestamp)
                )
                  .toString() + "\n" + context.getString(R.string.custom_view_refund_reason) + ": " + item.lastTransaction!!.reason
              )
            }
          } else {
            statusView.setText(context.getString(R.string.custom_view_payment_status_completed))
            if (!item.referenceNumber.isNullOrEmpty()) {
              statusMessageView.visibility = View.VISIBLE
              statusMessageView.setText(item.referenceNumber)
            }
          }
          // Green covers both the repaid and the plain completed case.
          statusView.setTextColor(ContextCompat.getColor(context, R.color.md_green_500))
        } else if (item.paymentMethod == PaymentConstants.TransactionStatusType.Values.DENIED) {
          statusView.setText(context.getString(R.string.custom_view_payment_status_denied))
          statusView.setTextColor(ContextCompat.getColor(context, R.color.md_red_500))
        } else if (item.paymentMethod == PaymentConstants.TransactionStatusType.Values.PROCESSING) {
          statusView.setText(context.getString(R.string.custom_view_payment_status_processing))
          statusView.setTextColor(ContextCompat.getColor(context, R.color.md_orange_500))
        }
      }
      // The icon form needs both strings to be non-empty. The text comes from
      // maskLast4(failureMessage) and the icon from a CARD_ICONS lookup keyed by last4. A missing
      // key sets a null drawable, which leaves the icon view empty. Otherwise paymentStatus
      // chooses a credit or debit label with no icon.
      if (!item.failureMessage.isNullOrEmpty() && !item.last4.isNullOrEmpty()) {
        paymentMethodField.visibility = View.VISIBLE
        methodView.setText(PaymentFormatter.maskLast4(item.failureMessage))
        cardTypeView.visibility = View.VISIBLE
        val cardIconId: Int? = CardUtils.CARD_ICONS.get(item.last4)
        var drawable: Drawable? = null
        if (cardIconId != null) {
          drawable = ContextCompat.getDrawable(context, cardIconId)
        }
        cardTypeView.setImageDrawable(drawable)
      } else if (item.paymentStatus == PaymentConstants.PaymentStatusType.Values.CREDIT_CARD) {
        paymentMethodField.visibility = View.VISIBLE
        methodView.setText(context.getText(R.string.payment_status_credit_card))
      } else if (item.paymentStatus == PaymentConstants.PaymentStatusType.Values.DEBIT_CARD) {
        paymentMethodField.visibility = View.VISIBLE
        methodView.setText(context.getText(R.string.payment_status_debit_card))
      }
      // The title is always set, from isPaid. The date row appears only when paymentDatetime is
      // above 0.
      if (item.isPaid) {
        dateTitleView.text = context.getString(R.string.view_payment_detail_paid)
      } else {
        dateTitleView.text = context.getString(R.string.custom_view_pending_paid_amount_title1)
      }
      if (item.paymentDatetime > 0) {
        dateField.visibility = View.VISIBLE
        dateView.text = PaymentFormatter.formatDateTime(context, item.paymentDatetime)
      }
    }

    /**
     * Looks up each view once and hides the optional sections so that bind only has to reveal
     * them.
     */
    init {
      context = itemView.getContext()
      statusField = itemView.findViewById(R.id.statusField)
      statusView = itemView.findViewById(R.id.statusView)
      statusMessageView = itemView.findViewById(R.id.statusMessageView)
      referenceField = itemView.findViewById(R.id.referenceField)
      referenceView = itemView.findViewById(R.id.referenceView)
      eventView = itemView.findViewById(R.id.eventView)
      paymentMethodField = itemView.findViewById(R.id.paymentMethodField)
      cardTypeView = itemView.findViewById(R.id.cardTypeView)
      methodView = itemView.findViewById(R.id.methodView)
      dateField = itemView.findViewById(R.id.dateField)
      dateTitleView = itemView.findViewById(R.id.dateTitleView)
      dateView = itemView.findViewById(R.id.dateView)
      statusField.visibility = View.GONE
      statusMessageView.visibility = View.GONE
      referenceField.visibility = View.GONE
      paymentMethodField.visibility = View.GONE
      cardTypeView.visibility = View.GONE
      dateField.visibility = View.GONE
    }
  }

  /**
   * A single line item showing name, optional description, formatted amount and an optional
   * divider below it.
   */
  internal class PaymentTransactionItemViewHolder(itemView: View) : ViewHolder(itemView) {
    private val context: Context
    private val titleView: TextView
    private val descriptionView: TextView
    private val amountView: TextView
    private val dividerView: View
    fun bind(item: PaymentTransactionItem) {
      val transactionItem: TransactionItem = item.transactionItem
      titleView.setText(transactionItem.name)
      // Both branches set visibility, so a recycled row never keeps the previous item's
      // description state.
      if (transactionItem.description.length > 0) {
        descriptionView.setVisibility(View.VISIBLE)
        descriptionView.setText(transactionItem.description)
      } else {
        descriptionView.setVisibility(View.GONE)
      }
      amountView.setText(PaymentFormatter.formatPrice(transactionItem.amount))
      // The item decides whether a divider follows it.
      dividerView.setVisibility(if (item.isShowDivider) View.VISIBLE else View.GONE)
    }

    init {
      context = itemView.getContext()
      titleView = itemView.findViewById(R.id.titleView)
      descriptionView = itemView.findViewById(R.id.descriptionView)
      amountView = itemView.findViewById(R.id.amountView)
      dividerView = itemView.findViewById(R.id.dividerView)
      descriptionView.setVisibility(View.GONE)
    }
  }

  /**
   * Summary of subtotal, optional discount, optional client charge and total.
   */
  internal class PaymentAmountViewHolder(itemView: View) : ViewHolder(itemView) {
    private val context: Context
    private val subtotalView: TextView
    private val discountField: ViewGroup
    private val discountView: TextView
    private val clientChargeField: ViewGroup
    private val clientChargeView: TextView
    private val totalView: TextView
    fun bind(item: PaymentAmountItem) {
      // The last row gets new LinearLayout params with a 50dp bottom margin, which leaves space
      // under the list's final entry.
      if (item.isLastItem) {
        val lastParams: LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lastParams.bottomMargin = ViewUtils.dpToPx(context, 50f).toInt()
        itemView.setLayoutParams(lastParams)
      }
      val paymentAmount: Amount? = item.amount
      // With a null amount, every text keeps its inflated value.
      if (paymentAmount != null) {
        subtotalView.setText(PaymentFormatter.formatPrice(paymentAmount.subtotal))
        // The discount and client-charge rows appear only for values above 0. A value of 0 leaves
        // the row hidden as set in init.
        if (paymentAmount.discount > 0) {
          discountField.setVisibility(View.VISIBLE)
          discountView.setText(PaymentFormatter.formatPrice(paymentAmount.discount))
        }
        if (paymentAmount.clientCharge > 0) {
          clientChargeField.setVisibility(View.VISIBLE)
          clientChargeView.setText(PaymentFormatter.formatPrice(paymentAmount.clientCharge))
        }
        totalView.setText(PaymentFormatter.formatPrice(paymentAmount.total))
      }
    }

    init {
      context = itemView.getContext()
      subtotalView = itemView.findViewById(R.id.subtotalView)
      discountField = itemView.findViewById(R.id.discountField)
      discountView = itemView.findViewById(R.id.discountView)
      clientChargeField = itemView.findViewById(R.id.clientChargeField)
      clientChargeView = itemView.findViewById(R.id.clientChargeView)
      totalView = itemView.findViewById(R.id.totalView)
      discountField.visibility = View.GONE
      clientChargeField.visibility = View.GONE
    }
  }

  /**
   * Shows either a loading spinner or the payment-method panel, whose content depends on whether
   * the email is being edited, whether a customer exists, and whether a source or a card is
   * present.
   */
  internal class PaymentMethodViewHolder(
    itemView: View,
    private val listener: OnItemEventListener?,
    paymentModuleConfig: PaymentConfig
  ) : ViewHolder(itemView) {
    private val context: Context
    private val progressBar: ProgressBar
    private val mainView: ViewGroup
    private val emailField: ViewGroup
    private val emailView: TextView
    private val pwgHintField: LinearLayout
    private val emailDescriptionView: TextView
    private val creditCardButton: ViewGroup
    private val addBillingButton: ViewGroup
    private val cardInfoButton: ViewGroup
    private val rememberButton: ViewGroup
    private val rememberCheckBox: ImageView
    private val addCardButton: ViewGroup
    private val addCardTextView: TextView
    private val cardTypeView: ImageView
    private val cardInfoView: TextView
    private val paymentModuleConfig: PaymentConfig
    /**
     * Sets up one of three states: email entry (isEditingEmail), no customer (add billing), or
     * customer with a saved source or card.
     */
    fun bind(item: PaymentMethodItem) {
      // Any row whose isFirst is false gets the same 50dp bottom margin that the amount row uses
      // for its last item.
      if (!item.isFirst) {
        val lastParams: LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        lastParams.bottomMargin = ViewUtils.dpToPx(context, 50f).toInt()
        itemView.setLayoutParams(lastParams)
      }
      val customer: PaymentCustomer? = item.customer
      // The progress bar and the main panel are never shown together.
      progressBar.setVisibility(if (item.isLoading) View.VISIBLE else View.GONE)
      mainView.setVisibility(if (item.isLoading) View.GONE else View.VISIBLE)
      creditCardButton.setVisibility(if (item.isEditingEmail) View.GONE else View.VISIBLE)
      // While the email is being edited, the credit-card button is hidden and the email field and
      // accepted-card hint are shown. Without a customer, the field shows the email hint and is
      // enabled so it can be tapped. With a customer, it shows the stored email and is disabled.
      if (item.isEditingEmail) {
        emailField.visibility = View.VISIBLE
        pwgHintField.visibility = View.VISIBLE
        if (customer == null) {
          emailDescriptionView.text = context.getString(R.string.view_payment_detail_enter_email)
          emailView.text = context.getString(R.string.hint_payment_email)
          emailField.isEnabled = true
        } else {
          emailDescriptionView.text = context.getString(R.string.custom_view_payment_email_title)
          emailView.text = customer.email
          emailField.isEnabled = false
        }
        // Rebuilds the accepted-card icons on every bind of this state.
        setupPwgAcceptedCardView()
      } else {
        // First hides every optional control, then shows only the ones the current state needs, so
        // a recycled row does not keep an earlier layout.
        addBillingButton.visibility = View.GONE
        addCardButton.visibility = View.GONE
        cardInfoButton.visibility = View.GONE
        rememberButton.visibility = View.GONE
        emailField.visibility = View.GONE
        pwgHintField.visibility = View.GONE
        if (customer == null) {
          addBillingButton.visibility = View.VISIBLE
          context.getString(R.string.view_payment_detail_add_billing)
        } else {
          val source: Source? = item.source
          val card: Card? = item.card
          // A source takes priority over a card. This branch assumes the source's type model is
          // SourceCardData; the cast throws if it is not.
          if (source != null) {
            val sourceCardData: SourceCardData = source.getSourceTypeModel() as SourceCardData
            cardInfoView.text = PaymentFormatter.maskLast4(sourceCardData.getLast4())
            val cardIconId: Int? = CardUtils.CARD_ICONS.get(sourceCardData.getBrand())
            var drawable: Drawable? = null
            if (cardIconId != null) {
              drawable = ContextCompat.getDrawable(context, cardIconId)
            }
            cardTypeView.setImageDrawable(drawable)
            cardInfoButton.visibility = View.VISIBLE
            rememberButton.visibility = View.VISIBLE
            // When remembered, the checkbox shows a check icon tinted black; otherwise its image
            // is cleared.
            if (item.isRemembered) {
              rememberCheckBox.setImageDrawable(
                ViewUtils.getTintedDrawableFromResources(
                  context.getResources(),
                  R.drawable.ic_check,
                  Color.parseColor("#000000")
                )
              )
            } else {
              rememberCheckBox.setImageDrawable(null)
            }
            addCardTextView.setText(context.getString(R.string.view_payment_detail_change_card))
          } else if (card != null) {
            cardInfoView.setText(PaymentFormatter.maskLast4(card.getLast4()))
            val cardIconId: Int? = CardUtils.CARD_ICONS.get(card.getBrand())
            if (cardIconId != null) {
              cardTypeView.setImageDrawable(ContextCompat.getDrawable(context, cardIconId))
            } else {
              cardTypeView.setImageDrawable(null)
            }
            cardInfoButton.visibility = View.VISIBLE
            rememberButton.visibility = View.GONE
            addCardTextView.setText(context.getString(R.string.hint_payment_enter_card))
          }
          // Whether there is a source, a card or neither, a customer always gets the add-card
          // button and a read-only email field.
          addCardButton.visibility = View.VISIBLE
          emailField.visibility = View.VISIBLE
          emailField.isEnabled = false
          emailDescriptionView.text = context.getString(R.string.custom_view_payment_email_title)
          emailView.text = customer.email
        }
      }
    }

    /**
     * Fills cardContentField with rows of 36dp card icons, then may add one note chosen by locale.
     */
    private fun setupPwgAcceptedCardView() {
      val cardContentField: LinearLayout = pwgHintField.findViewById(R.id.cardContentField)
      // Clears earlier icons so repeated binds do not stack duplicate rows.
      cardContentField.removeAllViews()
      val screenWidth: Float = ViewUtils.dpToPx(context, context.getResources().getConfiguration().screenWidthDp.toFloat())
      val iconSize: Int = ViewUtils.dpToPx(context, 36f).toInt()
      // Whole icons per row, rounded down, as a float. Both sides are in pixels, so density
      // cancels out. For example, 360dp / 36dp gives 10.0 on any screen. Margins are not counted.
      val maxInRow: Float = Math.floor((screenWidth / iconSize).toDouble()).toFloat()
      val pwgAcceptCards: List<String?>? = paymentModuleConfig.stripeConfig?.acceptCard?.brands
      // Needs stripeConfig, acceptCard and brands to be present; otherwise the !! throws
      // NullPointerException.
      val count: Float = pwgAcceptCards!!.size.toFloat()
      val spaceSize: Int = ViewUtils.dpToPx(context, 10f).toInt()
      // Rounds up so that a partial last row still gets its own layout. For example, 23 brands
      // with 10 per row gives ceil(2.3) = 3 rows. An empty list gives 0 rows.
      val rows: Int = Math.ceil((count / maxInRow).toDouble()).toInt()
      var i: Int = 0
      var j: Int = 0
      // Fill each row with card icons until it holds as many as fit the screen width
      while (j < rows) {
        val ln: LinearLayout = LinearLayout(context)
        // i is not reset between rows, so each row picks up from the brand where the previous row
        // stopped.
        while (i != pwgAcceptCards.size) {
          val params: LayoutParams = LayoutParams(iconSize, iconSize)
          // Each icon gets a 5dp gap (half of 10dp) on its right and bottom.
          params.setMargins(0, 0, spaceSize / 2, spaceSize / 2)
          val cardIcon: ImageView = ImageView(context)
          val cardIconId: Int? = CardUtils.CARD_ICONS.get(pwgAcceptCards.get(i))
          if (cardIconId != null) {
            cardIcon.setImageDrawable(ContextCompat.getDrawable(context, cardIconId))
          } else {
            cardIcon.setImageDrawable(null)
          }
          cardIcon.setLayoutParams(params)
          ln.addView(cardIcon, params)
          // Int % Float yields a Float, so the result is compared with 0f. With 10 per row, the
          // loop breaks after i reaches 10 and again at 20. The third row ends when i reaches
          // size, at 23.
          if (++i % maxInRow == 0f) {
            break
          }
        }
        cardContentField.addView(ln)
        j++
      }
      // Maps locale fragments to note text. An absent config gives an empty map, and then no note
      // is added.
      val visaNetFields: HashMap<String, String> = paymentModuleConfig.stripeConfig?.acceptCardDisplayMapping ?: hashMapOf()
      if (visaNetFields.size > 0) {
        val visaNetTextView: TextView = TextView(context)
        // Show the note of the first entry whose key matches the current locale
        for ((key, value) in visaNetFields) {
          // contains with ignoreCase false is a case-sensitive substring test on the locale
          // string, so a key "en" matches "en_US". HashMap order is unspecified, so if several
          // keys match, which one wins is not fixed.
          if (Locale.getDefault().toString().contains(key, false)) {
            visaNetTextView.text = "*" + value
            TextViewCompat.setTextAppearance(visaNetTextView, R.style.PaymentOption_TextAppearance_SmallTitle)
            cardContentField.addView(visaNetTextView)
            break
          }
        }
      }
    }

    /**
     * Looks up the views and sets up the clicks. Each click sends the view, the holder's current
     * adapterPosition and one event constant; nothing is sent while the listener is null.
     */
    init {
      context = itemView.getContext()
      this.paymentModuleConfig = paymentModuleConfig
      progressBar = itemView.findViewById(R.id.progressBar)
      mainView = itemView.findViewById(R.id.mainView)
      emailField = itemView.findViewById(R.id.emailField)
      emailView = itemView.findViewById(R.id.emailView)
      pwgHintField = itemView.findViewById(R.id.pwgHintField)
      emailDescriptionView = itemView.findViewById(R.id.emailDescriptionView)
      creditCardButton = itemView.findViewById(R.id.container_credit_card_button)
      addBillingButton = itemView.findViewById(R.id.addBillingButton)
      cardInfoButton = itemView.findViewById(R.id.cardInfoButton)
      rememberButton = itemView.findViewById(R.id.rememberButton)
      rememberCheckBox = itemView.findViewById(R.id.rememberCheckBox)
      addCardButton = itemView.findViewById(R.id.addCardButton)
      addCardTextView = itemView.findViewById(R.id.addCardTextView)
      cardTypeView = itemView.findViewById(R.id.cardTypeView)
      cardInfoView = itemView.findViewById(R.id.cardInfoView)
      addCardButton.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, eventAddCard)
          }
        }
      )
      addBillingButton.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, eventAddBilling)
          }
        }
      )
      cardInfoButton.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, eventSelectCard)
          }
        }
      )
      emailField.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, eventAddEmail)
          }
        }
      )
      rememberButton.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, eventRemember)
          }
        }
      )
      // Tints the progress spinner light grey. SRC_IN keeps the drawable's shape and replaces its
      // colour.
      progressBar.indeterminateDrawable
        .setColorFilter(ContextCompat.getColor(context, R.color.md_grey_100), PorterDuff.Mode.SRC_IN)
    }

    /**
     * The event strings this holder passes to onItemEvent, which let the listener tell the five
     * buttons apart.
     */
    companion object PaymentMethodEvents {
      val eventAddCard: String = "EVENT_ADD_CARD"
      val eventSelectCard: String = "EVENT_SELECT_CARD"
      val eventAddBilling: String = "EVENT_ADD_BILLING"
      val eventAddEmail: String = "EVENT_ADD_EMAIL"
      val eventRemember: String = "EVENT_REMEMBER"
    }
  }

  /**
   * A single tappable offline option. Tapping it sends eventOffline with the row position.
   */
  internal class PaymentOfflineViewHolder(itemView: View, private val listener: OnItemEventListener?) :
    ViewHolder(itemView) {
    private val context: Context
    private val offlineButton: ViewGroup
    private val descriptionView: TextView
    private val hintView: TextView
    /**
     * The hint is the same fixed string for every item; only the description comes from the item.
     */
    fun bind(item: PaymentOfflineItem) {
      descriptionView.setText(item.description)
      hintView.setText(context.getString(R.string.custom_payment_method_lightening_network))
    }

    init {
      context = itemView.getContext()
      offlineButton = itemView.findViewById(R.id.offlineButton)
      descriptionView = itemView.findViewById(R.id.descriptionView)
      hintView = itemView.findViewById(R.id.hintView)
      offlineButton.setOnClickListener(
        View.OnClickListener { view: View ->
          if (listener != null) {
            listener.onItemEvent(view, adapterPosition, PaymentOfflineEvents.eventOffline)
          }
        }
      )
    }

    companion object PaymentOfflineEvents {
      val eventOffline: String = "EVENT_OFFLINE"
    }
  }

  /**
   * Shows the reminder text, or hides the whole row when the text is empty.
   */
  internal class PaymentReminderViewHolder(itemView: View) : ViewHolder(itemView) {
    private val context: Context
    private val descriptionView: TextView
    fun bind(item: PaymentReminderItem) {
      // An empty description hides the entire item view rather than leaving an empty text box.
      if (item.description.length > 0) {
        descriptionView.setText(item.description)
      } else {
        itemView.visibility = View.GONE
      }
    }

    init {
      context = itemView.getContext()
      descriptionView = itemView.findViewById(R.id.descriptionView)
    }
  }

  /**
   * Keeps the context and config for creating holders and gets the LayoutInflater from the
   * context's system service.
   */
  init {
    this.context = context
    items = mData
    this.paymentModuleConfig = paymentModuleConfig
    layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  }
}
