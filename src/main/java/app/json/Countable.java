/*
 * Declares a single-method interface whose implementers report an integer count.
 */
package app.json;

public interface Countable {

    int count();
}
