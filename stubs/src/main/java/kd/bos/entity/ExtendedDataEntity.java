// Stand-in for the platform class kd.bos.entity.ExtendedDataEntity: a bill as a validator sees it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getValue(String property) {
        return dataEntity.get(property);
    }
}
