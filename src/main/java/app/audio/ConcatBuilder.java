/*
 * Appends five strings in order to a new StringBuilder that callers may keep extending; a null
 * argument appends "null".
 */
package app.audio;

public abstract class ConcatBuilder {
    public static StringBuilder concatFive(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5);
    }
}
