package com.galvivo.v1.impl;

/** The v1 analytics: the steps of the user-entry funnel. */
public class AnalyticsImpl {
    public enum FunnelsTrack {
        PROMOTION_BANNER(600);

        private final int value;

        FunnelsTrack(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
