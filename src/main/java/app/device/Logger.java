package app.device;

/**
 * Every method is a no-op, so messages passed here, including account uuids, go nowhere.
 */
public class Logger {

    /**
     * Logging is disabled; does nothing.
     *
     * @param message message
     */
    public static void logMessage(String message) {
    }

    /**
     * Logging is disabled; does nothing.
     *
     * @param message message
     */
    public static void logError(String message, String errorMessage, Exception exception)  {
    }

    /**
     * Logging is disabled; does nothing.
     *
     * @param message message
     */
    public static void log(String builder, String message) {
    }
}
