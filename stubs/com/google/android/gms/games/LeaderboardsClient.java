/*
 * Stand-in for Play Games Services v2, a sign-in service that is not served: only the members this
 * SDK calls. The player is signed out; fire-and-forget calls and game-stats events are recorded.
 */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) {
        PlayGames.record("submitScore " + leaderboardId + " " + score);
    }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) {
        return PlayGames.signInRequired();
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return PlayGames.signInRequired();
    }
}
