/* Stand-in for the age-signals service's answer (see AgeSignalsManager). */
package com.google.android.play.agesignals;

public class AgeSignalsResult {
    public static final int USER_STATUS_UNKNOWN = 4;

    private final int userStatus;

    private AgeSignalsResult(int userStatus) {
        this.userStatus = userStatus;
    }

    static AgeSignalsResult unknown() {
        return new AgeSignalsResult(USER_STATUS_UNKNOWN);
    }

    public int getUserStatus() {
        return userStatus;
    }

    public Integer getAgeLower() {
        return null;
    }

    public Integer getAgeUpper() {
        return null;
    }

    public String getMostRecentApprovalDate() {
        return null;
    }

    public String getInstallId() {
        return null;
    }
}
