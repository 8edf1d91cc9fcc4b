package kd.fi.fa.business.utils;

import kd.bos.db.DBRoute;

/**
 * 固定资产公共常量
 */
public class FaConstants {
    /** 固定资产库路由 */
    public static final DBRoute faDBRoute = DBRoute.of("fa");

    /** 删除实物卡片时引用检查忽略的单据 */
    public static final String ignorerefentityids_forRealCard = "fa_clearapplybill,fa_additiondevrecord,fa_synccard_tpl,fa_synccard_init";
}
