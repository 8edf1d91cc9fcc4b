/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp;

/** A formula of a conversion rule: the expression and its display text. */
public class CRFormula {
    private String expression;
    private String exprTran;

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public String getExprTran() { return exprTran; }
    public void setExprTran(String exprTran) { this.exprTran = exprTran; }
}
