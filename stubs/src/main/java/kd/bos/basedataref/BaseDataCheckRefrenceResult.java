// Stand-in for the platform class kd.bos.basedataref.BaseDataCheckRefrenceResult: where a row is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public RefenceKey getRefenceKey() {
        return refenceKey;
    }
}
