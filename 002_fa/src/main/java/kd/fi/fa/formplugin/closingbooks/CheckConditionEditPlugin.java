package kd.fi.fa.formplugin.closingbooks;

import kd.bos.designer.botp.ConditionEdit;

/**
 * 自定义校验检查卡片插件
 *
 */
public class CheckConditionEditPlugin extends ConditionEdit {

}
