package app.audio;

/** Appends the value and suffix to the message, then logs it through the context. */
public abstract class LogHelper {
    public static void appendAndLog(int value, StringBuilder message, String suffix, AppContext context, int level, boolean flag) {
        message.append(value).append(suffix);
        if (context != null) context.log(level, message.toString(), flag);
    }
}
