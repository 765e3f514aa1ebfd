package app.cookiesync;

// Logging is disabled: every method is a no-op.
public class Logger {
    public static void log(String tag, String message) {
    }

    public static void logMessage(String message) {
    }

    public static void logError(String tag, String message, Exception e) {
    }
}
