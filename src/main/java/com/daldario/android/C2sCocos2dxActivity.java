package com.daldario.android;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The Cocos2d-x game's activity. Once the game has shown its first scene it says so, and the Play
 * Games start-up sign-in (GpgsStartupActivity) may go on.
 */
public class C2sCocos2dxActivity extends Cocos2dxActivity {
    private boolean readyForGpgsStartup;

    public boolean isReadyForGpgsStartup() {
        return readyForGpgsStartup;
    }

    /** Called by the game once its first scene is up. */
    public void setReadyForGpgsStartup() {
        runOnUiThread(() -> {
            readyForGpgsStartup = true;
            GpgsStartupActivity.onGameReady(this);
        });
    }
}
