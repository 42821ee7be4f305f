/*
 * Looks up an exchange rate in two steps. getExRateTable finds the rate table for an organisation,
 * and getExChangeRate then loads that table by id and scans its rate rows.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 汇率：组织的汇率表 bd_exratetable（org 组织，分录 rateentry：fromcurrency 原币、tocurrency 目标币、effectdate 生效日期、
 * excval 汇率，即 1 原币折合的目标币）。取生效日期不晚于业务日期的最新汇率；同币别或找不到汇率时为 1。
 */
public class CurrencyHelper {

    public static final String EXRATE_TABLE = "bd_exratetable";

    public static DynamicObject getExRateTable(long orgId) {
        // Loads only the id field; the result is null when the organisation has no table.
        return BusinessDataServiceHelper.loadSingle(EXRATE_TABLE, "id", new QFilter[]{new QFilter("org", "=", orgId)});
    }

    public static BigDecimal getExChangeRate(long fromCurrencyId, long toCurrencyId, long exRateTableId, Date date) {
        // The same currency returns at once, without any load.
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        DynamicObject table = BusinessDataServiceHelper.loadSingle(exRateTableId, EXRATE_TABLE);
        BigDecimal rate = BigDecimal.ONE;
        Date latest = null;
        // A missing table also yields rate 1.
        if (table == null) {
            return rate;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("rateentry")) {
            Date effectDate = row.getDate("effectdate");
            // A row qualifies when both currencies match, it has an effective date, and that date
            // is not after the business date; any date qualifies when the business date is null. A
            // strictly later date replaces the kept row, so the first row wins on equal dates.
            // Example: rows effective on day 10 at 7.0 and on day 40 at 7.2, with business day 30,
            // give 7.0.
            if (row.getLong("fromcurrency") == fromCurrencyId && row.getLong("tocurrency") == toCurrencyId && effectDate != null
                    && (date == null || !effectDate.after(date)) && (latest == null || effectDate.after(latest))) {
                latest = effectDate;
                rate = row.getBigDecimal("excval");
            }
        }
        // The rate stays 1 when no row qualifies.
        return rate;
    }
}
