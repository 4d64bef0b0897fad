package com.galvivo.v1.base;

import java.util.Date;

/** The time the v1 SDK goes by: the device's clock. */
public class HIVETime {
    public static Date HIVEGetHIVETimeTimestamp() {
        return new Date();
    }
}
