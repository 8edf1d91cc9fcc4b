package kd.fi.fa.business.dataasset;

/**
 * 数据资产业务状态 (t_fa_data_asset.fbizstatus): the name is stored.
 */
public enum DataAssetBizStatusEnum {
    /** 就绪 */
    READY,
    /** 已删除 */
    DELETE
}
