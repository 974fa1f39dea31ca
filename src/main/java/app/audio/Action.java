/*
 * Abstract base for a task whose only contract is a parameterless run method.
 */
package app.audio;

public abstract class Action {
    public abstract void run();
}
