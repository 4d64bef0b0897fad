package com.daldavel.module.inappv4;

import com.daldavel.module.C2SModuleInappV4;
import com.galvivo.configuration.ConfigurationImpl;

/** What the native and Unity bridges share with the C2S module: WeChat Pay's setup and the version. */
public class InAppV4Util {
    private static InAppV4Util instance;
    private final C2SModuleInappV4 module = new C2SModuleInappV4();

    public static synchronized InAppV4Util getInstance() {
        if (instance == null) {
            instance = new InAppV4Util();
        }
        return instance;
    }

    /** Hands the app's WeChat app id and payment key to IAPV4, as C2S initialize does. */
    public void setWechatPay() {
        module.setWechatPay();
    }

    public String getSdkVersion() {
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }
}
