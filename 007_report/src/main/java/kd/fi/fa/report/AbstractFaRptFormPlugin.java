package kd.fi.fa.report;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 资产报表表单插件基类。
 */
public abstract class AbstractFaRptFormPlugin extends AbstractReportFormPlugin {
}
