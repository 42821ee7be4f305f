/*
 * BigDecimal arithmetic that tolerates null, built on toBigDecimal, which turns null or unparsable
 * input into zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算工具：空值按 0 处理，不抛出异常
 */
public class NumberHelper {

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            // Other types go through their trimmed string: " 12.5 " gives 12.5, and "abc" gives 0.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    /** 除数为空或为 0 时结果为 0 */
    public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale, RoundingMode roundingMode) {
        // A zero divisor of any scale, such as 0.00, also gives 0, and a null dividend counts as
        // 0. Example: 10 / 3 at scale 2 with HALF_UP gives 3.33.
        if (b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return toBigDecimal(a).divide(b, scale, roundingMode);
    }

    public static boolean isNullZero(BigDecimal value) {
        // signum ignores scale, so 0.000 counts as zero.
        return value == null || value.signum() == 0;
    }

    public static int compareValue(Object a, Object b) {
        // compareTo ignores scale, so 1.0 and 1.00 compare equal, and null compares as zero.
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }
}
