package kd.fi.fa.report.formplugin;

import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 集团资产报表（fa_bloc）表单插件，查询由 FaBlocListQuery 完成。
 */
public class FaBlocListPlugin extends AbstractFaRptFormPlugin {
}
