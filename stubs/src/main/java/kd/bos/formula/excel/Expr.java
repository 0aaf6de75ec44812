// Stand-in of the platform: a parsed formula, as far as its symbols go.
package kd.bos.formula.excel;

import java.util.List;

public class Expr {
    private final List<String> symbols;

    Expr(List<String> symbols) { this.symbols = symbols; }

    public void accept(VerifyVisitor visitor) {
        for (String s : symbols) visitor.visitSymbol(s);
    }
}
