// Stand-in of the platform: one item of a value by conditions: when the condition holds, the formula's value.
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition;
    private CRFormula formula;

    public CRCondition getCondition() { return condition; }

    public void setCondition(CRCondition condition) { this.condition = condition; }

    public CRFormula getFormula() { return formula; }

    public void setFormula(CRFormula formula) { this.formula = formula; }
}
