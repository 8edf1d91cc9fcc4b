/*
 * Lists the keys of the asset change bill, entity fa_change_dept, plus a variant entity that does
 * not update real status. Header keys cover source, change type and item, dates, applicant, the
 * voucher flag with codes A, B and C, organization and remark, and before/after department,
 * category and use status fields. Three entries follow: realentry, finentry, and fieldentry for
 * per-field before and after values with reason, date and modes. Main-tab keys carry m_, other-tab
 * keys o_, and three lists group after-change financial fields, auto-filled fields and ignored
 * source types.
 */
package kd.fi.fa.business.constants;

import java.util.Arrays;
import java.util.List;

/**
 * 资产变动单
 *
 */
public class FaChangeBill extends FaBiz {

    /**
     * 部门变动
     */
    public static final String ENTITYNAME = "fa_change_dept";

    /**
     * 不修改实物状态的部门变动单
     */
    public static final String ENTITYNAME_NOUPDATEREALSTAT = "fa_change_dept_NoUpdateRealStat";
    /**
     * 来源单据
     */
    public static final String SOURCETYPE = "sourcetype";
    /**
     * 源单id
     */
    public static final String SOURCE_ID = "sourceid";
    /**
     * 变动类别
     */
    public static final String CHANGETYPE = "changetype";
    /**
     * 变动子项
     */
    public static final String CHANGE_ITEM = "changeitem";

    /**
     * 变动日期
     */
    public static final String CHANGEDATE = "changedate";

    /**
     * 申请人
     */
    public static final String APPLIANTID = "appliantid";

    /**
     * 生成凭证标记
     */
    public static final String VOUCHER_FLAG = "voucherflag";

    /**
     * 生成凭证标记:不需要生成凭证
     */
    public static final String VOUCHER_FLAG_NO_NEED_VOUCHER = "A";

    /**
     * 生成凭证标记:待生成凭证
     */
    public static final String VOUCHER_FLAG_TOVOUCHER = "B";

    /**
     * 生成凭证标记:已生成凭证
     */
    public static final String VOUCHER_FLAG_VOUCHERED = "C";

    /**
     * 组织
     */
    public static final String ORG = "org";

    /**
     * 备注
     */
    public static final String REMARK = "remark";

    /**
     * 变动类型明细
     */
    public static final String CHTYPEDETAIL = "chtypedetail";

    /**
     * 部门变动单 变动前部门
     */
    public static final String BFRCHG = "bfrchg";
    /**
     * 部门变动单 变动后部门
     */
    public static final String AFTCHG = "aftchg";
    /**
     * 部门变动单 变动前部门名称
     */
    public static final String BFRCHGDESC = "bfrchgdesc";
    /**
     * 部门变动单 变动后部门名称
     */
    public static final String AFTCHGDESC = "aftchgdesc";
    /**
     * 变动后卡片
     */
    public static final String AFTREALCARD = "aftrealcard";
    /**
     * 资产类别变动前
     */
    public static final String BFRASSETCAT="bfrassetcat";
    /**
     * Category after the change, pairing with BFRASSETCAT, which uses the bfr prefix.
     */
    public static final String AFTASSETCAT="aftassetcat";
    /**
     * 资产使用状态变动前
     */
    public static final String BFUSESTATUS="bfusestatus";
    /**
     * Use status after the change; its before key is bfusestatus, with bf rather than the bfr used
     * by the category and department pairs, so the before keys cannot be built from one prefix.
     */
    public static final String AFTUSESTATUS="aftusestatus";


    /**
     * 变动前期间
     */
    public static final String BEFORE_PERIOD = "beforeperiod";

    /**
     * 变动后期间
     */
    public static final String AFTER_PERIOD = "afterperiod";

    /**
     * After-change key aftnetworth; this class declares no matching before key.
     */
    public static final String AFT_NET_WORTH = "aftnetworth";

    /**
     * After-change key aftnetamount, also without a declared before counterpart.
     */
    public static final String AFT_NET_AMOUNT = "aftnetamount";

