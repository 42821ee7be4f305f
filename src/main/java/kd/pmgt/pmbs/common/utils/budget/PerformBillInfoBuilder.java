/*
 * A fluent builder: each setter writes one field of a single PerformBillInfo and returns this, so
 * calls chain in any order and unset fields keep their defaults.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算执行单据信息构建器
 */
public class PerformBillInfoBuilder {

    /**
     * Created once per builder; build returns this same instance each time, so setters called
     * after build still change the object already returned.
     */
    private final PerformBillInfo info = new PerformBillInfo();

    public PerformBillInfoBuilder formBillId(String formBillId) {
        info.formBillId = formBillId;
        return this;
    }

    public PerformBillInfoBuilder billNo(String billNo) {
        info.billNo = billNo;
        return this;
    }

    public PerformBillInfoBuilder billName(String billName) {
        info.billName = billName;
        return this;
    }

    public PerformBillInfoBuilder creator(DynamicObject creator) {
        info.creator = creator;
        return this;
    }

    public PerformBillInfoBuilder createDate(Date createDate) {
        info.createDate = createDate;
        return this;
    }

    public PerformBillInfoBuilder auditor(DynamicObject auditor) {
        info.auditor = auditor;
        return this;
    }

    public PerformBillInfoBuilder auditDate(Date auditDate) {
        info.auditDate = auditDate;
        return this;
    }

    public PerformBillInfoBuilder id(long id) {
        // A primitive long, so an id that is never set reads as 0.
        info.id = id;
        return this;
    }

    public PerformBillInfoBuilder contractId(String contractId) {
        info.contractId = contractId;
        return this;
    }

    public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
        info.amountType = amountType;
        return this;
    }

    public PerformBillInfoBuilder contractCurrency(DynamicObject contractCurrency) {
        info.contractCurrency = contractCurrency;
        return this;
    }

    public PerformBillInfo build() {
        // No check or copy is made here; the result carries whatever fields were set.
        return info;
    }
}
