/*
 * Adds a filter to the conversion's source query so that only purchase-bill asset rows whose
 * "ismainline" flag is true are read and pushed into real cards.
 */
package kd.fi.fa.opplugin.botp;

import java.util.List;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.common.util.Fa;

/**
 * Description: 采购单分录下推实物卡片过滤插件
 * 只下推主线资产分录，非主线分录过滤掉不参与下推
 */

public class PurchaseToRealCardByCompletePlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter(Fa.dot("assetsentry", "ismainline"), "=", true));
    }
}
