package com.daldavel.module.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.galvivo.core.Configuration;

import java.util.Locale;

/** The app's and player's data that the v1 modules read, from the core configuration and the app. */
public class ModuleData {
    private static ModuleData instance;
    private final Context context;

    private ModuleData(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ModuleData getInstance(Context context) {
        if (instance == null) {
            instance = new ModuleData(context);
        }
        return instance;
    }

    public String getAppID() {
        return context.getPackageName();
    }

    public String getServerId() {
        return Configuration.INSTANCE.getServerId();
    }

    public String getGameLanguage() {
        return Configuration.INSTANCE.getGameLanguage();
    }

    public String getHiveCountry() {
        return Configuration.INSTANCE.getHiveCountry();
    }

    /** 1 for this SDK's own company. */
    public int getCompanyIndex() {
        return 1;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** A web view that shows the platform's pages: scripts and storage on. */
    public WebView applyWhiteDomainListAttribute(WebView webView, String url, Object unused) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }
}
