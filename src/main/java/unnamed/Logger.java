/*
 * Gates all output on a flag that configure computes once: logging is on only if the flag file
 * exists at that moment. Each method checks the flag before it touches the log or the file. Until
 * configure runs, the flag is false and nothing is written.
 */
package unnamed;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The search bar library's log. It writes only when the flag file named in configure exists in the
 * log folder of the external storage; writeToFile then appends to files in that folder.
 */
public final class Logger {

    private static volatile boolean enabled;
    private static File logDir;

    private Logger() {
    }

    /**
     * @param flagFileName the file whose presence turns logging on
     * @param logPath      the log folder, relative to the external storage
     */
    public static void configure(String flagFileName, String logPath) {
        logDir = new File(Environment.getExternalStorageDirectory(), logPath);
        // Checked only here, so creating or deleting the file later changes nothing until
        // configure is called again.
        enabled = new File(logDir, flagFileName).exists();
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void writeToFile(String fileName, String tag, String msg) {
        if (!enabled) {
            return;
        }
        try {
            // true opens the file in append mode, so each call adds one timestamped line and keeps
            // the earlier ones.
            FileWriter writer = new FileWriter(new File(logDir, fileName), true);
            try {
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + " " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Write failures are only logged as warnings and never thrown to the caller.
            Log.w(tag, "can't write the log file " + fileName, e);
        }
    }
}