    /**
     * Key aftpreresidualval, separate from the tab-level m_aft_preresidualval and
     * o_aft_preresidualval in AFT_FIN_CARRY_FIELDS, so setting one does not set the others.
     */
    public static final String AFT_PRERESIDUAL_VAL = "aftpreresidualval";

    /**
     * Key currency, the same value as FIELD_FINENTRY_CURRENCY. FIELD_ENTRY_CURRENCY is currency1
     * instead, and the other FIELD_ENTRY keys likewise end in 1, as in realcard1, depreuse1,
     * basecurrency1, fincard1, isadjustdepre1 and bizdate1. That suffix keeps them from colliding
     * with the unsuffixed finentry keys.
     */
    public static final String CURRENCY = "currency";

    /**
     * Key isadjustdepre, identical to FIN_ENTRY_ADJUST_DEPRE. The same flag appears as
     * isadjustdepre1 in FIELD_ENTRY_IS_ADJUSTDEPRE, m_isadjustdepre on the main tab and
     * o_isadjustdepre on the other tab, so each place needs its own key.
     */
    public static final String IS_ADJUSTDEPRE = "isadjustdepre";

    /**
     * Key bizdate, identical to FIN_ENTRY_BIZDATE, as CHANGETYPE and CHANGE_TYPE both hold
     * changetype. The three lists below come from Arrays.asList and are fixed-size: add or remove
     * throws UnsupportedOperationException, though set still changes them for every user.
     * AFT_FIN_CARRY_FIELDS holds an m_aft_ and an o_aft_ key for each of the four unprefixed
     * AUTO_FILL_FIN_FIELDS names, eight in all.
     */
    public static final String BIZDATE = "bizdate";

    /**
     * 变动前卡片对应的财务信息
     */
    public static final String BF_FIN_INFO = "bf_fin_info";
    /**
     * 变动后卡片对应的财务信息
     */
    public static final String AF_FIN_INFO = "af_fin_info";

    /**
     * 变动分录_变动类别
     */
    public static final String CHANGE_TYPE = "changetype";


    /**
     * 变动分录_实物变动分录
     */
    public static final String REAL_ENTRY = "realentry";

    /**
     * 变动分录_财务变动分录
     */
    public static final String FIN_ENTRY = "finentry";

    /**
     * 变动分录_实物信息变动信息
     */
    public static final String FIELD_ENTRY = "fieldentry";


    // fin
    /**
     * 变动分录_财务变动分录_是否调整折旧
     */
    public static final String FIN_ENTRY_ADJUST_DEPRE = "isadjustdepre";

    /**
     * 变动分录_财务变动分录_日期
     */
    public static final String FIN_ENTRY_BIZDATE = "bizdate";

    // real
    /**
     * 变动分录_实物变动分录_原卡片
     */
    public static final String FIELD_ENTRY_REAL_CARD = "realcard1";

    /**
     * 变动分录_实物变动分录_原卡片ID
     */
    public static final String FIELD_ENTRY_REAL_CARD_MASTERID = "realcardmasterid";

    /**
     * 变动分录_实物变动分录_原编码
     */
    public static final String FIELD_ENTRY_CARD_NUMBER = "assetnumber";

    /**
     * 变动分录_实物变动分录_折旧用途
     */
    public static final String FIELD_ENTRY_DEPREUSE = "depreuse1";

    /**
     * 变动分录_实物变动分录_币别(原值)
     */
    public static final String FIELD_ENTRY_CURRENCY = "currency1";

    /**
     * 变动分录_实物变动分录_基准币别(折旧/期间数字的币别)
     */
    public static final String FIELD_ENTRY_BASE_CURRENCY = "basecurrency1";

    /**
     * 变动分录_实物变动分录_财务卡片
     */
    public static final String FIELD_ENTRY_FIN_CARD = "fincard1";


    // fieldentry

    /**
     * 变动分录_实物信息变动信息_变动字段
     */
    public static final String FIELD_ENTRY_FIELD = "field";

