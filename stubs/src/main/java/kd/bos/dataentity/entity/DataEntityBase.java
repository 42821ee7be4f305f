// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityBase: the base of every data entity.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
