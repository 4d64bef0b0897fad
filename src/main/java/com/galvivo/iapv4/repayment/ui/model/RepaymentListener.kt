package com.galvivo.iapv4.repayment.ui.model

/** A tap on an item's button. */
fun interface RepaymentListener {
    fun onRepayment(item: RepaymentItem)
}
