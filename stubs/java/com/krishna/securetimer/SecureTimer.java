// Stand-in for SecureTimer (com.krishna.securetimer), which no registry serves. The library
// gives a clock that does not follow changes to the device's time setting; this stand-in has no
// time source of its own and reads the device clock.
package com.krishna.securetimer;

import android.content.Context;

public class SecureTimer {

    private SecureTimer() {
    }

    public static SecureTimer with(Context context) {
        return new SecureTimer();
    }

    /** The device clock needs no synchronisation, so there is nothing to start. */
    public void initialize() {
    }

    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
