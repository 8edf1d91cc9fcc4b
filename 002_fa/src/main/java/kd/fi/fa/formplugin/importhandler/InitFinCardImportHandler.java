package kd.fi.fa.formplugin.importhandler;

/**
 * 初始化财务卡片引入，与财务卡片引入的处理相同
 */
public class InitFinCardImportHandler extends FinCardImportHandler {
}
