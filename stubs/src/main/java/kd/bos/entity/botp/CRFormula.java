// Stand-in of the platform: a formula of a conversion rule, as its expression text.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() { return expression; }

    public void setExpression(String expression) { this.expression = expression; }
}
