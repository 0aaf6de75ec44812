/* Stand-in of the platform's kd.bos.dataentity.OperateOption: named option values of an operation. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> values = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        values.put(name, value);
    }

    public String getVariableValue(String name) {
        return values.get(name);
    }
}
