/*
 * Joins two strings, and Java concatenation turns a null argument into the text "null".
 */
package app.sip;

public abstract class StringConcat {
    public static String concat(String left, String right) {
        return left + right;
    }
}
