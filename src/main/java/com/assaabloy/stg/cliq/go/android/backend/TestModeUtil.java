/*
 * Holds one process-wide static flag, off at start, that beginTestMode sets and endTestMode
 * clears.
 */
package com.assaabloy.stg.cliq.go.android.backend;

public final class TestModeUtil {

    private static boolean testMode = false;

    private TestModeUtil() {
    }

    public static void beginTestMode() {
        testMode = true;
    }

    public static void endTestMode() {
        testMode = false;
    }

    public static boolean isTestMode() {
        return testMode;
    }
}
