/*
 * Number conversions where null or blank input yields zero.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 类型转换工具：空值按 0 处理
 */
public class TypeUtils {

    public static double StringToDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Non-blank non-numbers are parsed after trimming; Double.parseDouble throws
        // NumberFormatException for non-numeric text.
        return isBlank(value) ? 0.0 : Double.parseDouble(value.toString().trim());
    }

    public static int nullToInt(Object value) {
        if (value instanceof Number) {
            // intValue truncates, so 3.9 gives 3, while the string "3.9" goes to Integer.parseInt,
            // which throws for it.
            return ((Number) value).intValue();
        }
        return isBlank(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
