/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/** A condition of a conversion rule: a filter and/or a formula. */
public class CRCondition {
    private FilterCondition filterCondition;
    private String expression;
    private String exprDesc;

    public FilterCondition getFilterCondition() { return filterCondition; }
    public void setFilterCondition(FilterCondition filterCondition) { this.filterCondition = filterCondition; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
    public String getExprDesc() { return exprDesc; }
    public void setExprDesc(String exprDesc) { this.exprDesc = exprDesc; }
}
