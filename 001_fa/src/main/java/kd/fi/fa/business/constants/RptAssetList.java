/*
 * Gathers the string keys of the asset list report: its entity and page keys, filter fields for
 * organisation, period, depreciation use and period type, toolbar, option and list controls, the
 * column fields of each row, and two placeholder values.
 */
package kd.fi.fa.business.constants;

public class RptAssetList {
	  public static final String QING_PAGE = "fa_qing_asset_list";
	  public static final String ENTITY_ID = "fa_rpt_card";
	  /**
	   * The organisation and period filter keys carry a q_ prefix, while the depreciation use and
	   * period type filters below do not.
	   */
	  public static final String FILTER_ORG = "q_org";
	  public static final String FILTER_PERIOD = "q_period";
	  public static final String FILTER_DEPRE_USE = "depreuse";
	  public static final String FILTER_PERIOD_TYPE = "periodtype";
	  public static final String TOOL_BAR = "toolbarap";
	   public static final String TOOL_QING = "tool_qing";
	  
	  public static final String SELECT_INIT_CARD = "list_initcard";
	  public static final String SELECT_CLEAR_CARD = "list_clearcard";
	  public static final String SELECT_UNADUIT = "list_unaduit";
	  public static final String SELECT_ADD = "list_add";
	  public static final String SELECT_CHANGE = "list_change";
	  public static final String SELECT_CLEAR = "list_clear";
	  public static final String REPORT_LIST = "reportlistap";
	  public static final String ASSET_BOOK = "assetbook";
	  
	  public static final String CATEGORY = "assetcat";
	  public static final String NUMBER = "number";
	  /**
	   * NAME maps to assetname, not to a plain name key.
	   */
	  public static final String NAME = "assetname";
	  public static final String FIN_ACCOUNT_DATE = "finaccountdate";
	  public static final String DEPRECIATION_METHOD = "depremethod";
	  public static final String ORIGINAL_VALUE = "originalval";
	  public static final String PREPARE_USE_AMOUNT = "preusingamount";
	  public static final String DEPRECIATION_AMOUNT = "depredamount";
	  public static final String ACCUMULATED_DEPRECIATION = "accumdepre";
	  public static final String PREPARE_NET_SALVAGE = "preresidualval";
	  public static final String NET_VALUE = "networth";
	  public static final String DEPRECIATION_RESERVES = "decval";
	  public static final String NET_AMOUNT = "netamount";
	  public static final String MONTH_DEPRE = "monthdepre";
	  public static final String ADDUPYEARDEPRE = "addupyeardepre";
	  public static final String SOURCE_FLAG = "sourceflag";
	  public static final String BIZ_STATUS = "bizstatus";
	  public static final String SUM_FLG = "summarytype";
	  public static final String INCOMETAX = "incometax";
	  public static final String DEPREUSENAME = "depreusename";
	  
	  /**
	   * The Java name says base currency, but the key is plain currency; lookups go by the key.
	   */
	  public static final String BASE_CURRENCY = "currency";
	  public static final String ASSET_BOOK_CUR_PERIOD = "assetbookcurperiod";
	  
	  
	  public static final String FIN_CARD = "fincard";
	  public static final String FID = "fid";
	  public static final String MONFID = "monfid";
	  public static final String PERIOD = "period";
	  
	  /**
	   * NULL_LONG is the text 0, and NULL_STR is the text null with single quotes included in the
	   * value; neither is an empty string or a Java null.
	   */
	  public static final String NULL_LONG = "0";
	  public static final String NULL_STR = "'null'";
	  public static final String PAGE_ID = "page_id";
}
