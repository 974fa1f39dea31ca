/*
 * Returns the character offsetFromEnd places from the end, so an offset of 1 gives the last
 * character.
 */
package app.audio;

public abstract class StringTail {
    public static char charFromEnd(String s, int offsetFromEnd) {
        return s.charAt(s.length() - offsetFromEnd);
    }
}
