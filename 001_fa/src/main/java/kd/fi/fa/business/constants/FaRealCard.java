/*
 * Extends FaBill, so code for the real card reaches both the shared bill keys and the card's own
 * keys through one class.
 */
package kd.fi.fa.business.constants;

/**
 * Field keys of the real card (fa_card_real).
 */
public class FaRealCard extends FaBill {
    public static final String ENTITY_NAME_REAL = "fa_card_real";
    public static final String NUMBER = "number";
    public static final String MASTERID = "masterid";
    public static final String BIZSTATUS = "bizstatus";
    public static final String SOURCEFLAG = "sourceflag";
}
