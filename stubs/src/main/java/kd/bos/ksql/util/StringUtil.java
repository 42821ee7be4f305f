// Stand-in for the platform class kd.bos.ksql.util.StringUtil: a null-safe emptiness test.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
