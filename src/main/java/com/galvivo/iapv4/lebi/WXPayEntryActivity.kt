/*
 * Activity that forwards each launch or new intent to LebiOnWXPay and closes itself at once, so it
 * never shows a screen. Its base context is first wrapped by HiveActivity.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl

internal class WXPayEntryActivity : Activity() {
    companion object {
        /**
         * Held in the companion, so one value is shared by every instance; it is only written
         * through setOrderId.
         */
        private var mOrderId: String? = null

        fun setOrderId(orderId: String) {
            mOrderId = orderId
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onNewIntent")
        // Forwarded before finish, while the activity is still live.
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }

    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::attachBaseContext")
        if (newBase != null) super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.i("MainActivity", "WXPayEntryActivity::onCreate")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }
}
