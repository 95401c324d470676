/*
 * Static logging facade. One volatile flag gates every call, and each message goes through
 * String.valueOf, so a null message is logged as the text null.
 */
package ru.yandex.common.util;

/**
 * Switchable front over android.util.Log. Logging is off until enable() is called.
 */
public final class Log {

    /**
     * volatile, so an enable() on one thread is seen by logging calls on any other; nothing
     * switches it back off.
     */
    private static volatile boolean enabled = false;

    private Log() {
    }

    public static void enable() {
        enabled = true;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (enabled) {
            android.util.Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (enabled) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
