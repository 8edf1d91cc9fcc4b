package kd.fi.fa.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 实物卡片编辑插件；初始化实物卡片编辑插件在其上扩展
 */
public class FaCurCardRealEditPlugin extends AbstractBillPlugIn {
}
