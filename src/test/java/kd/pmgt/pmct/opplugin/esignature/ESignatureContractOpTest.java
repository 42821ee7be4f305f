package kd.pmgt.pmct.opplugin.esignature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ESignatureContractOpTest {

    private static OperationResult run(String operationKey, long id) {
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(id, "pmct_outcontract");
        return OperationServiceHelper.executeOperate(operationKey, "pmct_outcontract", new DynamicObject[]{contract}, OperateOption.create());
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmct_outcontract").getString("billstatus");
    }

    @Test
    void anElectronicSignContractIsCheckedAndSubmittedOnlyWithItsSignedText() {
        Store.get().restore(new TreeMap<>());
        Store.get().read(JSON.parseObject("{\"pmct_outcontract\": ["
                + "{\"id\": 1001, \"billstatus\": \"A\", \"electronicsign\": true, \"usersign\": false, \"customersign\": false},"
                + "{\"id\": 1002, \"billstatus\": \"A\", \"electronicsign\": false}]}"));

        OperationResult check = run("signcheck", 1001);
        assertFalse(check.isSuccess());
        assertEquals("请先完成签章操作。", check.getMessage());

        OperationResult submit = run("submit", 1001);
        assertFalse(submit.isSuccess());
        assertEquals("提交失败，请维护正文签章附件。", submit.getMessage());
        assertEquals("A", status(1001));

        Store.get().read(JSON.parseObject("{\"bos_attachment\": [{\"id\": 5001, \"FInterID\": \"1001\", \"fattachmentpanel\": \"textattachmentpanel\"}]}"));
        assertTrue(run("submit", 1001).isSuccess());
        assertEquals("B", status(1001));

        assertTrue(run("submit", 1002).isSuccess());
        assertEquals("B", status(1002));
    }
}
