/*
 * Sets initialcard to the string "1" and originaldata to true on the imported model.
 */
package kd.fi.fa.formplugin.importhandler;

import kd.bos.mvc.bill.BillModel;

/**
 * 初始化实物卡片引入：引入的卡片标记为初始化卡片的原始数据（初始化实物卡片列表按此过滤）
 */
public class InitRealCardImportHandler {

    public void handleImport(BillModel model) {
        model.setValue("initialcard", "1");
        model.setValue("originaldata", Boolean.TRUE);
    }
}
