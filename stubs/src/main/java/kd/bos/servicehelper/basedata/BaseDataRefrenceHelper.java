// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataRefrenceHelper: for each pk, where it is
// referenced from rows of entities outside the ignore list.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.RefenceKey;

public class BaseDataRefrenceHelper {

    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, List<String> ignoreEntityNumbers,
                                                                         Object scope, Object option) {
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object pk : pks) {
            String referring = BaseDataCheckRefrence.referringEntity(entity, pk, ignoreEntityNumbers);
            if (referring != null) {
                result.put(pk, new BaseDataCheckRefrenceResult(new RefenceKey(referring)));
            }
        }
        return result;
    }
}
