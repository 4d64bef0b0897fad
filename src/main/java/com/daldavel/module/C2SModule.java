package com.daldavel.module;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/**
 * Base of the modules that a native game calls with JSON. Results of a call made without a
 * completion handler go to the game's delegate.
 */
public abstract class C2SModule {

    public interface C2SModuleDelegate {
        void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
    }

    // Whole numbers stay whole, so "42" and 42 read the same through getString.
    public static Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /** Set by the game before its first call. */
    public static C2SModuleDelegate delegate;

    protected static C2SModule googleHelper;

    /** The signed-in player as the game's social module knows it; vid stays null until sign-in. */
    public static class C2SModuleSocial {
        public String vid;
    }

    public static C2SModuleSocial social = new C2SModuleSocial();

    public abstract void onStartInternal();

    public abstract void onPauseInternal();

    public abstract void onResumeInternal();

    public abstract void onRestartInternal();

    public abstract void onStopInternal();

    public abstract void onActivityResultInternal(int requestCode, int resultCode, Intent data);

    public abstract void onWindowFocusChangedInternal(boolean hasFocus);

    public abstract void onNewIntentInternal(Intent newIntent);

    public abstract void onDestroyInternal();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
