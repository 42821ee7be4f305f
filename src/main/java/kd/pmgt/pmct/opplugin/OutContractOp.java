/*
 * Extends operation handling for contract bills so that save, submit, unsubmit, audit, unaudit,
 * dounsign and delete each update related data inside the operation transaction.
 * onPreparePropertys widens the fields loaded into the bills. beginOperationTransaction sends each
 * operation key to a handler that sets the bill's contractstatus base data, looked up in
 * pmct_contractstatus by number. The handlers also keep bid message contractcode rows in step with
 * the bill's bidresult links, mirror the signing fields into a pmct_contsign record, or clear
 * those fields. onAddValidators registers the nested validator for the submit and audit checks,
 * and adds ContractValidator for unaudit or dounsign.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * 
 * 对外签约合同操作插件
 *
 */
public class OutContractOp extends AbstractOperationServicePlugIn {

	/**
	 * Used both in the transaction switch and in onAddValidators, so the two always match the same
	 * operation key.
	 */
	private static final String OPERATION_DOUNSIGN = "dounsign";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Keys added here are loaded into the bills passed to beginOperationTransaction. The save
		// and submit handlers work on these loaded bills directly, while audit, unaudit, dounsign
		// and delete reload each full bill by primary key.
		List<String> fields = e.getFieldKeys();
        fields.add("contractstatus");
        fields.add("originalamount");
        fields.add("originaloftaxamount");
        fields.add("totaloftaxamount");
        fields.add("totalamount");
        fields.add("signdate");
        fields.add("signaddress");
		fields.add("signaddressdetail");
		fields.add("auditassign");//是否审批后指定合同签约信息录入人
        fields.add("partaperson");
        fields.add("partaphone");
        fields.add("partbperson");
        fields.add("partbphone");
        fields.add("partotherperson");
        fields.add("partotherphone");
		fields.add("strategicagreement");
		fields.add("contracttype");
		fields.add("org");
		fields.add("bidresult");
		fields.add("partb");
		fields.add("project");
		// The pay plan entry is read by the submit validator for its amount total and by unaudit
		// to reset conplanitemid on each row.
		fields.add("outcontpayplanentry");

		fields.add("ismulticontract");
		fields.add("conplanitemid");
		fields.add("paydirection");
		fields.add("electronicsign");
		fields.add("multipartsettlement");
		fields.add("outcontpayplanentry.seq");
		fields.add("auditassign");
		fields.add("signdate");
        fields.add("contorgscope");//适用组织范围
        fields.add("contproscope");//适用项目范围
        fields.add("signdate");
        fields.add("modelname");
        fields.add("sysnumber");
		fields.add("ismulticurrency");
		fields.add("currency");
        fields.add("exratetable");
        fields.add("exchangerate");
        fields.add("exchangedate");
        fields.add("ctrlstrategy");
        fields.add("nodesettingsource");
        fields.add("nodesetting");
        fields.add("taxrate");
		fields.add("avgtaxrate");
		fields.add("lsttaxrate");
		fields.add("lstavgtaxrate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e){
		// Operation keys with no case fall to default and change nothing.
		String operateKey = e.getOperationKey();
		DynamicObject[] billEntities = e.getDataEntities();

		switch (operateKey) {
			case "save":
				beginSaveOperation(billEntities);
				break;
			case "submit":
				beginSubmitOperation(billEntities);
				break;
			case "unsubmit":
				beginUnsubmitOperation(billEntities);
				break;
			case "audit":
				beginAuditOperation(billEntities);
				break;
			case "unaudit":
				beginUnauditOperation(billEntities);
				break;
			case OPERATION_DOUNSIGN:
				beginDoUnSignOperation(billEntities);
				break;
			case "delete":
				beginDeleteOperation(billEntities);
				break;
			default:
				break;
		}
	}

