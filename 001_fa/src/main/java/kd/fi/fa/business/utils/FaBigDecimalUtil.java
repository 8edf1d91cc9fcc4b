/*
 * Holds a shared BigDecimal constant equal to 100.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;

/**
 * BigDecimal constants.
 */
public class FaBigDecimalUtil {

    public static final BigDecimal HUNDRED = new BigDecimal(100);
}
