// Stand-in for the platform class kd.bos.entity.operate.interaction.InteractionConfirmResult: the confirmations a
// caller gave, as a JSON object keyed by interaction key, or as comma-separated keys.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class InteractionConfirmResult {

    private final Map<String, Object> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String text) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.startsWith("{")) {
            result.results.putAll(JSON.parseObject(trimmed));
        } else {
            for (String key : trimmed.split(",")) {
                if (!key.trim().isEmpty()) {
                    result.results.put(key.trim(), "true");
                }
            }
        }
        return result;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
