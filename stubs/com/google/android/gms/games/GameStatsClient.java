/*
 * Stand-in for Play Games Services v2, a sign-in service that is not served: only the members this
 * SDK calls. The player is signed out; fire-and-forget calls and game-stats events are recorded.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import java.util.ArrayList;
import java.util.List;

public class GameStatsClient {
    /** Events recorded and not yet uploaded, and those uploaded, in order. */
    public static final List<PlayerGameEvent> pending = new ArrayList<>();
    public static final List<PlayerGameEvent> uploaded = new ArrayList<>();

    public void recordEvent(PlayerGameEvent event) {
        pending.add(event);
        PlayGames.record("recorded " + event);
    }

    public void recordEvents(List<PlayerGameEvent> events) {
        pending.addAll(events);
        PlayGames.record("recorded " + events);
    }

    public void requestEventsUpload() {
        PlayGames.record("uploaded " + pending.size() + " event(s) " + pending);
        uploaded.addAll(pending);
        pending.clear();
    }
}
