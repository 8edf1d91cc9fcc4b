package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产账簿的系统状态（结束初始化时建立，反初始化时删除）。
 */
public interface IBdSystemStatusDao {

    /**
     * 按账簿的组织、折旧用途与启用期间建立资产应用的系统状态，已存在时不重复建立。
     */
    void createByAssetBook(DynamicObject assetBook);

    /**
     * 删除账簿对应的系统状态。
     */
    void deleteByAssetBook(DynamicObject assetBook);
}
