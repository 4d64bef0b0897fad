/*
 * Stand-in for Play Games Services v2, a sign-in service that is not served: only the members this
 * SDK calls. The player is signed out; fire-and-forget calls and game-stats events are recorded.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        PlayGames.record("initialized");
    }
}
