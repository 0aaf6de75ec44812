// Stand-in of the platform: collects the symbols of a formula that its context does not define.
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.List;

public class VerifyVisitor {
    private final MapExecuteContext context;
    private final List<String> invalid = new ArrayList<>();

    public VerifyVisitor(MapExecuteContext context) { this.context = context; }

    void visitSymbol(String name) {
        if (!context.containsKey(name) && !invalid.contains(name)) invalid.add(name);
    }

    /** Unknown symbols in order of first appearance, dotted names whole. */
    public List<String> getInvalidSymboList() { return invalid; }
}
