/*
 * Field keys shared by bill entities; FaBiz and FaRealCard extend this class so they inherit the
 * keys.
 */
package kd.fi.fa.business.constants;

/**
 * Field keys every bill has.
 */
public class FaBill {
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String ORG = "org";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
}
