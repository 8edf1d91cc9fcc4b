/*
 * Public-field holder with no behaviour; most ids are kept as strings, while curPeriod and
 * depresystem are longs that default to 0.
 */
package kd.fi.fa.formplugin;

import java.io.Serializable;

/**
 * 变更单页面缓存的资产账簿信息（主账簿、其他账簿）
 */
public class AssetBook implements Serializable {
    private static final long serialVersionUID = 1L;
    public String orgId;
    public String assetBookId;
    public String depreuse;
    public String depreuseName;
    public String basecurrent;
    public long curPeriod;
    public long depresystem;
    /** 是否已废弃（状态 D） */
    public boolean isAbandon;
}
