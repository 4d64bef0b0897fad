/*
 * Builds a registry of social sign-in plugins keyed by each plugin's service name, adding only
 * those whose own classes and backing SDK can be found at runtime. Each provider is probed in its
 * own try block, so one failing provider is logged and skipped without stopping the rest. The
 * static Peppermint reference should be set through setPeppermint before the first sharedInstance
 * or pluginByName call, since the Google probe reads the main activity from it.
 */
package com.daldavel.peppermint.socialextension;

import android.os.Build;

import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.util.PeppermintLog;
import com.daldavel.peppermint.util.PeppermintUtil;

import java.util.HashMap;

public class PeppermintSocialManager {
    /**
     * Keyed by getServiceName, so a later plugin reporting the same name replaces the earlier one.
     */
    private HashMap<String, PeppermintSocialPlugin> plugins;
    private static PeppermintSocialManager instance = null;
    private static Peppermint pepper;

    public static void setPeppermint(Peppermint peppermint) {
        pepper = peppermint;
    }

    public static Peppermint getPeppermint() {
        return pepper;
    }

    /**
     * Returns the live map rather than a copy, so caller changes alter the registry itself.
     */
    public HashMap<String, PeppermintSocialPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Each direct construction builds its own fresh map, separate from the one held by
     * sharedInstance.
     */
    public PeppermintSocialManager() {
        loadPlugins();
    }

    /**
     * Null results from a plugin factory are dropped instead of being stored.
     */
    private void addPlugin(PeppermintSocialPlugin plugin) {
        if (plugin == null) {
            return;
        }
        plugins.put(plugin.getServiceName(), plugin);
    }

    private void loadPlugins() {
        PeppermintLog.i("loadPlugins");

        plugins = new HashMap<String, PeppermintSocialPlugin>();

        // Each plugin is registered only when its classes and SDK are present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Runs only on API level 15 or higher; the plugin class and the Facebook SDK class are
            // both probed first, so a missing one raises ClassNotFoundException before plugin() is
            // called.
            try {
                Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginFacebook");
                Class.forName("com.facebook.FacebookSdk");
                addPlugin(PeppermintSocialPluginFacebook.plugin());
            } catch (ClassNotFoundException exception) {
                PeppermintLog.i("loadPlugins find PeppermintSocialPluginFacebook exception");
            }
        }

        try {
            // Uses the application's class loader taken from the main activity; if pepper was
            // never set, the NullPointerException falls to the general catch and the Google plugin
            // is skipped.
            pepper.getMainActivity().getApplicationContext().getClassLoader().loadClass("com.daldavel.peppermint.socialextension.PeppermintSocialPluginPGSHelper");
            Class.forName("com.google.android.gms.auth.api.Auth");
            addPlugin(PeppermintSocialPluginGooglePlus.plugin());

        } catch (ClassNotFoundException exception) {
            PeppermintLog.i("loadPlugins PeppermintSocialPluginPGSHelper ClassNotFoundException..");
        } catch (Exception e) {
            PeppermintLog.i("loadPlugins PeppermintSocialPluginPGSHelper Exception..");
        }

        try {
            Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginQQ");
            Class.forName("com.tencent.tauth.Tencent");
            addPlugin(PeppermintSocialPluginQQ.plugin());
        } catch (ClassNotFoundException exception) {
            PeppermintLog.i("loadPlugins ClassNotFoundException(QQ)..");
        } catch (Exception e) {
            PeppermintLog.i("loadPlugins Exception(QQ..");
        }

        try {
            Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginHuawei");
            Class.forName("com.huawei.hms.support.hwid.result.AuthHuaweiId");
            // Created by reflection through its no-argument constructor; failures such as a
            // missing constructor or an exception inside it land in the general catch below.
            addPlugin((PeppermintSocialPlugin) (Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginHuawei").getConstructor().newInstance()));
            PeppermintLog.i("loadPlugins Success - Huawei");
        } catch (ClassNotFoundException exception) {
            PeppermintLog.i("loadPlugins Exception - Huawei ClassNotFound : " + exception.toString());
        } catch(Exception e) {
            PeppermintLog.i("loadPlugins Exception - Huawei : " + e.toString());
        }

        try {
            // Xiaomi, OPPO and vivo are chosen by findAddedSocialLibs rather than class probes; if
            // it reports true but the class is absent, the exception is only logged.
            if (PeppermintUtil.findAddedSocialLibs("xiaomi")) {
                addPlugin((PeppermintSocialPlugin)(Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginXiaomi").getConstructor().newInstance()));
                PeppermintLog.i("loadPlugins Success - Xiaomi");
            }
        } catch (Exception exception) {
            PeppermintLog.i("loadPlugins Exception - Xiaomi : " + exception.toString());
        }

        try {
            if (PeppermintUtil.findAddedSocialLibs("oppo")) {
                addPlugin((PeppermintSocialPlugin)(Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginOppo").getConstructor().newInstance()));
                PeppermintLog.i("loadPlugins Success - OPPO");
            }
        } catch (Exception exception) {
            PeppermintLog.i("loadPlugins Exception - OPPO : " + exception.toString());
        }

        try {
            if (PeppermintUtil.findAddedSocialLibs("vivo")) {
                addPlugin((PeppermintSocialPlugin)(Class.forName("com.daldavel.peppermint.socialextension.PeppermintSocialPluginVivo").getConstructor().newInstance()));
                PeppermintLog.i("loadPlugins Success - VIVO");
            }
        } catch (Exception exception) {
            PeppermintLog.i("loadPlugins Exception - VIVO : " + exception.toString());
        }
    }

    /**
     * The first call runs loadPlugins; later calls return that same instance without reloading.
     */
    public static PeppermintSocialManager sharedInstance() {
        if (instance == null) {
            instance = new PeppermintSocialManager();
        }
        return instance;
    }

    /**
     * Gives null when no plugin was registered under that name, for example when its SDK was
     * absent.
     */
    public static PeppermintSocialPlugin pluginByName(String serviceName) {
        return sharedInstance().plugins.get(serviceName);
    }
}
