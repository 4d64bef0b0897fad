/*
 * Stand-in for Play Games Services v2, a sign-in service that is not served: only the members this
 * SDK calls. The player is signed out; fire-and-forget calls and game-stats events are recorded.
 */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    public void reveal(String id) {
        PlayGames.record("reveal " + id);
    }

    public Task<Void> revealImmediate(String id) {
        return PlayGames.signInRequired();
    }

    public void unlock(String id) {
        PlayGames.record("unlock " + id);
    }

    public Task<Void> unlockImmediate(String id) {
        return PlayGames.signInRequired();
    }

    public void increment(String id, int numSteps) {
        PlayGames.record("increment " + id + " by " + numSteps);
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return PlayGames.signInRequired();
    }

    public Task<Intent> getAchievementsIntent() {
        return PlayGames.signInRequired();
    }
}
