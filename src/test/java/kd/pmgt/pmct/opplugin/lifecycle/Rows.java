package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.entity.operate.result.OperationResult;

/** The refusal check shared by the lifecycle tests. */
final class Rows {

    private Rows() {
    }

    /** Runs the operation, which must fail with every text among its messages. */
    static void assertRefused(String entity, String operationKey, long id, String... texts) {
        OperationResult result = run(entity, operationKey, id);
        // The joined messages are the failure text, so an unexpected result shows what was said.
        assertFalse(result.isSuccess(), messages(result));
        // Each text is searched for on its own, so their order among the messages does not matter.
        for (String text : texts) {
            assertTrue(messages(result).contains(text), messages(result));
        }
    }
}
