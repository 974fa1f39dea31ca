/*
 * Holds a static method that takes no arguments and has no effect.
 */
package app.audio;

public abstract class NoOpHelper {
    public static void noOp() {}
}
