package kd.fi.fa.business;

/**
 * Description: initial value
 *
 */
public enum OriginvalueEnum {

    /**
     * all card
     */
    A,
    /**
     * all card & card
     */
    C,
    /**
     * card
     */
    B
}
