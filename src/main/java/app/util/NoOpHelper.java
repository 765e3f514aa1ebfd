/*
 * Static apply takes a zip path and a library path and does nothing with them.
 */
package app.util;

public class NoOpHelper {
    public static void apply(String zipPath, String jarLibPath) {
    }
}
