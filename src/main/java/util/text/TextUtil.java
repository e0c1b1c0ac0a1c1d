/*
 * Static string-building helpers. The capacity arguments only presize the StringBuilder and do not
 * limit the result's length.
 */
package util.text;

import org.xmlpull.v1.XmlPullParser;

public class TextUtil {
    static public int lengthPlus(String base, int delta) {
        // String.valueOf turns null into "null", so lengthPlus(null, 2) returns 6.
        return delta + String.valueOf(base).length();
    }

    static public String concatWithInt(int capacity, String s, int k) {
        return new StringBuilder(capacity).append(s).append(k).toString();
    }

    static public String joinMixed(int capacity, String s1, int k1, String s2, int k2) {
        return new StringBuilder(capacity).append(s1).append(k1).append(s2).append(k2).toString();
    }

    static public String joinStrings(int capacity, String s1, String s2, String s3) {
        return new StringBuilder(capacity).append(s1).append(s2).append(s3).toString();
    }

    static public String concat(String s1, String s2) {
        return s1 + s2;
    }

    /**
     * Appends to the caller's builder, so the returned string is the whole builder content, not
     * just the two appended parts.
     */
    static public String appendPosition(XmlPullParser parser, StringBuilder sb, String s) {
        sb.append(parser.getPositionDescription());
        sb.append(s);
        return sb.toString();
    }

    static public StringBuilder appendAll(int capacity, String s1, String s2, String s3, String s4) {
        return new StringBuilder(capacity).append(s1).append(s2).append(s3).append(s4);
    }

    static public StringBuilder newBuilder(String str) {
        // Returns the builder rather than a string, so callers can keep chaining appends, as
        // VpnConfig.toString does.
        return new StringBuilder().append(str);
    }
}
