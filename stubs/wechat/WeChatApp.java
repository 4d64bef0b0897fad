/*
 * Stand-in for the WeChat app (an app on the device, not a library): it sends a pay result to the
 * game's <package>.wxapi.WXPayEntryActivity in WeChat's intent format, checksummed by the open
 * SDK's own function.
 */
package wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WeChatApp {
    private static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {}

    /** errCode as WeChat gives it: 0 paid, -2 cancelled by the player, -1 failed. */
    public static void sendPayResult(Context context, int errCode, String prepayId) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errCode == 0 ? "" : "payment not completed";
        resp.prepayId = prepayId;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://pay/result";
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_appPackage", PACKAGE);
        extras.putByteArray("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, PACKAGE));
        System.out.println("WeChat stand-in: pay result " + errCode + " for " + prepayId);
        context.startActivity(new Intent()
                .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                .putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