    /**
     * 变动分录_实物信息变动信息_变动前
     */
    public static final String FIELD_ENTRY_BEFORE_VALUE = "beforevalue";

    /**
     * 变动分录_实物信息变动信息_变动后
     */
    public static final String FIELD_ENTRY_AFTER_VALUE = "aftervalue";

    /**
     * 变动分录_实物信息变动信息_变动原因
     */
    public static final String FIELD_ENTRY_REASON = "reason";
    
    /**
     * 变动分录_实物信息变动信息_是否调整折旧
     */
    public static final String FIELD_ENTRY_IS_ADJUSTDEPRE = "isadjustdepre1";
    
    /**
     * 变动分录_实物信息变动信息_日期
     */
    public static final String FIELD_ENTRY_BIZDATE = "bizdate1";
    /**
     * 变动分录_实物信息变动信息_变动模式
     */
    public static final String FIELD_ENTRY_CHANGE_MODE = "changemode";
    /**
     * 变动分录_实物信息变动信息_删除模式
     */
    public static final String FIELD_ENTRY_DELETE_MODE = "deletemode";
    /**
     * 变动分录_实物信息变动信息_增加模式
     */
    public static final String FIELD_ENTRY_ADD_MODE = "addmode";

    /**
     * 变动分录_财务变动分录_财务卡片
     */
    public static final String FIELD_FINENTRY_FINCARD="fincard";

    /**
     * 变动分录_财务变动分录_币别(原值)
     */
    public static final String FIELD_FINENTRY_CURRENCY="currency";

    /**
     * 变动分录_财务变动分录_折旧用途
     */
    public static final String FIELD_FINENTRY_DEPREUSE="depreuse";

    /**
     * 变动分录_实物变动分录_实物卡片
     */
    public static final String FIELD_REALENTRY_REALCARD="realcard";


    /**
     * 变动后实物卡片
     */
    public static final String FIELD_REALENTRY_AFTER_REALCARD="aftrealcard";

    /**
	 * 变动记录表主表明细分录标识
	 */
	public static final String KEY_MAIN_CHANGEBILL_ENTITY = "main_changebillentry";
	/**
	 * 变动记录表其他页签明细分录标识
	 */
    public static final String KEY_OTHER_CHANGEBILL_ENTITY= "other_changebillentry";
    
    /**
     * 是否变动单下推卡片
     */
    public static final String BOTP_PUSH = "botppush";
    
    /**
     * 下推时财务原值增量
     */
    public static final String PUSH_FIN_VALUE_INCREMENT = "pushfinvalueincrement";
    
    /**
     * 主页签-实物卡片
     */
    public static final String MAIN_REAL_CARD = "m_realcard";
    
    /**
     * 主页签-财务卡片
     */
    public static final String MAIN_FIN_CARD = "m_fincard";
    
    /**
     * 主页签-变动原因
     */
    public static final String MAIN_REASON = "m_reason";
    
    /**
     * 主页签-是否调整折旧
     */
    public static final String MAIN_IS_ADJUST_DEPRE = "m_isadjustdepre";
    
    /**
     * 主页签-日期
     */
    public static final String MAIN_BIZ_DATE = "m_bizdate";
    
    /**
     * 主页签-变动模式
     */
    public static final String MAIN_CHANGE_MODE = "m_changemode";
    
    /**
     * 主页签-删除模式
     */
    public static final String MAIN_DELETE_MODE = "m_deletemode";
    
    /**
     * 主页签-增加模式
     */
    public static final String MAIN_ADD_MODE = "m_addmode";
    
    
    /**
     * 主页签-折旧用途
     */
    public static final String MAIN_DEPREUSE = "m_depreuse";
    
    
    
    /**
     * 其他页签-是否调整折旧
     */
    public static final String OTHER_IS_ADJUST_DEPRE = "o_isadjustdepre";
    
    /**
     * 其他页签-实物卡片
     */
    public static final String OTHER_REAL_CARD = "o_realcard";
    
