// Stand-in for the platform's reference key: names the entity whose row refers to a basedata row.
package kd.bos.basedataref;

public class RefenceKey {

    private final String refEntityKey;

    public RefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
