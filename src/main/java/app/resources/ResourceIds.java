/*
 * Holds three static int resource IDs, declared non-final so they can be reassigned.
 */
package app.resources;

/**
 * Application resource ID constants.
 */
public abstract class ResourceIds {

    public static int primaryResId = 0x7f090123;
    public static int secondaryResId = 0x7f09024b;
    public static int tertiaryResId = 0x7f0902bd;

}
