/*
 * Base edit plugin for single and batch workload bills. It appends a subclass-supplied filter to
 * the realcard F7 list and offers helpers that read the asset book of the model's org and
 * depreciation use. getUsedRealCardId and setCurPeriodAndDate both go through getAssetBook, so org
 * and depreuse must be filled on the model before either runs.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 工作量维护（单张、批量）编辑插件基类：实物卡片F7只列出本期在用、按工作量法折旧的卡片
 */
public abstract class AbstractWorkLoadPlugin extends AbstractBillPlugIn {

    /** 实物卡片F7的过滤条件 */
    protected abstract QFilter getRealCardFilter();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit realCard = this.getControl("realcard");
        // getRealCardFilter is called on every F7 open, so the filter follows the model's values
        // at that moment.
        realCard.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter())
                .getListFilterParameter().getQFilters().add(getRealCardFilter()));
    }

    /**
     * 当前组织、折旧用途的账簿当前期间，已审核、未到终止期间、已开始计提且折旧方法为工作量法（类型 5）的财务卡片对应的实物卡片
     */
    protected Set<Long> getUsedRealCardId() {
        DynamicObject book = getAssetBook();
        long curPeriodId = book.getLong("curperiod");
        // bizperiod <= current and endperiod > current together keep only card versions that cover
        // the book's current period.
        QFilter[] filters = {
                new QFilter("org", "=", book.getLong("org")),
                new QFilter("depreuse", "=", book.getLong("depreuse")),
                new QFilter("billstatus", "=", "C"),
                new QFilter("endperiod", ">", curPeriodId),
                new QFilter("bizperiod", "<=", curPeriodId),
                new QFilter("depremethod.type", "=", "5")
        };
        return QueryServiceHelper.query("fa_card_fin", "realcard", filters).stream()
                .map(v -> v.getLong("realcard")).collect(Collectors.toSet());
    }

    /**
     * 期间取账簿当前期间，业务日期取当前期间的结束日期
     */
    protected void setCurPeriodAndDate() {
        DynamicObject book = getAssetBook();
        this.getModel().setValue("period", book.getLong("curperiod"));
        this.getModel().setValue("bizdate", book.getDate("curperiod.enddate"));
    }

    private DynamicObject getAssetBook() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject depreUse = (DynamicObject) this.getModel().getValue("depreuse");
        // A null org or depreuse throws NullPointerException here. The field list includes
        // curperiod.enddate so setCurPeriodAndDate can read the end date without another load.
        return FaBizUtils.getAsstBookByOrgAndDepreuse(org.getLong("id"), depreUse.getLong("id"),
                "org,depreuse,curperiod,curperiod.enddate");
    }
}
