/*
 * Stand-in for the platform's age-signals service (not served): it answers as the service does for
 * a player whose age it does not know.
 */
package com.google.android.play.agesignals;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AgeSignalsManager {
    private AgeSignalsManager() {}

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }

    public Task<AgeSignalsResult> checkAgeSignals() {
        return Tasks.forResult(AgeSignalsResult.unknown());
    }

    /** The player has no range to share, so nothing changes. */
    public Task<AgeSignalsResult> showUpdatePermission(Activity activity, String packageName) {
        return Tasks.forResult(AgeSignalsResult.unknown());
    }
}
