/*
 * Names the depreciation-use entity and its default, tax-depreciation and master-id field keys, in
 * addition to the keys inherited from FaBase.
 */
package kd.fi.fa.business.constants;

public class FaDepreUse extends FaBase {
    public final static String ENTITY_NAME = "fa_depreuse";

    public final static String DEFAULT = "default";

    public final static String TAXDEPRE = "taxdepre";

    public final static String MASTER_ID = "masterid";
}
