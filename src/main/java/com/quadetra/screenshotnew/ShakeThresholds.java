package com.quadetra.screenshotnew;

/**
 * Bounds of sett_shake_threshold1: how far, in m/s², the acceleration must rise above gravity.
 */
public final class ShakeThresholds {
    public static final int MIN = 5;
    public static final int MAX = 30;
    public static final int DEFAULT = 12;
}
