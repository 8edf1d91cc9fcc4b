/*
 * Immutable holder for four BigDecimal amounts, set once by the constructor and read back through
 * getters. Nothing is checked, so null amounts are stored as given.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;

class ClearApplyFinData {
    private final BigDecimal clearOriginalVal;

    private final BigDecimal clearAccumDepre;

    private final BigDecimal clearDecVal;

    private final BigDecimal clearPreResidualVal;

    /**
     * Arguments are stored in the order given, so callers must pass them in the field order above.
     */
    public ClearApplyFinData(final BigDecimal clearOriginalVal, final BigDecimal clearAccumDepre,
                             final BigDecimal clearDecVal, final BigDecimal clearPreResidualVal) {
        this.clearOriginalVal = clearOriginalVal;
        this.clearAccumDepre = clearAccumDepre;
        this.clearDecVal = clearDecVal;
        this.clearPreResidualVal = clearPreResidualVal;
    }

    public BigDecimal getClearOriginalVal() {
        return clearOriginalVal;
    }

    public BigDecimal getClearAccumDepre() {
        return clearAccumDepre;
    }

    public BigDecimal getClearDecVal() {
        return clearDecVal;
    }

    public BigDecimal getClearPreResidualVal() {
        return clearPreResidualVal;
    }
}
