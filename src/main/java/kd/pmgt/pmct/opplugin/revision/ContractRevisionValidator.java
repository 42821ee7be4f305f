/*
 * On submit, checks every card of a contract revision's change list: each entry with sub-change
 * type 3 must have its new listing id named as the parent id of some type 2 or 3 entry in the same
 * card. If not, an error naming the card and row is added. A first pass gathers parent ids and a
 * second pass tests against them.
 */
package kd.pmgt.pmct.opplugin.revision;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.utils.TypeUtils;

public class ContractRevisionValidator extends AbstractValidator {
	@Override
	public void validate() {

		String key = this.getOperateKey();
		// Other operation keys are not checked at all. The key comparison ignores case.
		if (StringUtils.equalsIgnoreCase(key, "submit")) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject contractRevision = dataEntity.getDataEntity();
				int index = 1;
				DynamicObjectCollection cardEntryEntity = contractRevision.getDynamicObjectCollection("kapianentry");
				for (DynamicObject cardEntryObj : cardEntryEntity) {
					DynamicObjectCollection entryCollection =
							cardEntryObj.getDynamicObjectCollection("entryentity");
					// Parent ids are collected per card, so a child entry in another card does not
					// satisfy the check.
					HashSet<Long> superListingIds = new HashSet<>(16);
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject listingEntryObj = entryCollection.get(i);
						int subChangeType = TypeUtils.nullToInt(listingEntryObj.get("subchangetype"));
						if (subChangeType == 2 || subChangeType == 3) {
							long superListingId = listingEntryObj.getLong("superlistingid");
							superListingIds.add(superListingId);
						}
					}
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject changeEntryObj = entryCollection.get(i);
						int subchangetype = TypeUtils.nullToInt(changeEntryObj.get("subchangetype"));
						if (subchangetype == 3) {
							long listingId = changeEntryObj.getLong("newlistingid");
							// For example, a row with new listing id 500 fails unless some type 2
							// or 3 row in this card has parent id 500.
							if (!superListingIds.contains(listingId)) {
								// The message reports a 1-based card number and a 1-based row.
								this.addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。",
												"ContractRevisionValidator_1",
												"pmgt-pmct-opplugin"), index, i + 1));
							}
						}
					}
					index++;
				}
			}
		}
	}

}
