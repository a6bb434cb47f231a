package com.allara.teamwork.ui.module.payment

/**
 * The card's 3-D Secure check did not end in a payable state.
 */
class Source3DSStatusNotValid : Exception()
