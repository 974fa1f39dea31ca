/*
 * Joins three strings by appending them to the given builder.
 */
package app.audio;

public abstract class StringConcat
{
  public static String concat(StringBuilder sb,String str1,String str2,String str3) {
    sb.append(str1);
    sb.append(str2);
    sb.append(str3);
    return sb.toString();
  }
}
