/*
 * Stand-in for Play Games Services v2, a sign-in service that is not served: only the members this
 * SDK calls. The player is signed out; fire-and-forget calls and game-stats events are recorded.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        PlayGames.record("isAuthenticated: the player is signed out");
        return Tasks.forResult(new AuthenticationResult(false));
    }

    public Task<AuthenticationResult> signIn() {
        return PlayGames.signInRequired();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return PlayGames.signInRequired();
    }
}
