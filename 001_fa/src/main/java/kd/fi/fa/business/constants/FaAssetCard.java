/*
 * Names the keys for asset cards: entity and page identifiers for the split, real, financial and
 * opening-balance card layouts, and tab keys. It then names the financial entry with its value
 * fields, and card fields such as bill number, asset book, category, currencies and periods. The
 * remaining real-card keys come from FaRealCard through inheritance. Two spellings coexist: fin_
 * with an underscore, as in fin_originalval, and fin with none, as in finbillno. The pairs differ
 * in value, as FIN_DEPREUSE fin_depreuse against ASSET_CARD_DEPRE_USE depreuse and FIN_ISFINIMPORT
 * fin_isfinimport against ASSET_CARD_ISIMPORT isfinimport, so the value, not the Java name, must
 * match the form.
 */
package kd.fi.fa.business.constants;

/**
 * 资产卡片的字段、单据动态表单标识对象封装
 *
 */
public class FaAssetCard extends FaRealCard {

    /**
     * [实体] 拆分资产卡片
     */
    public static final String SPLIT_ASSET_CARDS = "fa_split_asset_cards";
    /**
     * [页面](实物)资产卡片 标识
     */
    public static final String ASSET_CARD_REAL_LAYOUT = "fa_asset_card";

    /**
     * [页面](财务)资产卡片 标识
     */
    public static final String ASSET_CARD_FIN_LAYOUT = "fa_asset_card_fin";

    /**
     * [页面] 期初录入
     */
    public static final String FA_ASSET_INITCARD = "fa_asset_initcard";

    /**
     * [页面](财务)期初卡片录入 标识
     */
    public static final String FA_ASSET_CARDINIT_FIN_LAYOUT = "fa_asset_cardinit_fin";

    /**
     * 资产信息页签
     */
    public static final String ASSET_INFO_TAB = "assetinfotab";

    /**
     * （实物）资产信息页签
     */
    public static final String REAL_TAB = "realtab";
    /**
     * （财务）资产信息页签
     */
    public static final String FIN_TAB = "fintab";
    /**
     * 财务信息
     */
    public static final String FIN_INFO = "fininfo";

    /**
     * 财务信息分录
     */
    public static final String ASSET_CARD_FINENTRY = "finentry";

    /**
     * 序号
     */
    public static final String SEQ = "seq";

    /**
     * 折旧用途
     */
    public static final String FIN_DEPREUSE = "fin_depreuse";
    /**
     * 财务卡片
     */
    public static final String FINCARD = "fincard";
    /**
     * 财务入账日期
     */
    public static final String FIN_FINACCOUNTDATE = "fin_finaccountdate";
    /**
     * 折旧方法
     */
    public static final String FIN_DEPREMETHOD = "fin_depremethod";
    /**
     * 原值
     */
    public static final String FIN_ORIGINALVAL = "fin_originalval";
    /**
     * 累计折旧
     */
    public static final String FIN_ACCUMDEPRE = "fin_accumdepre";

    /**
     * 累计减值准备
     */
    public static final String FIN_DECVAL = "fin_decval";

    /**
     * 预计净残值
     */
    public static final String FIN_PRERESIDUALVAL = "fin_preresidualval";
    /**
     * 预计使用量
     */
    public static final String FIN_PREUSINGAMOUNT = "fin_preusingamount";
    /**
     * 已累计折旧使用量
     */
    public static final String FIN_DEPREDAMOUNT = "fin_depredamount";
    /**
     * 本年累计折旧
     */
    public static final String FIN_ADDUPYEARDEPRE = "fin_addupyeardepre";
    /**
     * 资产账簿-基础币
     */
    public static final String FIN_BASECURRENCY = "fin_basecurrency";
    /**
     * 是否财务导入
     */
    public static final String FIN_ISFINIMPORT = "fin_isfinimport";

    /**
     * 卡片单号字段
     */
    public static final String ASSET_CARD_BILLNO = "finbillno";

    /**
     * 资产编码字段
     */
    public static final String ASSET_CARD_NUMBER = "finnumber";

    /**
     * 卡片状态字段
     */
    public static final String ASSET_CARD_BILLSTATUS = "finbillstatus";

    /**
     * 资产账簿字段
     */
    public static final String ASSET_CARD_ASSETBOOK = "assetbook";

    /**
     * 折旧用途
     */
    public static final String ASSET_CARD_DEPRE_USE = "depreuse";

    /**
     * 资产类别
     */
    public static final String ASSET_CARD_ASSETCAT = "realassetcat";
    
    /**
     * Unprefixed currency key, unlike FIN_BASECURRENCY, whose value is fin_basecurrency; the two
     * name different fields.
     */
    public static final String ASSET_CARD_BASECURRENCY = "basecurrency";
    /**
     * Key currency, with no fin prefix and no base-currency counterpart among the fin_ keys.
     */
    public static final String ASSET_CARD_CURRENCY = "currency";

    /**
     * 业务期间
     */
    public static final String ASSET_CARD_BIZ_PERIOD = "bizperiod";

    /**
     * Key endperiod, declared beside the bizperiod and period keys and distinct from both.
     */
    public static final String ASSET_CARD_END_PERIOD = "endperiod";

    /**
     * Bare key period, separate from bizperiod and endperiod.
     */
    public static final String ASSET_CARD_PERIOD = "period";

    /**
     * Uses the fin prefix without an underscore, like finbillno, finnumber and finbillstatus.
     */
    public static final String ASSET_CARD_MODIFYDATE = "finmodifydate";

    /**
     * Key fincreatedate, spelled in the same fin-without-underscore style as finmodifydate above.
     */
    public static final String ASSET_CARD_CREATEDATE = "fincreatedate";

    /**
     * [字段]是否财务导入
     */
    public static final String ASSET_CARD_ISIMPORT = "isfinimport";

    /**
     * 原财务卡片
     */
    public static final String ORIGINAL_FIN_CARD = "originalfincard";

    /**
     * Uses the fin_ underscore prefix; its key differs from FIN_PRERESIDUALVAL's
     * fin_preresidualval only by the cal part, so the two are separate fields.
     */
    public static final String FIN_CAL_PRE_RESIDUAL_VAL = "fin_calpreresidualval";

}
