/*
 * Shows a billing list of mixed rows (email, saved cards, card sources, section headers, add-card
 * and add-email rows, and a Google Pay toggle) in a RecyclerView. getItemViewType maps each
 * BillingBaseItem subclass to an integer, onCreateViewHolder inflates the layout and holder for
 * that integer, and onBindViewHolder casts the holder back by the item's class and calls its bind.
 * These three methods must agree on each pairing, or onBindViewHolder fails with a
 * ClassCastException. Each clickable holder gets the single OnItemClickListener2 when it is
 * created and reports the clicked view with the holder's adapter position.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.stripe.android.model.SourceCardData
import com.allara.teamwork.R
import com.stripe.android.model.Card

/**
 * data is read directly by getItemCount, getItemViewType and onBindViewHolder, so a caller that
 * replaces or edits it needs to notify the adapter before the list redraws.
 */
class CardListAdapter(
        private val context: Context,
        var data: ArrayList<BillingBaseItem>,
        val sessionInfo: AccountInfo?) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private val layoutInflater: LayoutInflater

    /**
     * These values only link getItemViewType to onCreateViewHolder and must stay distinct; the
     * item class each one serves is set in getItemViewType, for example 0 for EmailItem and 5 for
     * AddEmailItem.
     */
    private val itemTypeCard : Int = 1
    private val itemTypeCardHint : Int = 2
    private val itemTypeCardSection : Int = 3
    private val itemTypeCardSource : Int = 4
    private val itemTypeEmail : Int = 5
    private val itemTypeAddCard : Int = 0
    private val itemTypePayWithGoogle : Int = 6

    private var onItemClickListener: OnItemClickListener2? = null
    /**
     * Holders copy the listener when onCreateViewHolder builds them, so holders created before
     * this call keep a null listener and their clicks do nothing.
     */
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener2) {
        this.onItemClickListener = onItemClickListener
    }

    init {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Builds a layout and holder from the integer given by getItemViewType: 0 gives item_add_email
     * with EmailViewHolder, 1 item_card with CardViewHolder, 2 item_card with
     * CardSourceViewHolder, 3 item_add_card with CardAddCardViewHolder, 4 item_card_empty_section
     * with CardSectionViewHolder, 5 item_email_hint with CardHintViewHolder and 6
     * item_pay_with_google with PayWithGoogleViewHolder. Inflating with attachToRoot false leaves
     * attaching the view to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        if(viewType == itemTypeAddCard) {
            val view = layoutInflater.inflate(R.layout.item_add_email, parent, false)
            holder = EmailViewHolder(view)
        }else if (viewType == itemTypeCard) {
            val view = layoutInflater.inflate(R.layout.item_card,
                    parent, false)
            return CardViewHolder(view, onItemClickListener)
        } else if (viewType == itemTypeCardHint){
            val view = layoutInflater.inflate(R.layout.item_card, parent, false)
            return CardSourceViewHolder(view, onItemClickListener)
        } else if (viewType == itemTypeCardSection) {
            val view = layoutInflater.inflate(R.layout.item_add_card, parent, false)
            return CardAddCardViewHolder(view, onItemClickListener)
        } else if(viewType == itemTypeCardSource) {
            val view = layoutInflater.inflate(R.layout.item_card_empty_section,
                    parent, false)
            return CardSectionViewHolder(view)
        } else if(viewType == itemTypeEmail){
            val view = layoutInflater.inflate(R.layout.item_email_hint, parent, false)
            return CardHintViewHolder(view, onItemClickListener)
        } else if(viewType == itemTypePayWithGoogle){
            val view = layoutInflater.inflate(R.layout.item_pay_with_google,
                    parent, false)
            return PayWithGoogleViewHolder(view, onItemClickListener)
        } else {
            holder = super.createViewHolder(parent, viewType)
        }

        return holder

    }

    /**
     * AddCardItem and AddEmailItem have no branch because their holders show fixed content. Each
     * cast relies on getItemViewType and onCreateViewHolder having built the matching holder for
     * this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]

        if(item is EmailItem){
            val emailViewHolder = holder as EmailViewHolder
            emailViewHolder.bind(item)
        } else if (item is CardItem) {
            val cardViewHolder = holder as CardViewHolder
            cardViewHolder.bind(item)
        } else if(item is CardSourceItem){
            val cardSourceViewHolder  = holder as CardSourceViewHolder
            cardSourceViewHolder.bind(item)
        } else if(item is CardSectionItem){
            val cardSectionViewHolder : CardSectionViewHolder = holder as CardSectionViewHolder
            cardSectionViewHolder.bind(item)
        } else if(item is PayWithGoogleItem){
            val payWithGoogleViewHolder = holder as PayWithGoogleViewHolder
            payWithGoogleViewHolder.bind(item)
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        if (item is EmailItem) {
            return itemTypeAddCard
        } else if (item is CardItem) {
            return itemTypeCard
        } else if(item is CardSourceItem){
            return itemTypeCardHint
        } else if(item is AddCardItem){
            return itemTypeCardSection
        } else if(item is CardSectionItem){
            return itemTypeCardSource
        } else if(item is AddEmailItem){
            return itemTypeEmail
        } else if(item is PayWithGoogleItem) {
            return itemTypePayWithGoogle
        } else {
            // RecyclerView's default view type is 0, the same value as itemTypeAddCard, so an item
            // class not listed above gets the EmailViewHolder layout and is left unbound.
            return super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside data, including the NO_POSITION (-1)
     * that a click can report.
     */
    fun getItem(position: Int): BillingBaseItem {
        return data[position]
    }

    class CardViewHolder(itemView: View, private val listener: OnItemClickListener2?): RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        private val cardTypeView: ImageView
        private val cardNumberView: TextView
        private val selectedView: ImageView
        private val rightView: ImageView
        private val defaultView: TextView
        private val dividerView: View

        init {
            // adapterPosition is read at click time, so it reflects moves since binding. It can
            // also be RecyclerView.NO_POSITION (-1) while the adapter has pending updates.
            itemView.setOnClickListener { view ->
                listener?.onItemClick(view, adapterPosition)
            }

            cardTypeView = itemView.findViewById(R.id.cardTypeView)
            cardNumberView = itemView.findViewById(R.id.cardNumberView)
            selectedView = itemView.findViewById(R.id.selectedView)
            rightView = itemView.findViewById(R.id.rightView)
            defaultView = itemView.findViewById(R.id.defaultView)
            dividerView = itemView.findViewById(R.id.dividerView)

            // The label is built once per holder, so a string "Default" shows as "(Default)". bind
            // only toggles its visibility.
            defaultView.text = "(${context.getString(R.string.card_default_label)})"
        }

        fun bind(item: CardItem) {
            val card: Card = item.card

            cardNumberView.text = "**** " + card.last4

            // A brand missing from CARD_ICONS leaves drawable null, which clears the image so a
            // recycled holder does not keep the previous card's icon.
            var resource = CardUtils.CARD_ICONS[card.brand]
            var drawable: Drawable? = null
            if (resource != null) {
                drawable = ContextCompat.getDrawable(context, resource)
            }
            cardTypeView.setImageDrawable(drawable)

            selectedView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            rightView.visibility = if (item.isDefault) View.VISIBLE else View.GONE
            dividerView.visibility = if (item.isDividerVisible) View.VISIBLE else View.GONE
            // Reset on every bind because holders are reused; the label only reappears for a
            // default card.
            defaultView.visibility = View.GONE
            // Default wins over selected. With isDefault true, isSelected true and isDefaultLabel
            // false, the check is hidden, the right icon shows and the label stays hidden.
            if (item.isDefault) {
                selectedView.visibility = View.GONE
                defaultView.visibility = if(item.isDefaultLabel) View.VISIBLE else View.GONE
            }
        }
    }

    class CardSourceViewHolder(itemView: View, private val listener: OnItemClickListener2?): RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        private val cardTypeView: ImageView
        private val cardNumberView: TextView
        private val selectedView: ImageView
        private val rightView: ImageView
        private val dividerView: View

        init {
            itemView.setOnClickListener { view ->
                listener?.onItemClick(view, adapterPosition)
            }

            cardTypeView = itemView.findViewById(R.id.cardTypeView)
            cardNumberView = itemView.findViewById(R.id.cardNumberView)
            selectedView = itemView.findViewById(R.id.selectedView)
            rightView = itemView.findViewById(R.id.rightView)
            dividerView = itemView.findViewById(R.id.dividerView)

        }

        fun bind(item: CardSourceItem) {
            // The cast throws ClassCastException when the source's type model is not
            // SourceCardData, so a CardSourceItem must wrap a card source.
            val card = item.source.sourceTypeModel as SourceCardData

            cardNumberView.text = "**** " + card.last4

            var resource = CardUtils.CARD_ICONS[card.brand]
            var drawable: Drawable? = null
            if (resource != null) {
                drawable = ContextCompat.getDrawable(context, resource)
            }
            cardTypeView.setImageDrawable(drawable)

            // Same rules as CardViewHolder.bind, without the default label: a default source shows
            // the right icon and never the selected check.
            selectedView.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            rightView.visibility = if (item.isDefault) View.VISIBLE else View.GONE
            dividerView.visibility = if (item.isDividerVisible) View.VISIBLE else View.GONE

            if (item.isDefault) {
                selectedView.visibility = View.GONE
            }
        }
    }

    // this item is used to add a card
    class CardAddCardViewHolder(itemView: View, private val listener: OnItemClickListener2?): RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        init {
            // The whole row is the click target, and there is no bind because the layout's content
            // is fixed.
            itemView.setOnClickListener { view ->
                listener?.onItemClick(view, adapterPosition)
            }
        }
    }

    class CardSectionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val context: Context = itemView.context

        private val descriptionField: ViewGroup
        private val descriptionView: TextView

        init {
            descriptionField = itemView.findViewById(R.id.descriptionField)
            descriptionView = itemView.findViewById(R.id.descriptionView)
        }

        fun bind(item: CardSectionItem) {

            // Null and "" both hide the whole description field, so an empty section takes no
            // space. Otherwise the text is set and the field shown again, which a recycled holder
            // needs if it was hidden before.
            if(!item.text.isNullOrEmpty()){
                descriptionView.text = item.text
                descriptionField.visibility = View.VISIBLE
            }else{
                descriptionField.visibility = View.GONE
            }
        }
    }

    class CardHintViewHolder(itemView: View, private val listener: OnItemClickListener2?): RecyclerView.ViewHolder(itemView){
        private val context: Context = itemView.context

        private val createButton: TextView

        init {
            createButton = itemView.findViewById(R.id.createButton)
            // Only the create button reports clicks, not the rest of the row, and the listener
            // receives the button view rather than itemView.
            createButton.setOnClickListener { view ->
                listener?.onItemClick(view, adapterPosition)
            }
        }
    }

    class EmailViewHolder(itemView : View): RecyclerView.ViewHolder(itemView){
        private val context: Context = itemView.context

        private val billingTitleView: TextView
        private val emailView: TextView
        private val emailDividerView: View

        init {
            billingTitleView = itemView.findViewById(R.id.billingTitleView)
            emailView = itemView.findViewById(R.id.emailView)
            emailDividerView = itemView.findViewById(R.id.emailDividerView)
        }

        fun bind(item: EmailItem){
            // One value pads all four sides of the title; toInt truncates the Float returned by
            // dpToPx.
            val margin = ViewUtils.dpToPx(context, 15f).toInt()
            billingTitleView.typeface = Typeface.DEFAULT_BOLD
            billingTitleView.setPadding(margin, margin, margin, margin)
            billingTitleView.visibility = View.VISIBLE
            emailView.text = item.email

            // Replaces the divider's layout params on every bind with full width, a height from
            // dpToPx(1f) and a bottom margin of 0. LinearLayout.LayoutParams suit a divider whose
            // parent is a LinearLayout.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 1f).toInt())
            params.bottomMargin = 0
            emailDividerView.layoutParams = params
        }
    }

    class PayWithGoogleViewHolder(itemView : View, private val listener: OnItemClickListener2?): RecyclerView.ViewHolder(itemView){
        private val context: Context = itemView.context

        private val payWithGoogleButton : ViewGroup
        private val payWithGoogleSwitch : SwitchCompat
        private val payWithGoogleDescription : TextView

        init {
            payWithGoogleButton = itemView.findViewById(R.id.payWithGoogleButton)
            payWithGoogleSwitch = itemView.findViewById(R.id.payWithGoogleSwitch)
            payWithGoogleDescription = itemView.findViewById(R.id.payWithGoogleDescription)

            // Clicks come from the button area, not the switch. The listener receives the button
            // view and the row's adapter position.
            payWithGoogleButton.setOnClickListener { view ->
                listener?.onItemClick(view, adapterPosition)
            }
        }

        fun bind(item: PayWithGoogleItem){
            // Hiding the button also removes its click target, so a hidden row cannot report
            // clicks.
            payWithGoogleButton.visibility = if (item.isButtonVisible) View.VISIBLE else View.GONE

            // Setting isChecked here only mirrors the item; this holder attaches no change
            // listener to the switch.
            payWithGoogleSwitch.isChecked = item.isChecked

            // The description follows isEnabled, not isChecked. An item can therefore show the
            // enabled text with the switch unchecked.
            if(item.isEnabled){
                payWithGoogleDescription.text = context.getString(R.string.pay_with_google_enabled_description)
            } else{
                payWithGoogleDescription.text = context.getString(R.string.pay_with_google_disabled_description)
            }
        }
    }
}
