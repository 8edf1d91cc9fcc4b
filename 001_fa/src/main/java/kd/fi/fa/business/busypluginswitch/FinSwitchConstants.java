/*
 * Property paths shared by the switch plugin, the validator and the utilities.
 */
package kd.fi.fa.business.busypluginswitch;

public class FinSwitchConstants {
    public static String depreUseTaxdepre = "depreuse.taxdepre";
    public static String realCardNumber = "realcard.number";
}
