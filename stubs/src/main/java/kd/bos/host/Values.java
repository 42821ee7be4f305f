// Part of the host stand-in (not a platform class): the value conversions and comparisons that the platform's
// getters and filters make.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;

public final class Values {

    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    public static boolean isEmpty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    public static Long toLong(Object v) {
        if (v instanceof DataEntityBase) {
            return toLong(((DataEntityBase) v).getPkValue());
        }
        if (isEmpty(v) || v instanceof Boolean) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isEmpty(v) || v instanceof Boolean || v instanceof DataEntityBase) {
            return null;
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (isEmpty(v)) {
            return null;
        }
        String text = v.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String toText(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) v);
        }
        if (v instanceof DataEntityBase) {
            return toText(((DataEntityBase) v).getPkValue());
        }
        return v.toString();
    }

    /** Compares a stored value with a filter value across types; null when they can't be ordered. */
    public static Integer compare(Object a, Object b) {
        if (a instanceof DataEntityBase) {
            a = ((DataEntityBase) a).getPkValue();
        }
        if (b instanceof DataEntityBase) {
            b = ((DataEntityBase) b).getPkValue();
        }
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b) ? 0 : null;
        }
        try {
            if (a instanceof Number || b instanceof Number) {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return toDate(a).compareTo(toDate(b));
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return toBoolean(a) == toBoolean(b) ? 0 : 1;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }
}
