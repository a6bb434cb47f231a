package com.allara.teamwork.ui.module.payment

import unnamed.ApiError

/**
 * A payment server call failed; error is the server's error, when it sent one.
 */
class PaymentAPIError @JvmOverloads constructor(
    val error: ApiError?,
    message: String? = error?.message,
    val code: Int = error?.messageCode ?: -1
) : Exception(message)
