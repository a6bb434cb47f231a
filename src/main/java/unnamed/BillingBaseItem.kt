/*
 * Row types for a card list. Each kind of row is a subclass of one empty abstract base. The card
 * rows and the switch row hold mutable flags, and their derived properties are computed afresh on
 * every read.
 */
package unnamed

import com.stripe.android.model.Card
import com.stripe.android.model.Source

/**
 * A row of the saved cards list (CardListAdapter).
 */
abstract class BillingBaseItem

/** The billing email of the payment profile. */
class EmailItem(var email: String) : BillingBaseItem()

/** Shown instead of everything else while there is no payment profile. */
class AddEmailItem : BillingBaseItem()

/** A hint between the email and the cards (empty when there are cards). */
class CardSectionItem(var text: String? = null) : BillingBaseItem()

/** Adds a card. */
class AddCardItem : BillingBaseItem()

/** A saved card; every card but the last has a divider under it. */
class CardItem(val card: Card) : BillingBaseItem() {
    var isSelected = false
    var isDefault = false
    /**
     * Starts true, unlike the other flags, which start false.
     */
    var isDefaultLabel = true
    var isEditMode = false
    var isLast = false
    val isDividerVisible: Boolean
        get() = !isLast
}

/** The new card just added, not saved yet. */
class CardSourceItem(val source: Source) : BillingBaseItem() {
    var isSelected = false
    var isDefault = false
    var isLast = false
    val isDividerVisible: Boolean
        get() = !isLast
}

/** Pay with Google: the switch shown in settings mode, on only where it is available. */
class PayWithGoogleItem : BillingBaseItem() {
    var isShowSetting = false
    var isChecked = false
    var isAvailable = false
    /**
     * Follows isShowSetting only; isChecked plays no part in whether the row is shown.
     */
    val isButtonVisible: Boolean
        get() = isShowSetting
    /**
     * Mirrors isAvailable, so in settings mode an unavailable switch is shown but disabled.
     */
    val isEnabled: Boolean
        get() = isAvailable
}
