/*
 * Holds two public static, non-final int values, so any code may reassign them.
 */
package resources;

public abstract class LayoutIds {

    public static int layoutPrimary = 2130968620;
    public static int layoutSecondary = 2130969327;
}
