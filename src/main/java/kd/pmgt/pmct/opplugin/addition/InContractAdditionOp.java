/*
 * Runs the business steps of the income contract addition agreement (pmct_inaddagreement) inside
 * submit, unsubmit, audit and unaudit. On audit it records an income plan change when the contract
 * already has manually created collection items, then saves collection items from the addition. On
 * unaudit it rolls the bill's income plan entries back through UnAuditHelper. For all four keys it
 * then posts the addition's amounts per budget item to the project budget, once in project
 * currency and once in contract currency. The submit validator checks the income plan entries
 * against the contract's collection items and the tax-inclusive total.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class InContractAdditionOp extends AbstractOperationServicePlugIn {

	/**
	 * Shared by every call of generateFundPlanChangeObj in this plugin instance to build the
	 * change record.
	 */
	protected IncomePlanChangeHelper fundPlanChangeHelper = new IncomePlanChangeHelper();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("addamountoftax");
		e.getFieldKeys().add("contract");
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("stdcurrency");
		e.getFieldKeys().add("exchangerate");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("isbasedonlist");
		e.getFieldKeys().add("cardentry");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("subaddtype");

		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billname");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("id");
		
		//增补收款计划需要使用的字段
		e.getFieldKeys().add("latestamountoftax");
		e.getFieldKeys().add("conplanitemid");
		e.getFieldKeys().add("incomeamountoftax");
		e.getFieldKeys().add("cardentry");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("amount");

		e.getFieldKeys().add("listingbudgetitem");
		e.getFieldKeys().add("contract");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billname");
		e.getFieldKeys().add("addamount");
		e.getFieldKeys().add("budgetitem");
		e.getFieldKeys().add("addamountoftax");
		
		//清单变更需要使用的字段
		e.getFieldKeys().add("cardentry");
	    e.getFieldKeys().add("superlistingid");
	    e.getFieldKeys().add("newlistingid");
	    e.getFieldKeys().add("subaddtype");
	    e.getFieldKeys().add("listnumber");
	    e.getFieldKeys().add("listname");
	    e.getFieldKeys().add("qty");
	    e.getFieldKeys().add("price");
	    e.getFieldKeys().add("currency");
	    e.getFieldKeys().add("subtaxrate");
	    e.getFieldKeys().add("rateobj");
	    e.getFieldKeys().add("materiel");
	    e.getFieldKeys().add("measureunit");
	    
	    e.getFieldKeys().add("qty");
	    e.getFieldKeys().add("price");
	    e.getFieldKeys().add("amount");
	    e.getFieldKeys().add("parentlisting");
	    e.getFieldKeys().add("sysnum");
	    e.getFieldKeys().add("listingbudgetitem");
	    e.getFieldKeys().add("changeamountoftax");
	    e.getFieldKeys().add("oftax");
	    
	    e.getFieldKeys().add("cmptype");
	    e.getFieldKeys().add("incomeplanentry");
	    
	    e.getFieldKeys().add("nodesetting");
	    e.getFieldKeys().add("nodesettingsource");
	    e.getFieldKeys().add("ctrlstrategy");

	}
	
	

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		if (StringUtils.equals(operationKey, "audit")) {
			for (DynamicObject dataEntity : dataEntities) {
				handleIncomeItem(dataEntity);
			}
		}else if (StringUtils.equals(operationKey, "unaudit")) {
			for (DynamicObject dataEntity : dataEntities) {
				// Loads the complete bill by its full entity type, so UnAuditHelper sees every
				// income plan entry field and not only the prepared keys.
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_inaddagreement"));
				DynamicObject contract = bill.getDynamicObject("contract");
				contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
				//增补合同-反审核
				DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("incomeplanentry");
				UnAuditHelper.updateLastVersionData(bill, planEntry);
			}
		}
		// The budget is updated both on submit/unsubmit and on audit/unaudit.
		// BudgetValidateAndUpdateHelper receives the operation through the chosen method.
		if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
				|| StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
			//更新预算
			updateBudgetData(dataEntities, operationKey);
		}
	}
	
	/**
	 * For each bill, builds two maps of budget item to amount and passes them to the helper method
	 * that matches the operation key. Bills with no project, or whose contract is open-ended or
	 * multi-party, are skipped without any budget change.
	 */
	protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
		for (DynamicObject bill : entities) {
			DynamicObject contract = bill.getDynamicObject("contract");
			DynamicObject project = contract.getDynamicObject("project");
			//合同打开
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
			boolean isOpenedContract = contract.getBoolean("openedcontract");
			boolean isMultiContract = contract.getBoolean("ismulticontract");
			//若合同中项目为空或者是开口合同/多方合同，则终止操作
			if (project == null || isOpenedContract || isMultiContract) {
				continue;
			}
			//构建预测需要使用的承载单数据entity
			DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
					String.join(",", "org", "currencyfield"), new QFilter[] { new QFilter("pro", "=", project.getPkValue()) });
			//若项目批准搜不到，则不进行下去
			if(proApp == null || proApp.length == 0) {
				continue;
			}
			// The project map is converted into project currency, while rate ONE leaves the
			// contract map in contract currency. Example: an addition of 1000 at rate 7 gives 7000
			// in projectAmountMap and 1000 in contractAmountMap for the same budget item.
			Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
			Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
			PerformBillInfo billInfo;
			// Each key passes different bill details. Submit adds the contract currency, audit
			// adds the auditor and audit date, unsubmit passes only ids, and unaudit passes the
			// ids directly without a PerformBillInfo.
			if (StringUtils.equals(operationKey, "submit")) {
				// 提交的时候构建预实体质
				billInfo = new PerformBillInfoBuilder().formBillId("pmct_inaddagreement")
						.billNo(bill.getString("billno"))
						.billName(bill.getString("billname"))
						.creator(bill.getDynamicObject("creator"))
						.createDate(bill.getDate("createtime"))
						.id(bill.getLong("id"))
						.contractId(contract.getPkValue().toString())
						.contractCurrency(bill.getDynamicObject("currency"))
						.amountType(PerformAmountTypeEnum.CONTRACT)
						.build();
				//提交之后回写预算
				BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
			} else if (StringUtils.equals(operationKey, "unsubmit")) {
				billInfo = new PerformBillInfoBuilder().formBillId("pmct_inaddagreement")
						.id(bill.getLong("id"))
						.contractId(contract.getPkValue().toString())
						.amountType(PerformAmountTypeEnum.CONTRACT)
						.build();
				BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
			} else if (StringUtils.equals(operationKey, "audit")) {
				billInfo = new PerformBillInfoBuilder().formBillId("pmct_inaddagreement")
						.billNo(bill.getString("billno"))
						.billName(bill.getString("billname"))
						.creator(bill.getDynamicObject("creator"))
						.createDate(bill.getDate("createtime"))
						.auditor(bill.getDynamicObject("auditor"))
						.auditDate(bill.getDate("auditdate"))
						.id(bill.getLong("id"))
						.contractId(contract.getPkValue().toString())
						.amountType(PerformAmountTypeEnum.CONTRACT)
						.build();
				BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
			} else if (StringUtils.equals(operationKey, "unaudit")) {
				BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_inaddagreement", bill.getLong("id"), contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
			}
		}
	}
	
	/**
	 * Returns the factor that turns contract-currency amounts into project currency. If the
	 * project currency equals the contract currency, the result is 1. If it equals the standard
	 * currency, the result is the bill's own exchangerate field. Otherwise it is looked up in the
	 * project org's rate table for contract to project currency at the bill's createtime. It falls
	 * back to 1 when the org, a currency or the rate table is missing.
	 */
	protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
		DynamicObject org = project.getDynamicObject("org");
		DynamicObject proCurrency = project.getDynamicObject("currencyfield");
		DynamicObject contractCurrency = bill.getDynamicObject("currency");
		DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
		//如果项目币别和合同币别相等
		if ((proCurrency != null && contractCurrency != null)
				&& proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
			return BigDecimal.ONE;
		}
		//如果项目币别等于基准币别,则不等于合同币基准
		if ((proCurrency != null && stdCurrency != null) && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
			return bill.getBigDecimal("exchangerate");
		}
		//其他情况需要进行转换
		BigDecimal exchangeRate = BigDecimal.ONE;
		if ((org != null && proCurrency != null) && contractCurrency != null) {
			DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));

			if (exRateTable != null) {
				exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
						exRateTable.getLong("id"), bill.getDate("createtime"));
			}
		}
		return exchangeRate;
	}

	/**
	 * Keys are budget item primary keys as strings, and each value is the converted sum for that
	 * item. Whether the bill is in list mode comes from the contract's isonlist flag. An empty map
	 * means nothing is posted for this bill.
	 */
	protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
		Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
		boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
		//如果是清单模式
		if (isOnList) {
			DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("cardentry");
			for (DynamicObject listModelEntry : listModelEntries) {
				DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
				String cmpType = listModelEntry.getString("cmptype");
				// An entry with cmptype "(0)" contributes nothing, "(-)" negates all its rows, and
				// any other value adds the rows as they are.
				BigDecimal coefficient = BigDecimal.ONE;
				if("(0)".equals(cmpType)) {
					continue;
				}else if("(-)".equals(cmpType)) {
					coefficient = BigDecimal.valueOf(-1);
				}
				for (DynamicObject list : listEntry) {
					DynamicObject budget = list.getDynamicObject("listingbudgetitem");
					String changeType = list.getString("subaddtype");
					//如果变更类型为新增和工程量调整，那么默认为新增和调整，取含税金额
					if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
						BigDecimal amount = list.getBigDecimal("changeamountoftax").multiply(coefficient);
						if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
						//如果变更类型为删除，那么为删减，取含税金额
					}else if (budget != null && StringUtils.equals("2", changeType)) {
						BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
						if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
					}
				}
			}
			//如果非清单模式
		} else {
			// In non-list mode there is a single budget item and amount from the header. A missing
			// item or a null or zero addamountoftax leaves the map empty.
			DynamicObject budget = bill.getDynamicObject("budgetitem");
			BigDecimal amount = bill.getBigDecimal("addamountoftax");
			if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
				addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
			}
		}
		return budgetAmountMap;
	}
	
	/**
	 * Converts each amount before adding it, so rows on the same budget item accumulate into one
	 * entry. An item seen for the first time starts from zero.
	 */
	protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget,
			 BigDecimal amount) {
		BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
		if (budgetAmount == null) {
			budgetAmount = BigDecimal.ZERO;
		}
		budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
	}

	/**
	 * 生成收款计划，收款计划变更
	 */
	public void handleIncomeItem(DynamicObject dataEntity) {
		DynamicObject curInAddition = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_inaddagreement");
		DynamicObject contract = curInAddition.getDynamicObject("contract");
		QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
		QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
		DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "", new QFilter[] { contractFilter, autogenFilter });
		if (incomeItems.length > 0) {
			generateFundPlanChangeObj(curInAddition);
		}
        // 生成收款计划
		new ContractCollectItemHelper().doSave(dataEntity, PayPlanSourceEnum.ADDITION);
	}
	
	/**
	 * Builds the change record from all the addition's income plan entries, using ADDITION as the
	 * change type and this form id. It then links the record back to the addition through
	 * sourcebillid before saving it on its own.
	 */
	private void generateFundPlanChangeObj(DynamicObject curInAddition) {
		Object sourceId = curInAddition.getPkValue();
		Object contractId = ((DynamicObject) curInAddition.get("contract")).getPkValue();
		String changeType = PayPlanSourceEnum.ADDITION.getValue();
		DynamicObjectCollection customEntries = curInAddition.getDynamicObjectCollection("incomeplanentry");
		DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType,
				customEntries.toArray(new DynamicObject[0]),"pmct_inaddagreement",true);
		fundPlanChangeObj.set("sourcebillid", curInAddition.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { fundPlanChangeObj });
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The relation validator is registered first, then the anonymous validator. The anonymous
		// validator only acts on submit, and only when the option variable "visible" equals
		// "true"; otherwise it adds no messages.
		e.getValidators().add(new ContractRelationBillUnAuditValidator());
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					String key = this.getOperateKey();
					if(StringUtils.equals("submit", key)) {
						String visible = this.getOption().getVariables().get("visible");
						if(Boolean.TRUE.toString().equals(visible)) {
							checkContractCollectItem(dataEntity);
							//提交时校验金额是否和含税总金额一致
							checkLatestAmtOfTax(dataEntity);
						}
					}
				}

			}
			// This check is skipped when the contract has no manually created collection items. An
			// empty plan entry list or a null latestamountoftax never raises the error. Example: a
			// latest total of 1000 with entries of 600 and 300 sums to 900, which blocks submit
			// with an error.
			private void checkLatestAmtOfTax(ExtendedDataEntity dataEntity) {
				DynamicObject inConAddition = dataEntity.getDataEntity();
				QFilter contractFilter = new QFilter("contract", "=", inConAddition.getDynamicObject("contract").getPkValue());
				QFilter autoGenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
				if(!QueryServiceHelper.exists("pmbs_contractcollectitem", new QFilter[]{contractFilter,autoGenFilter})) {
					return;
				}
				BigDecimal sumEntryAmt = BigDecimal.ZERO;
				BigDecimal latestAmtOfTax = inConAddition.getBigDecimal("latestamountoftax");
				DynamicObjectCollection incomePlanEntryColl = inConAddition.getDynamicObjectCollection("incomeplanentry");
				if(!incomePlanEntryColl.isEmpty()) {
					for(DynamicObject planEntry :incomePlanEntryColl) {
						sumEntryAmt =sumEntryAmt.add(planEntry.getBigDecimal("incomeamountoftax"));
					}
					if(null != latestAmtOfTax && latestAmtOfTax.compareTo(sumEntryAmt) != 0) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。",
										"InContractAdditionOp_2", "pmgt-pmct-opplugin"));
					}
				}
			}
			// Only entries linked to an existing collection item (a non-zero conplanitemid) are
			// checked. The result is a warning, not an error. Checking stops at the first entry
			// whose tax-inclusive amount is below the item's applied amount. The reported position
			// is 1-based, so the third entry is shown as 3.
			private void checkContractCollectItem(ExtendedDataEntity dataEntity) {
				DynamicObject curDataEntity = dataEntity.getDataEntity();
				DynamicObjectCollection planEntrys = curDataEntity.getDynamicObjectCollection("incomeplanentry");
				for(int i = 0;i<planEntrys.size();i++) {
					DynamicObject planEntry = planEntrys.get(i);
					Long incomeItemId = planEntry.getLong("conplanitemid");
					if(incomeItemId != 0  ) {
						DynamicObject incomeItem = BusinessDataServiceHelper.loadSingle(incomeItemId,"pmbs_contractcollectitem");
						BigDecimal appliedComAmt = incomeItem.getBigDecimal("appliedcomamt");
						if(NumberHelper.compareValue(planEntry.getBigDecimal("incomeamountoftax"), appliedComAmt) <0) {
							this.addWarningMessage(dataEntity,
									String.format(ResManager.loadKDString("收款计划第%s项，含税金额小于该项已请款金额（含在途）。", "InContractAdditionOp_4", "pmgt-pmct-opplugin"),i+1));
							break;
						}
					}
				}
			}
		});
	}
}
