// Stand-in for the platform class kd.bos.entity.BasedataEntityType: the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
