/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Named string variables passed to an operation. */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) { variables.put(name, value); }
    public String getVariableValue(String name) { return variables.get(name); }
    public String getVariableValue(String name, String defaultValue) { return variables.getOrDefault(name, defaultValue); }
    public boolean containsVariable(String name) { return variables.containsKey(name); }
    public Map<String, String> getVariables() { return variables; }
    public void removeVariable(String name) { variables.remove(name); }
}
