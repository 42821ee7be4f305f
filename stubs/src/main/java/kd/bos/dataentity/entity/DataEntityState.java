// Stand-in for the platform's data-entity state: tells whether a bill came from the store.
package kd.bos.dataentity.entity;

public class DataEntityState {

    private final boolean fromDatabase;

    public DataEntityState(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }
}