    /**
     * 其他页签-折旧用途
     */
    public static final String OTHER_DEPREUSE = "o_depreuse";
    
    /**
     * 其他页签-变动原因
     */
    public static final String OTHER_REASON = "o_reason";
    
    /**
     * 其他页签-日期
     */
    public static final String OTHER_BIZ_DATE = "o_bizdate";
    
    /**
     * 其他页签-变动模式
     */
    public static final String OTHER_CHANGE_MODE = "o_changemode";
    
    /**
     * 其他页签-删除模式
     */
    public static final String OTHER_DELETE_MODE = "o_deletemode";
    
    /**
     * 其他页签-增加模式
     */
    public static final String OTHER_ADD_MODE = "o_addmode";
    
    /**
     * 主页签-原值
     */
    public static final String MAIN_ORIGINALVAL_TP = "m_originalval_tp";
    
    /**
     * 主页签-累计折旧
     */
    public static final String MAIN_ACCUMDEPRE_TP = "m_accumdepre_tp";
    
    /**
     * 主页签-累计减值准备
     */
    public static final String MAIN_DECVAL_TP = "m_decval_tp";
    
    /**
     * 主页签-币别
     */
    public static final String MAIN_CURRENCY = "m_currency";
    
    
    /**
     * 主页签-基准币
     */
    public static final String MAIN_BASECURRENCY = "m_basecurrency";
    
    /**
     * 其他页签-原值
     */
    public static final String OTHER_ORIGINALVAL_TP = "o_originalval_tp";
    
    /**
     * 其他页签-累计折旧
     */
    public static final String OTHER_ACCUMDEPRE_TP = "o_accumdepre_tp";
    
    /**
     * 其他页签-累计减值准备
     */
    public static final String OTHER_DECVAL_TP = "o_decval_tp";
    
    /**
     * 其他页签-币别
     */
    public static final String OTHER_CURRENCY = "o_currency";
    
    /**
     * 其他页签-基准币
     */
    public static final String OTHER_BASECURRENCY = "o_basecurrency";
    
    /**
     * 其他页签-财务卡片
     */
    public static final String OTHER_FINCARD = "o_fincard";

    /**
     * 主页签-原值变更前值
     */
    public static final String MAIN_BEF_ORIGINAL_VAL = "m_bef_originalval";

    /**
     * 原值变更增量
     */
    public static final String MAIN_ORIGINAL_VAL_CHG = "m_originalval_chg";

    /**
     * 原值变更后值
     */
    public static final String MAIN_AFT_ORIGINAL_VAL = "m_aft_originalval";

    /**
     * 其他页签-原值变更前值
     */
    public static final String OTHER_BEF_ORIGINAL_VAL = "o_bef_originalval";

    /**
     * 原值变更增量
     */
    public static final String OTHER_ORIGINAL_VAL_CHG = "o_originalval_chg";

    /**
     * 原值变更后值
     */
    public static final String OTHER_AFT_ORIGINAL_VAL = "o_aft_originalval";

    /**
     * 变动后的财务字段
     */
    public static final List<String> AFT_FIN_CARRY_FIELDS = Arrays.asList(new String[]{
            MAIN_AFT_ORIGINAL_VAL,
            "m_aft_preresidualval",
            OTHER_AFT_ORIGINAL_VAL,
            "o_aft_preresidualval",
            "m_aft_preusingamount",
            "o_aft_preusingamount",
            "m_aft_depredamount",
            "o_aft_depredamount",
    }
    );

    /**
     * finentry需要自动补齐数据的字段
     */
    public static final List<String> AUTO_FILL_FIN_FIELDS = Arrays.asList(new String[]{
            "originalval",
            "preresidualval",
            "preusingamount",
            "depredamount"
    }
    );

    /**
     * 主页签-变动后计量单位
     */
    public static final String MAIN_AFT_UNIT = "m_aft_unit";

    /**
     * 忽略的来源类型
     */
    public static final List<String> IGNORE_SOURCE_TYPE = Arrays.asList(new String[]{
            "1",
            "3",
            "4"
    });



}
