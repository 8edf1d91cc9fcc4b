/*
 * Gathers keys for the clear bill, the clear-apply bill and a clear-entry entity, along with their
 * header fields, their detail entries and the amount fields carried for each asset. Code that
 * addresses either bill uses these constants, so each value must match the entity definitions. The
 * class extends FaBiz, so inherited constants are also reachable through it.
 */
package kd.fi.fa.business.constants;

public class FaClearBill extends FaBiz {
  /**
   * These are two separate entity keys, and the field keys below are not split by entity, so code
   * must pair each field with the entity it actually loads.
   */
  public final static String ENTITYNAME_CLEAR = "fa_clearbill";
  public final static String ENTITYNAME_CLEARAPPLY = "fa_clearapplybill";
  public final static String CLEARENTRY_ENTITY = "fa_clearentry_entity";
  public final static String BILLNO = "billno";
  public final static String SOURCEBILL_ID = "srcbill";
  public final static String CLEAR_SOURCE = "clearsource";
  public final static String CLEARDATE = "cleardate";
  public final static String CLEARPERIOD = "clearperiod";
  public final static String ORG = "org";
  public final static String ASSETUNIT = "assetunit";
  public final static String CHANGEMODE = "changemode";
  public final static String REASON = "reason";
  public final static String HANDLER = "handler";
  public final static String HAS_VOUCHER = "hasvoucher";
  public final static String CLEAR_APPLY = "clrapplybill";
  public final static String IS_GENCLEARBILL = "isgenclearbill";
  public final static String ASSETBOOK = "assetbook";
  public final static String PERIOD = "period";
  // 清理单明细
  public static final String FID_ENTITY = "fid";
  /**
   * These are two distinct entry keys, "detail_entry" and "clrapplybill_entry", rather than one
   * key shared by both bills.
   */
  public static final String CLEAR_ENTRY = "detail_entry";
  public static final String APPLY_ENTRY = "clrapplybill_entry";
  public static final String NUMBER = "number";
  public static final String ASSETNAME = "assetname";
  /**
   * Uses the same key string as FaFinCard.DEPREUSE, so the depreciation-use field has one name in
   * both entities.
   */
  public static final String DEPREUSE = "depreuse";
  public static final String CLEARQTY = "clearqty";
  public static final String CLEARFARE = "clearfare";
  public static final String CLEARINCOME = "clearincome";
  public static final String DECVAL = "decval";


  // 清理详情(清理单子单据分录实体）
  public final static String ENTRY = "entry";
  public final static String MODEL = "model";
  public final static String UNIT = "measureunit";
  public final static String ASSETQTY = "assetqty";
  public final static String REMARK = "remark";

  public final static String FINCARD = "fincard";
  public final static String REALCARD = "realcard";
  public final static String REAL_CARD_MASTERID = "realcardmasterid";
  public final static String BACK_REAL_CARD = "backrealcard";
  public final static String ISCLEARALL = "isclearall";
  public static final String CLEARRATE = "clearrate";
  public static final  String BIZDATE = "bizdate";
  /**
   * Maps to "depredamount", the same string as FaFinCard.DEPRED_AMOUNT, although the constant
   * names differ.
   */
  public static final  String CLR_DEPRED_AMOUNT = "depredamount"; // 计提折旧
  public static final String BASECURRENCY="basecurrency"/*基准货币*/;

  public static final String COMP_FIELDS_V = "compfieldsv"; // 压缩与变动前后值

  // 是否调整折旧
  public static final String FISADJUSTDEPRE = "isadjustdepre";
  public static final String ASSETVALUE = "assetvalue"/*原值*/;
  public static final String ADDUPDEPRE = "addupdepre"/*累计折旧*/;
  public static final String NETAMOUNT = "netamount"/*净值*/;
  public static final String PRERESIDUALVAL = "preresidualval"/*预计残值*/;
  public static final String MONTHADJUSTDEPREFORCUR = "monthadjustdepreforcur";
  // 清理方式
  public static final String CLEARMETHOD = "clearmethod";
  /**
   * The three lease amount keys use the same strings as the lease constants in FaFinCard; for
   * example, both LEASEDEBTORIGIN here and LEASE_DEBT_ORIGIN there map to "leasedebtorigin".
   */
  public static final String LEASEDEBTORIGIN = "leasedebtorigin"/*租赁负债原值*/;
  public static final String LEASEDEBTPRESENT = "leasedebtpresent"/*租赁负债本期初余额*/;
  public static final String NOCONFIRMFINCOST = "noconfirmfincost"/*未确认融资费用*/;
}
