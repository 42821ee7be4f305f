// Stand-in for the platform class kd.bos.entity.operate.interaction.KDInteractionException: an operation that stops
// to ask the user to confirm; the caller confirms by running it again with the option "interactionconfirmresult"
// naming the key.
package kd.bos.entity.operate.interaction;

import java.util.stream.Collectors;

public class KDInteractionException extends RuntimeException {

    private final String key;

    public KDInteractionException(String key, InteractionContext context) {
        super(context.getOperateInfos().stream().map(i -> i.getMessage()).collect(Collectors.joining("\n")));
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
