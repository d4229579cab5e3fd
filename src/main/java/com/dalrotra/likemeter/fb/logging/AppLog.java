package com.dalrotra.likemeter.fb.logging;

/**
 * Logger whose calls do nothing in this build.
 */
public final class AppLog {

    /**
     * Every method body is empty, so no arguments are checked or used.
     */
    public static void logDebug(final String tag, final String msg) {
    }

    public static void logInfo(final String tag, final String msg) {
    }

    public static void logError(final String tag, final Throwable e) {
    }

}
