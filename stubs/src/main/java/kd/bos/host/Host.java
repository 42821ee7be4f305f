// Part of the host stand-in (not a platform class): the start. It reads the JSON data file (the database) and the
// preset rows shipped in preset.json, runs one operation on the given bills as the platform would, prints the
// result and every row the operation added, changed or deleted, and writes the store back to the data file.
// Arguments: data file, entity number, operation key, bill ids, then optional name=value option variables.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Host {

    public static final String PRESET = "preset.json";

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: <data file> <entity number> <operation key> <bill id>... [name=value]...");
            System.exit(2);
        }
        Path dataFile = Paths.get(args[0]);
        readPreset();
        if (Files.exists(dataFile)) {
            Store.get().read(JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
        }
        String entity = args[1];
        String operationKey = args[2];
        OperateOption option = OperateOption.create();
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
                continue;
            }
            DynamicObject bill = Store.get().loadSingle(entity, args[i]);
            if (bill == null) {
                System.err.println("no " + entity + " with id " + args[i] + " in " + dataFile);
                System.exit(2);
            }
            bills.add(bill);
        }
        Map<String, Map<Long, DynamicObject>> before = Store.get().snapshot();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, bills.toArray(new DynamicObject[0]), option);
        System.out.println(operationKey + " " + entity + ": " + (result.isSuccess() ? "succeeded" : "failed"));
        if (!result.getMessage().isEmpty()) {
            System.out.println("  " + result.getMessage());
        }
        for (ValidationErrorInfo info : result.getAllErrorInfo()) {
            System.out.println("  [" + info.getLevel() + "] bill " + info.getPkValue() + ": " + info.getMessage());
        }
        printChanges(before, Store.get().snapshot());
        Files.write(dataFile, JSON.toJSONString(Store.get().write(), SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        System.exit(result.isSuccess() ? 0 : 1);
    }

    /** Reads the preset rows shipped in preset.json, as the start does before the data file. */
    public static void readPreset() {
        InputStream in = Host.class.getClassLoader().getResourceAsStream(PRESET);
        if (in != null) {
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                Store.get().read(JSON.parseObject(scanner.useDelimiter("\\A").next()));
            }
        }
    }

    private static void printChanges(Map<String, Map<Long, DynamicObject>> before, Map<String, Map<Long, DynamicObject>> after) {
        TreeSet<String> tables = new TreeSet<>(before.keySet());
        tables.addAll(after.keySet());
        for (String table : tables) {
            Map<Long, DynamicObject> old = before.getOrDefault(table, new LinkedHashMap<>());
            Map<Long, DynamicObject> now = after.getOrDefault(table, new LinkedHashMap<>());
            for (Map.Entry<Long, DynamicObject> row : now.entrySet()) {
                if (!old.containsKey(row.getKey())) {
                    System.out.println("added " + table + " " + row.getKey() + ": " + JSON.toJSONString(Store.toJson(row.getValue())));
                    continue;
                }
                Map<String, String> was = flatten(old.get(row.getKey()));
                Map<String, String> is = flatten(row.getValue());
                TreeSet<String> fields = new TreeSet<>(was.keySet());
                fields.addAll(is.keySet());
                List<String> changes = new ArrayList<>();
                for (String field : fields) {
                    String a = was.getOrDefault(field, "");
                    String b = is.getOrDefault(field, "");
                    if (!a.equals(b)) {
                        changes.add("  " + field + ": " + a + " → " + b);
                    }
                }
                if (!changes.isEmpty()) {
                    System.out.println("changed " + table + " " + row.getKey());
                    changes.forEach(System.out::println);
                }
            }
            for (Long pk : old.keySet()) {
                if (!now.containsKey(pk)) {
                    System.out.println("deleted " + table + " " + pk);
                }
            }
        }
    }

    /** A row's fields as text, entry fields under "entry[seq].field". */
    private static Map<String, String> flatten(DynamicObject row) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.dataMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                for (Object entryRow : (List<?>) v) {
                    DynamicObject r = (DynamicObject) entryRow;
                    flatten(r).forEach((k, text) -> fields.put(e.getKey() + "[" + r.getString("seq") + "]." + k, text));
                }
            } else if (v instanceof DynamicObject) {
                fields.put(e.getKey(), ((DynamicObject) v).getDynamicObjectType().getName() + "#" + ((DynamicObject) v).getPkValue());
            } else {
                fields.put(e.getKey(), Values.toText(v));
            }
        }
        return fields;
    }
}