	/** 保存服务 */
	protected void beginSaveOperation(DynamicObject[] billEntities) {
		// One ORM instance serves the whole batch, generating ids for new bid message rows in
		// setBidMessage and for sign records that lack a key.
		ORM orm = ORM.create();
		// Sign records built by updateSignContractInfo are gathered here and saved in one call
		// after the loop, instead of once per bill.
		List<DynamicObject> consignList = new ArrayList<>(billEntities.length);
		for (DynamicObject contractBill : billEntities) {
			// On every save the totals are reset to the original amounts. For example,
			// originaloftaxamount 1000 makes totaloftaxamount 1000, whatever value was held
			// before.
			contractBill.set("totalamount", contractBill.get("originalamount"));
		    contractBill.set("totaloftaxamount", contractBill.get("originaloftaxamount"));
			// 合同状态
			if(StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))){
				QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
				DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
				contractBill.set("contractstatus", contStatusObj);
			}else if(StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))){
				if(contractBill.getBoolean("auditassign")) {
					// 合同信息补录
					QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
					DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
					contractBill.set("contractstatus", contStatusObj);
					updateSignContractInfo(contractBill, consignList);
				} else {
					// 已审批生效
					QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
					DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
					contractBill.set("contractstatus", contStatusObj);
				}
			}
			// 合同信息闭环
			setBidMessage(orm, contractBill);
		}
		// The type metadata is fetched once for the id generation below.
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
		consignList.forEach(consign -> {
			// Gives a generated id to any collected sign record whose primary key is still null
			// before the batch save.
			if (consign.getPkValue() == null) {
				consign.set("id", orm.genLongId(dt));
			}
		});
		// When no bill was CHECKED with auditassign, the list is empty and this saves an empty
		// array.
		SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
	}

	/** 提交服务 */
	protected void beginSubmitOperation(DynamicObject[] billEntities) {
		ORM orm = ORM.create();
		for (DynamicObject contractBill : billEntities) {
			contractBill.set("totalamount", contractBill.get("originalamount"));
		    // As with save, the totals are copied from the original amounts before the status
		    // changes.
		    contractBill.set("totaloftaxamount", contractBill.get("originaloftaxamount"));
			//修改合同状态
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
			// 合同信息闭环
			setBidMessage(orm, contractBill);
			contractBill.set("contractstatus", contStatusObj);
			// Receives the bill after its status and totals have been set.
			ContractHelper.updateContractListData(contractBill);
	    }
	}

	/** 撤销提交服务 */
	protected void beginUnsubmitOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			//修改合同状态
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
			contractBill.set("contractstatus", contStatusObj);
			// Each bill is saved right away with its own type, one save call per bill.
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
		}
	}

	/** 审核服务 */
	protected void beginAuditOperation(DynamicObject[] billEntities) {
		// The initial capacity is only a hint, and the list grows with one sign record per audited
		// bill.
		List<DynamicObject> consignList = new ArrayList<>(1);
		for (DynamicObject contractBill : billEntities) {
			// Replaces the loop variable with a fresh full copy from the database. All later
			// changes apply to this copy and are saved explicitly, not to the array element.
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
			contractBill.set("contractstatus", contStatusObj);
			// Keeps the tax rate and average tax rate as they stood at audit time in the lst
			// fields.
			contractBill.set("lsttaxrate",contractBill.get("taxrate"));
			contractBill.set("lstavgtaxrate",contractBill.get("avgtaxrate"));
			// APPROVED is set first and then overwritten here. For example, auditassign true ends
			// the bill in RUNNING, and false leaves it APPROVED.
			if(contractBill.getBoolean("auditassign")){// 审核静默
				contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
				contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
				contractBill.set("contractstatus", contStatusObj);
			}
			// A sign record is refreshed or created for every audited bill, whether auditassign is
			// set or not.
			updateSignContractInfo(contractBill, consignList);
			// Order matters: the status is saved first, then pay items are saved from the bill,
			// then the bill is updated again and the list data refreshed.
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
			ContractPayItemHelper.save(contractBill, PayPlanSourceEnum.CONTRACT);
			// 将合同管理清单更新（单据转换数据）
			SaveServiceHelper.update(contractBill);
			ContractHelper.updateContractListData(contractBill);
		}
		// Sign records for all bills in the batch are saved together after the loop.
		SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
	}

	/** 反审核服务 */
	protected void beginUnauditOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			// Reloads the full bill so its pay plan entry and all other fields are present before
			// they are modified.
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
			// Unauditing sends the bill back to INDRAFT.
			contractBill.set("contractstatus", contStatusObj);
			//删除付款计划项
			ContractPayItemHelper.delete(contractBill);

			DynamicObjectCollection payPlanEntry = contractBill.getDynamicObjectCollection("outcontpayplanentry");
			if(payPlanEntry.size() > 0){
				for(DynamicObject plan : payPlanEntry){
					// Each pay plan row's conplanitemid is reset to 0 after the helper deletes the
					// pay items built from this bill.
					plan.set("conplanitemid", 0L);
				}
			}

			// Saves the reloaded bill with its new status and reset pay plan links.
			SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
	    }
	}

	/**
	 * 废除合同签约信息录入
	 */
	protected void beginDoUnSignOperation(DynamicObject[] billEntities) {
		List<DynamicObject> contList = new ArrayList<>(billEntities.length);
		for (DynamicObject contractBill : billEntities) {
			// Works on a reloaded full copy, which is then collected for a single batch save.
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
			// Reverts the bill from the signed state to APPROVED.
			QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
			DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
			contractBill.set("contractstatus", contStatusObj);

			// The nine signing fields copied by updateSignContractInfo are cleared on the bill.
			// Any existing pmct_contsign record is not touched here.
			contractBill.set("signdate", null);
			contractBill.set("signaddress", null);
			contractBill.set("signaddressdetail", null);
			contractBill.set("partaperson", null);
			contractBill.set("partaphone", null);
			contractBill.set("partbperson", null);
			contractBill.set("partbphone", null);
			contractBill.set("partotherperson", null);
			contractBill.set("partotherphone", null);

			contList.add(contractBill);
	    }
		// All reverted bills are saved in one call.
		SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
	}

	/**
	 * 删除服务
	 */
	protected void beginDeleteOperation(DynamicObject[] billEntities) {
		for (DynamicObject contractBill : billEntities) {
			contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(),contractBill.getDynamicObjectType());
			// bidresult is a multi-select base data collection whose rows carry the linked bid
			// message id in fbasedataid_id.
			DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
			List<Object> bidId = new ArrayList<>(10);
			for (DynamicObject bidResult : bidResultEntry) {
				if (bidResult != null) {
					bidId.add(bidResult.get("fbasedataid_id"));
				}
			}
			// Loads the full bid messages for the collected ids.
			DynamicObject[] bids = BusinessDataServiceHelper.load(bidId.toArray(), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
			if (bids == null || bids.length == 0) {
				// A bill with no loadable bid messages has nothing to unlink, so processing moves
				// on to the next bill.
				continue;
			}
			for (DynamicObject bid : bids) {
				DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
				for (DynamicObject dy : contractEntry) {
					// Only the first row referencing this bill is removed from each bid message.
					// Leaving the loop right after the removal stops iteration over a collection
					// just modified.
					if (dy != null && dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
						contractEntry.remove(dy);
						break;
					}
				}
			}
			// Bid messages are saved per deleted bill after their rows are removed.
			SaveServiceHelper.save(bids);
		}
	}

	// 设置招投标信息
	public boolean setBidMessage(ORM orm, DynamicObject contractBill) {
		//清除原有数据
		QFilter contractCodeFilter = new QFilter("contractcode.fbasedataid_id", "in", contractBill.getPkValue());
		// Only the contractcode property is loaded, which is all the removal needs.
		DynamicObject[] bidEntry = BusinessDataServiceHelper.load("pmbs_bidmessage", "contractcode", new QFilter[]{contractCodeFilter});
		if (bidEntry != null && bidEntry.length > 0){
			for (DynamicObject bidResult: bidEntry) {
				if (bidResult != null) {
					DynamicObjectCollection outContractEntry = bidResult.getDynamicObjectCollection("contractcode");
					for (DynamicObject outContract : outContractEntry){
						// Removes one matching row per bid message and then stops iterating that
						// collection.
						if (outContract != null && outContract.get("fbasedataid_id").equals(contractBill.getPkValue())) {
							outContractEntry.remove(outContract);
							break;
						}
					}
				}
			}
			// Saves only when at least one bid message referenced the bill.
			SaveServiceHelper.save(bidEntry);
		}
		DynamicObjectCollection bidResultEntry = contractBill.getDynamicObjectCollection("bidresult");
		// When bidresult has rows, the project must be set, because its primary key is read for
		// the supplier filter.
		DynamicObject project = contractBill.getDynamicObject("project");// 项目
		// Phase two re-adds links only for the bids now selected. With bidresult empty, the method
		// stops after removal and returns false.
		if (!bidResultEntry.isEmpty()) {
			// 获取供应商标识
			QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
			QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
			// Links are re-added only if an audited pmfs_supplierident record exists for the
			// project. Otherwise the bill ends with no bid message rows pointing to it.
			DynamicObject supplierIdent = BusinessDataServiceHelper.loadSingle(
					"pmfs_supplierident", "id", new QFilter[]{statusFilter, projectFilter});
			if (supplierIdent != null) {
				List<Object> bidIdList = new ArrayList<>(10);
				for (DynamicObject bidResult : bidResultEntry) {
					if (bidResult != null) {
						bidIdList.add(bidResult.get("fbasedataid_id"));
					}
				}
				DynamicObject[] bids = BusinessDataServiceHelper.load(bidIdList.toArray(),
						EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));
				if (bids == null || bids.length == 0) {
					// The only path that returns true: the selected ids load no bid messages.
					return true;
				}
				// 原数据不存在，则插入子单据体记录
				boolean flag = true;
				for (DynamicObject bid : bids) {
					DynamicObjectCollection contractEntry = bid.getDynamicObjectCollection("contractcode");
					for (DynamicObject dy : contractEntry) {
						if (dy != null && dy.get("fbasedataid_id").equals(contractBill.getPkValue())) {
							flag = false;
							break;
						}
					}
					if (flag) {
						//新增并保存
						DynamicObjectType dt = contractEntry.getDynamicObjectType();
						DynamicObject object = new DynamicObject(dt);
						object.set("pkid", orm.genLongId(dt));
						object.set("fbasedataid",contractBill);
						object.set("fbasedataid_id",contractBill.getPkValue());
						contractEntry.add(object);
					}
				}
				// Saves every loaded bid message, including those already holding a row for this
				// bill.
				SaveServiceHelper.save(bids);
			}
			return false;
		}
		return false;
	}

	/**
	 * 更新合同签约信息
	 */
	private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
		// At most one pmct_contsign record is looked up per contract, matched on the contract's
		// primary key.
		QFilter qFilter = new QFilter("contract", "=", contractBill.getPkValue());
		DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", new QFilter[]{qFilter});
		// With no existing record, a new one starts in TEMPSAVE with a generated id, the creation
		// time, and the bill's creator.
		if (newdata == null) {
			DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
			newdata = new DynamicObject(dt);
			ORM orm = ORM.create();
			newdata.set("id", orm.genLongId(dt));
			newdata.set("contract", contractBill.getPkValue());
			newdata.set("billstatus", StatusEnum.TEMPSAVE.getValue());
			newdata.set("createtime", new Date());
			newdata.set("creator", contractBill.get("creator"));
		}
		// The signing fields and modifier info are copied onto both new and existing records,
		// overwriting earlier values.
		newdata.set("signdate", contractBill.get("signdate"));
		newdata.set("signaddress", contractBill.get("signaddress"));
		newdata.set("signaddressdetail", contractBill.get("signaddressdetail"));
		newdata.set("partaperson", contractBill.get("partaperson"));
		newdata.set("partaphone", contractBill.get("partaphone"));
		newdata.set("partbperson", contractBill.get("partbperson"));
		newdata.set("partbphone", contractBill.get("partbphone"));
		newdata.set("partotherperson", contractBill.get("partotherperson"));
		newdata.set("partotherphone", contractBill.get("partotherphone"));
		newdata.set("modifytime", new Date());
		newdata.set("modifier", contractBill.get("modifier"));

		// The record is only collected here. The caller saves the list after its loop.
		consignList.add(newdata);
	}

	// 添加自定义校验
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		// The submit validator is added for every operation, and it decides from its operate key
		// whether to check anything.
		e.getValidators().add(new ContractSubmitValidator());
		boolean isAddValid = false;
		// Checks whether the operation already carries a validator keyed unaudit or dounsign. If
		// so, ContractValidator is also registered.
		for (AbstractValidator val : validators) {
			String key = val.getOperateKey();
			if ("unaudit".equals(key)
					|| OPERATION_DOUNSIGN.equals(key)) {
				isAddValid = true;
			}
		}
		if(isAddValid){
			e.getValidators().add(new ContractValidator());
		}
	}

	/**
	 * 提交对外签约合同校验规则
	 */
	static class ContractSubmitValidator extends AbstractValidator {
		@Override
		public void validate() {
			String key = getOperateKey();
			if (StringUtils.equals("submit",key)) {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity:dataEntities) {
					DynamicObject outContractBill = dataEntity.getDataEntity();
					boolean auditAssign = outContractBill.getBoolean("auditassign"); // 审核后静默生效
					// With auditassign set, a missing signdate is an error.
					if (auditAssign){// 空值校验
						Date signDate = outContractBill.getDate("signdate"); // 签约日期
						if(signDate == null){
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请填写“签约日期”。",
											"OutContractOp_14", "pmgt-pmct-opplugin", new Object[0]));
						}
					}
					boolean isOpenedContract = outContractBill.getBoolean("openedcontract");
					DynamicObjectCollection outContPayPlanEntries = outContractBill.getDynamicObjectCollection("outcontpayplanentry");
					BigDecimal originalOfTaxAmount = outContractBill.getBigDecimal("originaloftaxamount");
					// Sums payamount over all pay plan rows. For example, rows of 300 and 700
					// total 1000 and must equal originaloftaxamount of 1000. The check is skipped
					// when there are no rows or openedcontract is true.
					BigDecimal totalPayAmount = outContPayPlanEntries.stream().map(entry -> entry.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);// 计划付款合计总额
					// A mismatch produces one error, and every later check for this bill is
					// skipped because they sit in the else branch.
					if(!outContPayPlanEntries.isEmpty() && !isOpenedContract && totalPayAmount.compareTo(originalOfTaxAmount) != 0){
						addErrorMessage(dataEntity,
								ResManager.loadKDString("提交失败，付款计划含税金额合计不等于含税合同总金额，请修改。",
										"OutContractOp_3", "pmgt-pmct-opplugin", new Object[0]));
					} else {
						DynamicObjectCollection bidEntry = outContractBill.getDynamicObjectCollection("bidresult");// 关联招投标
						if (bidEntry != null && !bidEntry.isEmpty()){
							DynamicObject partB = outContractBill.getDynamicObject("partb");// 允收承包方（合同乙方）
							// Compares each linked bid's succeedbidder with partb. At most one
							// warning is added per bill because the loop breaks after the first
							// mismatch.
							for (DynamicObject bidResult: bidEntry) {
								if (bidResult != null) {
									DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));// 招标单号
									DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");// 中标单位
									if(succeedBidder != null && !succeedBidder.getPkValue().equals(partB.getPkValue())){
										addWarningMessage(dataEntity,
												ResManager.loadKDString("合同乙方与招标结果不同，请确认是否继续提交。",
														"OutContractOp_12", "pmgt-pmct-opplugin", new Object[0]));
										break;
									}
								}
							}
						}
						//战略合作协议
						Object strategicAgreement = outContractBill.get("strategicagreement");
						// The strategic agreement check runs only when none is chosen. It warns if
						// an effecting agreement exists whose org scope includes the bill's org
						// and whose type matches the contract type.
						if(strategicAgreement == null){
							//按组织、合同类型匹配生效状态的战略协议，匹配到则提示不按战略协议执行
							//适用组织范围在战略协议分录中
							Object contractTypeId = outContractBill.get("contracttype_id");
							Object orgId = outContractBill.get("org_id");
							QFilter orgFilter = new QFilter("orgscopeentry.scopeorg", "=", orgId);
							QFilter contractTypeFilter = new QFilter("agreementtype", "=", contractTypeId);
							QFilter effectingFilter = new QFilter("agreementstate", "=", AgreementStatusEnum.EFFECTING.getValue());
							boolean exists = QueryServiceHelper.exists("pmct_strategicagreement", new QFilter[]{orgFilter,contractTypeFilter,effectingFilter});
							if(exists){
								addWarningMessage(dataEntity,
										ResManager.loadKDString("本项内容属于战略协议范畴，请确认是否不按战略协议执行。",
												"OutContractOp_13", "pmgt-pmct-opplugin", new Object[0]));
							}
						}
						// A multipartsettlement contract needs at least one of contorgscope or
						// contproscope to be non-empty.
						if (outContractBill.getBoolean("multipartsettlement") &&
								outContractBill.getDynamicObjectCollection("contorgscope").isEmpty() &&
								outContractBill.getDynamicObjectCollection("contproscope").isEmpty()) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请设置本合同的适用组织或项目。",
											"OutContractOp_15", "pmgt-pmct-opplugin", new Object[0]));
						}
						//校验系统编码
						DynamicObjectCollection listModelEntry = outContractBill.getDynamicObjectCollection("listmodelentry");
						for (DynamicObject listModelEntryObj:listModelEntry){
							// The set is rebuilt for each list template, so one system number may
							// appear in different templates. Empty numbers are ignored. Each
							// repeat adds an error, so A, B, A gives one error and A, A, A gives
							// two.
							Set<String> sysNumSet = new HashSet<>();
							DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
							for (DynamicObject subListEntryObj:subListEntry){
								String sysNumber = subListEntryObj.getString("sysnumber");
								if (StringUtils.isNotEmpty(sysNumber)){
									if (!sysNumSet.contains(sysNumber)){
										sysNumSet.add(sysNumber);
									}else {
										addErrorMessage(dataEntity,
												String.format(ResManager.loadKDString("清单模板“%1$s”中的系统编码“%2$s”已存在。",
														"OutContractOp_16", "pmgt-pmct-opplugin", new Object[0]),
														listModelEntryObj.getString("modelname"), sysNumber));
									}
								}
							}
						}
						// For a multi-currency bill, each missing item (exchange rate table,
						// currency, nonzero rate, rate date) adds its own error.
						if(outContractBill.getBoolean("ismulticurrency")){ //多币种
							if(outContractBill.getDynamicObject("exratetable") == null){
								addErrorMessage(dataEntity,
										ResManager.loadKDString("请填写“汇率表”。",
												"OutContractOp_7", "pmgt-pmct-opplugin", new Object[0]));
							}
							if(outContractBill.getDynamicObject("currency") == null){
								addErrorMessage(dataEntity,
										ResManager.loadKDString("请填写“签约币种”。",
												"OutContractOp_8", "pmgt-pmct-opplugin", new Object[0]));
							}
							BigDecimal exchangeRate = outContractBill.getBigDecimal("exchangerate");
							// A null rate and a rate equal to zero, such as 0.00, are both
							// rejected.
							if(exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0){
								addErrorMessage(dataEntity,
										ResManager.loadKDString("请填写“汇率”。",
												"OutContractOp_9", "pmgt-pmct-opplugin", new Object[0]));
							}
							if(outContractBill.getDate("exchangedate") == null){
								addErrorMessage(dataEntity,
										ResManager.loadKDString("请填写“汇率日期”。",
												"OutContractOp_10", "pmgt-pmct-opplugin", new Object[0]));
							}
						}
					}
				}
			} else if (StringUtils.equals("audit",key)) {
				// On audit only the bid winner comparison runs, with its own message text. It is
				// again limited to one warning per bill.
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject bill = dataEntity.getDataEntity();
					DynamicObjectCollection bidEntry = bill.getDynamicObjectCollection("bidresult");// 关联招投标
					if (bidEntry != null && !bidEntry.isEmpty()){
						DynamicObject partB = bill.getDynamicObject("partb");// 允收承包方（合同乙方）
						for (DynamicObject bidResult: bidEntry) {
							if (bidResult != null) {
								DynamicObject bid = BusinessDataServiceHelper.loadSingle(bidResult.get("fbasedataid_id"), EntityMetadataCache.getDataEntityType("pmbs_bidmessage"));// 招标单号
								DynamicObject succeedBidder = bid.getDynamicObject("succeedbidder");// 中标单位
								if(succeedBidder != null && !succeedBidder.getPkValue().equals(partB.getPkValue())){
									addWarningMessage(dataEntity,
											ResManager.loadKDString("合同乙方与招标结果不符，是否继续？",
													"OutContractOp_17", "pmgt-pmct-opplugin", new Object[0]));
									break;
								}
							}
						}
					}
				}
			}

		}
	}

}
