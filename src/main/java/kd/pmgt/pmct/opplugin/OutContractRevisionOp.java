/*
 * Handles audit and unaudit for outgoing contract revision bills and checks them on submit and
 * unaudit. On audit, each revision writes a fund plan change record, but only when its contract
 * already has manual pay items sourced from a pay plan. It then saves contract pay items with the
 * MODIFY source. On unaudit, each revision's pay plan rows go to UnAuditHelper to restore earlier
 * version data. Validators check two things on submit: the listing parent structure and the pay
 * plan amounts. On unaudit, they compare cumulative payment apply and settlement totals with the
 * bill's source amount, under the contract type's control mode.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class OutContractRevisionOp extends AbstractOperationServicePlugIn {

  /**
   * One helper instance is kept per plugin object and reused for every audited entity in
   * generateFundPlanChangeObj.
   */
  protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();

  /**
   * This key, and the unaudit key below, are matched in beginOperationTransaction; any other
   * operation key does nothing there.
   */
  public static final String OPERATION_AUDIT = "audit";

  public static final String OPERATION_UNAUDIT = "unaudit";


  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add("org");
    e.getFieldKeys().add("revisionoftaxamount");
    e.getFieldKeys().add("contract");
    e.getFieldKeys().add("project");
    e.getFieldKeys().add("currency");
    e.getFieldKeys().add("stdcurrency");
    e.getFieldKeys().add("exchangerate");
    e.getFieldKeys().add("createtime");
    e.getFieldKeys().add("isbasedonlist");
    e.getFieldKeys().add("kapianentry");
    e.getFieldKeys().add("entryentity");
    e.getFieldKeys().add("superlistingid");
    e.getFieldKeys().add("newlistingid");
    e.getFieldKeys().add("subchangetype");
    e.getFieldKeys().add("hsbgje");
    e.getFieldKeys().add("oftax");
    e.getFieldKeys().add("billno");
    e.getFieldKeys().add("billname");
    e.getFieldKeys().add("creator");
    e.getFieldKeys().add("auditor");
    e.getFieldKeys().add("auditdate");
    e.getFieldKeys().add("id");
    e.getFieldKeys().add("latestamountoftax");
    e.getFieldKeys().add("conplanitemid");
    e.getFieldKeys().add("changepayplanentry");
    e.getFieldKeys().add("supplier");
    e.getFieldKeys().add("paytype");
    e.getFieldKeys().add("payfeq");
    e.getFieldKeys().add("payway");
    e.getFieldKeys().add("paypercent");
    e.getFieldKeys().add("payamountoftax");
    e.getFieldKeys().add("planpaytime");
    e.getFieldKeys().add("seq");
    e.getFieldKeys().add("remarks");
    e.getFieldKeys().add("srcamountoftax");
    e.getFieldKeys().add("nodesetting");
    e.getFieldKeys().add("ctrlstrategy");
    e.getFieldKeys().add("nodesettingsource");
    e.getFieldKeys().add("taskcompletestate");
  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    String operationKey = e.getOperationKey();
    DynamicObject[] dataEntities = e.getDataEntities();
    for (DynamicObject dataEntity : dataEntities) {
      switch (operationKey) {
        case OPERATION_AUDIT:
          createFundPlanChangeObj(dataEntity);
          ContractPayItemHelper.save(dataEntity, PayPlanSourceEnum.MODIFY);
          break;
        case OPERATION_UNAUDIT:
          rollBackContractPayItem(dataEntity);
          break;
        default:
          break;
      }
    }

  }

  /**
   * The bill is reloaded by primary key with the full revision entity type, so that the
   * changepayplanentry rows passed to UnAuditHelper.updateLastVersionData are complete.
   */
  private void rollBackContractPayItem(DynamicObject dataEntity) {
    DynamicObject bill =
        BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
            EntityMetadataCache.getDataEntityType("pmct_outcontractrevision"));

    DynamicObject contract = bill.getDynamicObject("contract");
    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
        EntityMetadataCache.getDataEntityType("pmct_outcontract"));
    DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("changepayplanentry");
    UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
  }

  private void createFundPlanChangeObj(DynamicObject dataEntity) {
    DynamicObject curOutRevision = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
        "pmct_outcontractrevision");
    DynamicObject contract = curOutRevision.getDynamicObject("contract");
    QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
    QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
    QFilter sourceFilter =
        new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
    // The select list is empty because only the number of matching items is used.
    DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "",
        new QFilter[] {contractFilter, autogenFilter, sourceFilter});

    if (payItems.length > 0) {
      generateFundPlanChangeObj(curOutRevision);
    }

  }

  /**
   * The change entry is built from four inputs: the revision id as source, its contract id, change
   * type MODIFY and the revision's change pay plan rows. It is then saved with its own save call
   * inside the running transaction.
   */
  private void generateFundPlanChangeObj(DynamicObject curOutRevision) {
    Object sourceId = curOutRevision.getPkValue();
    Object contractId = ((DynamicObject) curOutRevision.get("contract")).getPkValue();
    String changeType = PayPlanSourceEnum.MODIFY.getValue();
    DynamicObjectCollection changePayPlans = curOutRevision.getDynamicObjectCollection("changepayplanentry");
    DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId,contractId,
        changeType, changePayPlans.toArray(new DynamicObject[0]),
        "pmct_outcontractrevision", true);
    // sourcebillid is set explicitly to the revision's primary key after the helper builds the
    // object.
    fundPlanChangeObj.set("sourcebillid", curOutRevision.getPkValue());
    SaveServiceHelper.save(new DynamicObject[] {fundPlanChangeObj});
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.getValidators().add(new ContractRelationBillUnAuditValidator());
    // 提交、反审核校验
    e.getValidators().add(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
          String key = this.getOperateKey();
          DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
          // A revision without a contract gets neither the submit checks nor the unaudit checks of
          // this validator.
          if (contract == null) {
            continue;
          }
          // On submit, both the listing check and the pay item check run, so one entity can
          // collect errors from each.
          if (StringUtils.equals("submit", key)) {
            // 提交
            this.validateListing(dataEntity);
            checkContractPayItem(dataEntity);
          } else if (StringUtils.equals("unaudit", key)) {
            this.validatePaymentApplyAmount(dataEntity);
            this.validateSettleAmount(dataEntity);
          }
        }

      }

      // Nothing is checked when the change pay plan entry is empty. For contracts that are not
      // opened, the original tax amount check runs first against latestamountoftax with the OUT
      // direction. An error there returns early, so checkPayAmount is then skipped.
      private void checkContractPayItem(ExtendedDataEntity dataEntity) {

        DynamicObject curDataEntity = dataEntity.getDataEntity();

        // 付款计划明细
        DynamicObjectCollection changePayPlanEntry =
            curDataEntity.getDynamicObjectCollection("changepayplanentry");
        // 合同
        DynamicObject contract = curDataEntity.getDynamicObject("contract");
        // The contract is reloaded from pmct_outcontract to read its openedcontract flag.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        if (!changePayPlanEntry.isEmpty()) {
          BigDecimal latestAmountOfTax =
              (BigDecimal) dataEntity.getValue("latestamountoftax");
          ContractValidateResult result;
          if (!isOpenedContract) {
            result = ContractRelationBillValidateHelper
                .checkOriginalOfTaxAmount(curDataEntity.getDynamicObject("currency"),
                    latestAmountOfTax, changePayPlanEntry, PayDirectionEnum.OUT.getValue());
            if (result.error()) {
              this.addErrorMessage(dataEntity, result.getMsg());
              return;
            }
          }
          result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
          if (result.error()) {
            // The last character of the helper's message is cut off before it is added as the
            // error.
            this.addErrorMessage(dataEntity,
                result.getMsg().substring(0, result.getMsg().length() - 1));
          }
        }
      }

      // 校验清单相关
      private void validateListing(ExtendedDataEntity dataEntity) {
        // Cards are the kapianentry rows. Within each card, every row with change type 3 must have
        // its newlistingid named as superlistingid by some row of type 2 or 3 in the same card.
        // For example, a card whose row 1 is type 3 with newlistingid 100 passes only if a type 2
        // or 3 row in that card has superlistingid 100. Otherwise the error cites card 1, row 1.
        DynamicObject contractRevision = dataEntity.getDataEntity();
        int index = 1;
        DynamicObjectCollection cardEntryEntity = contractRevision.getDynamicObjectCollection("kapianentry");
        for (DynamicObject cardEntryObj : cardEntryEntity) {
          DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
          // 变更类型为 2 或 3 的行所指向的上级清单ID
          HashSet<Long> superListingIds = new HashSet<>(16);
          for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject listingEntryObj = entryCollection.get(i);
            int subchangetype = TypeUtils.nullToInt(listingEntryObj.get("subchangetype"));
            if (subchangetype == 2 || subchangetype == 3) {
              long superListingId = listingEntryObj.getLong("superlistingid");
              superListingIds.add(superListingId);
            }
          }
          // The second pass starts only after the full set is built, so a child row may appear
          // before or after its parent row.
          for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject listingEntry = entryCollection.get(i);
            int subchangetype = TypeUtils.nullToInt(listingEntry.get("subchangetype"));
            if (subchangetype == 3) {
              long listingId = listingEntry.getLong("newlistingid");
              if (!superListingIds.contains(listingId)) {
                this.addErrorMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString(
                            "变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。",
                            "OutContractRevisionOp_1", "pmgt-pmct-opplugin", new Object[0]),
                        index, i + 1));
              }
            }
          }
          // index is the 1-based card number in the message and advances for every card, whether
          // or not it had errors.
          index++;
        }
      }

      // Payment apply entries for this contract in unchecked or checked status are summed by
      // applyoftaxamount and compared with the revision's srcamountoftax. For example, a sum of
      // 120 against 100 gives a warning under REMINDCONTROL and an error under STRICTCONTROL. A
      // sum equal to the source amount passes, and other control values add nothing.
      private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
        DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        // The contract type is loaded from pmct_conttype to read its payment apply control
        // setting. NOTCONTROL skips the check.
        DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
            "pmct_conttype");
        String amountControl = contType.getString("ammountcontrolapply");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
          return;
        }
        QFilter contractFilter =
            new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "in",
            new String[] {StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
        DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
            "entryentity.applyoftaxamount", new QFilter[] {contractFilter, statusFilter});
        // The reduce starts at ZERO, so a contract with no matching entries sums to zero.
        BigDecimal applyAmount = amountList.stream()
            .map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal originAmount =
            dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        int compareResult = applyAmount.compareTo(originAmount);
        if (compareResult > 0) {
          if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
            this.addWarningMessage(dataEntity,
                ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？",
                    "OutContractRevisionOp_2", "pmgt-pmct-opplugin", new Object[0]));
          } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。",
                    "OutContractRevisionOp_3", "pmgt-pmct-opplugin", new Object[0]));
          }
        }
      }

      // This mirrors the payment apply check. It uses ammountcontrolsettle and sums
      // settleoftaxamount from pmct_outcontract_settle bills whose contract field matches, in
      // unchecked or checked status. The sum is compared with srcamountoftax, and only a strictly
      // greater sum triggers the warning or the error.
      private void validateSettleAmount(ExtendedDataEntity dataEntity) {
        DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
            "pmct_conttype");
        String amountControl = contType.getString("ammountcontrolsettle");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
          return;
        }
        QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "in",
            new String[] {StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
        DynamicObjectCollection amountList =
            QueryServiceHelper.query("pmct_outcontract_settle", "settleoftaxamount",
                new QFilter[] {contractFilter, statusFilter});
        BigDecimal settleAmount = amountList.stream()
            .map(dyn -> dyn.getBigDecimal("settleoftaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The source amount is taken from the revision bill itself, not from the contract.
        BigDecimal originAmount =
            dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        int compareResult = settleAmount.compareTo(originAmount);
        if (compareResult > 0) {
          if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
            this.addWarningMessage(dataEntity,
                ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？",
                    "OutContractRevisionOp_4", "pmgt-pmct-opplugin", new Object[0]));
          } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。",
                    "OutContractRevisionOp_5", "pmgt-pmct-opplugin", new Object[0]));
          }
        }
      }
    });
  }
}
