package com.galvivo.iapv4.repayment.ui.model

/** Where a refunded item stands: still to repay, repaid, or not repayable in this app. */
enum class RepaymentState { Require, Complete, Unavailable }
