/*
 * Blocks submitting a supplementary agreement when a new non-detail listing node (change type 3)
 * has no child entry in its card. Within each card it first gathers the superlistingid of every
 * type 2 or 3 entry. It then flags each type 3 entry whose newlistingid is not among those ids.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.utils.TypeUtils;

public class ContractAdditionValidator extends AbstractValidator {

	@Override
	public void validate() {
		String key = getOperateKey();
		// Only the submit operation key is checked, ignoring case; other operations pass without
		// checks.
		if (StringUtils.equalsIgnoreCase(key, "submit")) {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject contractAddition = dataEntity.getDataEntity();
				// index is the 1-based card number and i + 1 the 1-based row number in the
				// message, e.g. card 2, row 4.
				int index = 1;
				DynamicObjectCollection cardEntryEntity = contractAddition.getDynamicObjectCollection("cardentry");
				for (DynamicObject cardEntryObj : cardEntryEntity) {
					DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
					// Parent ids are collected per card, so a child entry in another card does not
					// count.
					HashSet<Long> superListingIds = new HashSet<>(16);
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject listingEntryObj = entryCollection.get(i);
						int subchangetype = TypeUtils.nullToInt(listingEntryObj.get("subaddtype"));
						if(subchangetype == 2 || subchangetype == 3) {
							long superListingId = listingEntryObj.getLong("superlistingid");
							superListingIds.add(superListingId);
						}
					}
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject listingEntry = entryCollection.get(i);
						int subchangetype = TypeUtils.nullToInt(listingEntry.get("subaddtype"));
						if(subchangetype == 3) {
							long listingId = listingEntry.getLong("newlistingid");
							if(!superListingIds.contains(listingId)) {
								addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。", "ContractAdditionValidator_1", "pmgt-pmct-opplugin", new Object[0]), index, i + 1));
							}
						}
					}
					index++;
				}
			}
		}
	}
}
