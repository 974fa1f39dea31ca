/*
 * Holds two public static, non-final int values, so any code may reassign them.
 */
package resources;

public abstract class DrawableIds {

    public static int drawablePrimary = 2131165288;
    public static int drawableSecondary = 2131165289;
}
