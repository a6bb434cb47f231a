package com.allara.teamwork.ui.module.payment

/**
 * The payment server answered a card payment with a status other than success.
 */
class PaymentStatusNotSuccess @JvmOverloads constructor(message: String? = null) : Exception(message)
