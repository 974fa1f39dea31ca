package app.metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads and clears the device log through the logcat tool.
 */
public abstract class LogcatUtils {

    /** The log down to the given severity (Verbose ... Error); empty when logcat can't be run. */
    public static CharSequence readLogcat(String severity) {
        StringBuilder log = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "*:" + severity.charAt(0)});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            log.append("logcat not available: ").append(e.getMessage()).append('\n');
        }
        return log;
    }

    public static void clearLogcat() {
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
