package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Reads the WeChat Pay result that WeChat delivers to [WXPayEntryActivity] and hands it to the
 * purchase waiting for it, with the payment's prepay id.
 */
object LebiOnWXPay : IWXAPIEventHandler {
    private var waiting: ((ResultAPI, String?) -> Unit)? = null

    /** The purchase that has started a WeChat payment waits here for its one result. */
    fun waitForPayResult(listener: (ResultAPI, String?) -> Unit) {
        waiting = listener
    }

    fun onActivityCreated(activity: Activity) = handle(activity.intent)

    fun onActivityNewIntent(intent: Intent) = handle(intent)

    private fun handle(intent: Intent) {
        val api = WXAPIFactory.createWXAPI(Android.context, IAPV4.wechatAppId, false)
        if (!api.handleIntent(intent, this)) LoggerImpl.w("[LebiOnWXPay] not a WeChat result: $intent")
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) return
        val result = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> ResultAPI()
            BaseResp.ErrCode.ERR_USER_CANCEL -> ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, "WeChat Pay was cancelled.")
            else -> ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, "WeChat Pay failed (${resp.errCode}): ${resp.errStr}")
        }
        val listener = waiting
        waiting = null
        listener?.invoke(result, (resp as? PayResp)?.prepayId)
    }
}
