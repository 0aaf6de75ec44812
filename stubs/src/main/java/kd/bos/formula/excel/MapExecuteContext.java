// Stand-in of the platform: the variables a formula may use, by name.
package kd.bos.formula.excel;

import java.util.HashMap;

public class MapExecuteContext extends HashMap<String, Object> {
}
