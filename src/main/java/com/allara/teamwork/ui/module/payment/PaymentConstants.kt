/*
 * Keeps the codes that the app compares with server values in one place. Each nested object
 * matches one field. The same numbers repeat across objects, so a value has meaning only together
 * with its field.
 */
package com.allara.teamwork.ui.module.payment

/**
 * Payment codes shared with the payment server: the currency, and the status numbers of pending
 * purchases and of transactions.
 */
object PaymentConstants {

    /** The currency of card payments, as the card network names it. */
    const val CURRENCY = "hkd"

    /** Written before every price. */
    val currency = "$"

    /** PrePayment.status */
    object PrePaymentStatus {
        const val PENDING = 1
        const val NOTICE = 2
    }

    /** ActionInfo.status */
    object PostPaymentStatus {
        /**
         * These must match what the server sends; a status outside 1 to 4 matches none of them.
         */
        const val PENDING = 1
        const val PAID = 2
        const val SUCCESS = 3
        const val FAIL = 4
    }

    /** The same transaction status as shown at the head of its details. */
    object TransactionStatusType {
        object Values {
            const val PENDING = 1
            const val PAYING = 2
            const val COMPLETED = 3
            const val DENIED = 4
            const val PROCESSING = 5
        }
    }

    /** ActionInfo.paymentType */
    object PaymentStatusType {
        object Values {
            const val CREDIT_CARD = 1
            const val DEBIT_CARD = 2
        }
    }
}
