/*
 * Submit-time checks for change bills and supplementary agreements, each returning a
 * ContractValidateResult built from a flag and a message. The total check sums the plan rows for
 * the given direction and compares the sum with the latest contract total, rounding both first
 * when a currency is given. The row checks load the linked pay or collect item of each plan row
 * and compare amounts. Nothing is written.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * 合同关联单据（变更单、补充协议）提交校验
 * <p>
 * 规则：
 * 计划含税金额合计（付款 payamountoftax / 收款 incomeamountoftax）须等于最新含税合同总金额，最新金额为空按 0 计；
 * 传入币别时两边先按币别金额精度四舍五入再比较；
 * 计划行含税金额不得小于所关联条目（conplanitemid）的已申请金额（含在途）appliedcomamt，
 * 不满足的行逐行提示，每行提示后带一个换行符（调用方可去掉末尾字符）。
 */
public class ContractRelationBillValidateHelper {

    /**
     * 校验计划含税金额合计与最新含税合同总金额是否一致（按币别金额精度）
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
                                                                  DynamicObjectCollection planEntries, String payDirection) {
        if (currency == null) {
            // Without a currency, the unrounded comparison is used.
            return checkOriginalOfTaxAmount(latestAmountOfTax, planEntries, payDirection);
        }
        int amtPrecision = currency.getInt("amtprecision");
        BigDecimal latestAmount = latestAmountOfTax == null ? BigDecimal.ZERO : latestAmountOfTax;
        BigDecimal sumAmount = sumPlanAmount(planEntries, payDirection);
        // Example: at precision 2, a latest amount of 100.005 rounds to 100.01 while a sum of
        // 100.00 stays, so the check fails.
        return buildOriginalOfTaxAmountResult(latestAmount.setScale(amtPrecision, RoundingMode.HALF_UP),
                sumAmount.setScale(amtPrecision, RoundingMode.HALF_UP), payDirection);
    }

    /**
     * 校验计划含税金额合计与最新含税合同总金额是否一致
     */
    public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax,
                                                                  DynamicObjectCollection planEntries, String payDirection) {
        BigDecimal latestAmount = latestAmountOfTax == null ? BigDecimal.ZERO : latestAmountOfTax;
        // No rounding here; compareTo ignores scale, so 100 and 100.00 still match.
        return buildOriginalOfTaxAmountResult(latestAmount, sumPlanAmount(planEntries, payDirection), payDirection);
    }

    /**
     * 校验付款计划含税金额不小于付款条目已申请金额（含在途）
     */
    public static ContractValidateResult checkPayAmount(DynamicObjectCollection planEntries) {
        StringBuilder msg = new StringBuilder();
        // An index loop, because the message names the row position.
        for (int i = 0; i < planEntries.size(); i++) {
            DynamicObject planEntry = planEntries.get(i);
            long payItemId = planEntry.getLong("conplanitemid");
            // Zero means the row has no linked item, so the row is skipped.
            if (payItemId == 0L) {
                continue;
            }
            // One load per linked row.
            DynamicObject payItem = BusinessDataServiceHelper.loadSingle(payItemId, "pmbs_contractpayitem");
            if (payItem == null) {
                // A linked item that cannot be found is skipped.
                continue;
            }
            // Equal amounts pass. Example: a plan amount of 500 against 600 applied adds a
            // message.
            if (planEntry.getBigDecimal("payamountoftax").compareTo(payItem.getBigDecimal("appliedcomamt")) < 0) {
                // Row numbers in the message are one-based.
                msg.append(String.format(ResManager.loadKDString("付款计划第%s项，含税金额小于该项已申请金额（含在途）。",
                        "ContractRelationBillValidateHelper_2", "pmgt-pmct-business"), i + 1)).append('\n');
            }
        }
        // The flag is true exactly when at least one row failed.
        return new ContractValidateResult(msg.length() > 0, msg.toString());
    }

    /**
     * 校验收款计划含税金额不小于收款条目已请款金额（含在途）
     */
    public static ContractValidateResult checkCollectAmount(DynamicObjectCollection planEntries) {
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < planEntries.size(); i++) {
            DynamicObject planEntry = planEntries.get(i);
            long collectItemId = planEntry.getLong("conplanitemid");
            if (collectItemId == 0L) {
                continue;
            }
            // Same rules as checkPayAmount, applied to the collect item entity and the income
            // amount field.
            DynamicObject collectItem = BusinessDataServiceHelper.loadSingle(collectItemId, "pmbs_contractcollectitem");
            if (collectItem == null) {
                continue;
            }
            if (planEntry.getBigDecimal("incomeamountoftax").compareTo(collectItem.getBigDecimal("appliedcomamt")) < 0) {
                msg.append(String.format(ResManager.loadKDString("收款计划第%s项，含税金额小于该项已请款金额（含在途）。",
                        "ContractRelationBillValidateHelper_3", "pmgt-pmct-business"), i + 1)).append('\n');
            }
        }
        return new ContractValidateResult(msg.length() > 0, msg.toString());
    }

    private static BigDecimal sumPlanAmount(DynamicObjectCollection planEntries, String payDirection) {
        // Any direction other than out, including null, sums the income field.
        String amountField = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "payamountoftax" : "incomeamountoftax";
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject planEntry : planEntries) {
            sumAmount = sumAmount.add(planEntry.getBigDecimal(amountField));
        }
        return sumAmount;
    }

    private static ContractValidateResult buildOriginalOfTaxAmountResult(BigDecimal latestAmount, BigDecimal sumAmount,
                                                                         String payDirection) {
        // Equal totals give a false flag and an empty message.
        if (latestAmount.compareTo(sumAmount) == 0) {
            return new ContractValidateResult(false, "");
        }
        // Only the message text differs by direction.
        if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
            return new ContractValidateResult(true, ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
                    "ContractRelationBillValidateHelper_0", "pmgt-pmct-business"));
        }
        return new ContractValidateResult(true, ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
                "ContractRelationBillValidateHelper_1", "pmgt-pmct-business"));
    }
}
