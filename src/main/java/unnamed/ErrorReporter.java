/*
 * Logs an error's text through Logger.e, so it appears only when logging is on.
 */
package unnamed;

public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        Logger.e("[YSearchLib:ErrorReporter]", String.valueOf(error));
    }
}
