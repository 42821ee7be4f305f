/*
 * Formats one amount as plain text, cut to the currency's amount precision.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额显示：按币别金额精度截取（无币别时 2 位）
 */
public class CurrencyFormatUtil {

    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        // Example: a null amount becomes zero through NumberHelper. DOWN truncates toward zero, so
        // 12.349 gives 12.34 and -12.349 gives -12.34, and toPlainString avoids exponent form.
        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
        return NumberHelper.toBigDecimal(amount).setScale(amtPrecision, RoundingMode.DOWN).toPlainString();
    }
}
