/*
 * Guards and cleans up the deletion of asset books. Before deletion, a validator checks each book
 * in order: enabled status, a main book whose org still has tax auxiliary books, then references
 * from financial cards and initial cards, giving at most one message per book. Tax-book orgs are
 * found with one batch query before the per-book loop. After deletion, the card sync rows of
 * deleted auxiliary books are removed. Orgs left with no book also lose their
 * split.currentperiod.enable parameter.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产账簿删除操作插件
 */
public class FaAssetBookDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Status, main-book flag and depreciation use are read by both the validator and the
        // post-delete cleanup, so they must be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("depreuse");
        fieldKeys.add("status");
        fieldKeys.add("ismainbook");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 删除时忽略这些实体对账簿的引用检查
        getOption().setVariableValue("ignorerefentityids", "fa_card_fin_base,fa_card_fin,fa_initcard_fin,t_fa_disdepre_log");
        // The framework's generic reference check is told to skip the card and log entities listed
        // above, and the card checks below replace it.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                String selectStr = "id";
                QFilter bizPerioid = new QFilter("bizperiod", "!=", 0);
                // Combined with the other two filters, this limits the search to cards whose
                // endperiod equals this constant and whose clearperiod is zero.
                QFilter endPerioid = new QFilter("endperiod", "=", 99999999999L);
                QFilter clearPerioid = new QFilter("clearperiod", "=", 0);
                QFilter bizPerioidInitail = new QFilter("bizperiod", "=", 0);
                // Main-book orgs are collected first so that the tax-book lookup is one query for
                // the whole batch, not one per book.
                Set<Long> mainBookOrgIds = new HashSet<>(32);
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject book = dataEntity.getDataEntity();
                    boolean isMain = book.getBoolean("ismainbook");
                    if (isMain) {
                        Long orgId = book.getLong(Fa.id("org"));
                        mainBookOrgIds.add(orgId);
                    }
                }
                Set<Long> existsTaxBookOrgs = new HashSet<>(16);
                // 查询使用了税务折旧方案的辅助账簿，用于判断主账簿是否允许删除
                if (mainBookOrgIds.size() > 0) {
                    // Finds non-main books in those orgs whose depreciation use has taxdepre set;
                    // only their org ids are kept.
                    DynamicObjectCollection orgAuxBooks = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[]{
                            new QFilter("org", "in", mainBookOrgIds),
                            new QFilter("ismainbook", "=", false),
                            new QFilter("depreuse.taxdepre", "=", true)
                    });
                    for (DynamicObject book : orgAuxBooks) {
                        long orgId = book.getLong("org");
                        existsTaxBookOrgs.add(orgId);
                    }
                }
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    Object assetBookId = extendedDataEntity.getBillPkId();
                    // Entries without a primary key are skipped, since no card can reference an
                    // unsaved book.
                    if (assetBookId == null) {
                        continue;
                    }
                    DynamicObject assetBook = extendedDataEntity.getDataEntity();
                    // A book in status "C" is rejected at once, and the remaining checks are
                    // skipped.
                    if ("C".equals(assetBook.getString("status"))) {
                        addMessage(extendedDataEntity,
                                ResManager.loadKDString(
                                        "已启用的账簿不允许删除，请先反初始化。",
                                        "FaAssetBookDeleteOpPlugin_0", "fi-fa-opplugin", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }

                    // 注：主账簿关联使用了税务折旧方案的辅助账簿，则主账簿不允许删除
                    long orgId = assetBook.getDynamicObject("org").getLong("id");
                    long depreUseId = assetBook.getDynamicObject("depreuse").getLong("id");
                    boolean isMain = assetBook.getBoolean("ismainbook");
                    // Only main books are blocked here; an auxiliary tax book in the same org is
                    // not affected by this check.
                    if (isMain && existsTaxBookOrgs.contains(orgId)) {
                        addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString(
                                        "主账簿存在关联税务账簿，请先删除税务账簿。",
                                        "FaAssetBookDeleteOpPlugin_3", "fi-fa-opplugin", new Object[0]));
                        continue;
                    }
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter depreUseFilter = new QFilter("depreuse", "=", depreUseId);
                    QFilter assetBookIdFilter = new QFilter("assetbook", "=", assetBookId);
                    // 校验是否被卡片引用
                    QFilter [] filterFincard = new QFilter[]{bizPerioid, endPerioid, clearPerioid, assetBookIdFilter};
                    DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectStr, filterFincard);
                    if (finCards.size() > 0) {
                        addMessage(extendedDataEntity,
                                ResManager.loadKDString(
                                        "存在引用不能被删除：财务卡片的字段“资产账簿”引用了此资料数据。",
                                        "FaAssetBookDeleteOpPlugin_1", "fi-fa-opplugin", new Object[0]),
                                ErrorLevel.Error);
                        continue;
                    }
                    // 初始化卡片
                    QFilter [] filterFincardInitail = new QFilter[]{orgFilter, depreUseFilter, bizPerioidInitail, endPerioid, clearPerioid, assetBookIdFilter};
                    DynamicObjectCollection finInitailCards = QueryServiceHelper.query("fa_card_fin", selectStr, filterFincardInitail);
                    if (finInitailCards.size() > 0) {
                        addMessage(extendedDataEntity,
                                ResManager.loadKDString(
                                        "存在引用不能被删除：[财务卡片初始化]的字段[资产账簿]引用了此资料数据。",
                                        "FaAssetBookDeleteOpPlugin_2", "fi-fa-opplugin", new Object[0]),
                                ErrorLevel.Error);
                    }
                }
            }
        });
    }

    /**
     * Runs after the books are deleted, so the book query below sees only the books that remain.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // 组装删除卡片同步记录参数以及需要判断是否仍存在账簿的org集合
        List<Object[]> deleteCardSyncParams = new ArrayList<>(dataEntities.length);
        Set<Long> orgIds = new HashSet<>(dataEntities.length);
        for (DynamicObject assetBook : dataEntities) {
            long orgId = assetBook.getLong(Fa.id("org"));
            orgIds.add(orgId);
            boolean mainBook = assetBook.getBoolean("ismainbook");

            // 辅助账簿，删除卡片同步记录
            if (!mainBook) {
                // Each auxiliary book adds one (org id, depreciation use id) pair, matching the
                // two placeholders of the delete statement.
                long depreuseId = assetBook.getLong(Fa.id("depreuse"));
                deleteCardSyncParams.add(new Object[]{orgId, depreuseId});
            }
        }

        // 判断是否还存在账簿，不存在则删除基础参数
        DynamicObjectCollection books = QueryServiceHelper.query(
                "fa_assetbook", "org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Set<Long> hasBookOrgIds = new HashSet<>(books.size());
        books.stream().forEach(t -> hasBookOrgIds.add(t.getLong("org")));
        // Orgs that still have any book are removed, e.g. deleted books in orgs 1 and 2 with org 2
        // keeping one book leaves {1}, so only org 1 loses the parameter.
        orgIds.removeAll(hasBookOrgIds);
        DeleteServiceHelper.delete("fa_billparam", new QFilter[]{
                new QFilter("org", "in", orgIds),
                new QFilter("param", "=", "split.currentperiod.enable")
        });

        // The batch delete runs only when at least one auxiliary book was deleted.
        if (deleteCardSyncParams.size() > 0) {
            String sql = "delete from t_fa_cardsyncentry where forgid = ? and fdepreuseid = ?";
            DB.executeBatch(DBRoute.of("fa"), sql, deleteCardSyncParams);
        }
    }
}
