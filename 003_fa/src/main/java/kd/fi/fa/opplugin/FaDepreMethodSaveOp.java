/*
 * Runs the save checks for depreciation methods: it adds "yeardeprerate" to the loaded fields and
 * registers an inline validator that checks each method in the batch. Methods of type "1" (by
 * year) get the year checks. A year count of zero stops these checks with one error. Otherwise
 * each year-entry row must have a nonzero rate equal to the sum of its period rates, and all year
 * rates together must not exceed 100. Type "51" (by day) is rejected only when the record has no
 * primary key yet, so existing by-day methods still save.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/* 折旧方法保存
 */
public class FaDepreMethodSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 准备需要加载的属性
     *
     * @param e 事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        // The year-rate field is needed by the validator, which reads it from every year-entry
        // row.
        fieldKeys.add("yeardeprerate");
    }

    /**
     * 添加校验器
     *
     * @param e 事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dpMethodEDEntitys = this.getDataEntities();
                for (ExtendedDataEntity dpMethodEDEntity : dpMethodEDEntitys) {
                    String type = (String) dpMethodEDEntity.getValue("type");
                    // 折旧类型为按年
                    if ("1".equals(type)) {
                        checkDepreMethodYear(dpMethodEDEntity);
                    }
                    // 新增类型为按日
                    if ("51".equals(type) && (dpMethodEDEntity.getBillPkId() == null || dpMethodEDEntity.getBillPkId().equals(0L))) {
                        this.addErrorMessage(dpMethodEDEntity, ResManager.loadKDString("不允许新增类型为“按日”的折旧方法。", "FaDepreMethodSaveOp_4", "fi-fa-opplugin", new Object[0]));
                    }
                }
            }

            //校验折旧方法里面的按年设置
            public void checkDepreMethodYear(ExtendedDataEntity dpMethodEDEntity) {
                final DynamicObject depreMethodDyn = dpMethodEDEntity.getDataEntity();
                int yearDepre = depreMethodDyn.getInt("yeardepreamount");
                // Zero is reported and the method returns, so the rate and period checks below
                // never run without a year count.
                if (yearDepre == 0) {
                    this.addErrorMessage(dpMethodEDEntity, ResManager.loadKDString("请输入折旧年限", "FaDepreMethodSaveOp_0", "fi-fa-opplugin", new Object[0]));
                    return;
                }
                final DynamicObjectCollection depreMethodYear = depreMethodDyn.getDynamicObjectCollection("entry_year");
                BigDecimal yearsRateCount = BigDecimal.ZERO;
                // Each year row is checked against its own periods first, and then its rate is
                // added to the running total used at the end.
                for (int i = 0; i < depreMethodYear.size(); i++) {
                    final int yearNumber = depreMethodYear.get(i).getInt("yearnumber");
                    final BigDecimal yearDepReRate = depreMethodYear.get(i).getBigDecimal("yeardeprerate");
                    // 年折旧率为0或者为空
                    if (yearDepReRate.compareTo(BigDecimal.ZERO) == 0) {
                        this.addErrorMessage(dpMethodEDEntity, String.format(ResManager.loadKDString("该年（年：%d）的折旧率不能为0或者为空，请修改。", "FaDepreMethodSaveOp_1", "fi-fa-opplugin", new Object[0]), yearNumber));
                        // The break stops at the first zero-rate year, so the later years are
                        // neither period-checked nor added to the total; the 100 limit below still
                        // runs on the partial sum.
                        break;
                    }
                    // 校验期折旧
                    final DynamicObjectCollection depreMethodPeriod = depreMethodYear.get(i).getDynamicObjectCollection("entry_period");
                    checkDepreMethodPeriod(dpMethodEDEntity, depreMethodPeriod, yearNumber, yearDepReRate);
                    // 年折旧率相加值
                    yearsRateCount = yearsRateCount.add(yearDepReRate);
                }
                //年折旧率相加不能大于100%
                if (yearsRateCount.compareTo(BigDecimal.valueOf(100l)) > 0) {
                    this.addErrorMessage(dpMethodEDEntity, ResManager.loadKDString("年折旧率合计值不能大于100%，请修改。", "FaDepreMethodSaveOp_2", "fi-fa-opplugin", new Object[0]));
                }
            }

            //校验期折旧
            public void checkDepreMethodPeriod(ExtendedDataEntity dpMethodEDEntity, DynamicObjectCollection depreMethodPeriod, int yearNumber, BigDecimal yearDepreRate) {
                // 期折旧率相加值
                BigDecimal periodsRateCount = BigDecimal.ZERO;
                // Period rates are summed for one year, and zero entries are left out of the sum.
                for (int i = 0; i < depreMethodPeriod.size(); i++) {
                    final BigDecimal periodDepReRate = depreMethodPeriod.get(i).getBigDecimal("perioddeprerate");
                    if (periodDepReRate.compareTo(BigDecimal.ZERO) != 0) {
                        periodsRateCount = periodsRateCount.add(periodDepReRate);
                    }
                }
                //期折旧率合计值不等于年折旧率，则报错
                if (periodsRateCount.compareTo(yearDepreRate) != 0) {
                    this.addErrorMessage(dpMethodEDEntity, String.format(ResManager.loadKDString("第%s年的期折旧率相加不等于该年的折旧率，请修改", "FaDepreMethodSaveOp_3", "fi-fa-opplugin", new Object[0]), yearNumber));
                }
            }
        });
        // The base call runs after the inline validator has been added to the event.
        super.onAddValidators(e);
    }
}
