/*
 * A plain data holder whose package-private fields are filled by PerformBillInfoBuilder in the
 * same package; until set, id reads 0 and the others read null.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算执行单据信息，由 PerformBillInfoBuilder 构建
 */
public class PerformBillInfo {

    String formBillId;
    String billNo;
    String billName;
    DynamicObject creator;
    Date createDate;
    DynamicObject auditor;
    Date auditDate;
    long id;
    String contractId;
    PerformAmountTypeEnum amountType;
    DynamicObject contractCurrency;
}
