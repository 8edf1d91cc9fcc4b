/*
 * Supports the depreciation split setup. generateFields turns the selected accounting dimensions
 * into field descriptors for the split entry. getAssTypeFilter builds the QFilter list that limits
 * which dimensions an organisation may pick. To do so it goes from the org's asset books to the
 * accounting books linked to them, then to type-4 accounts in each book's account table, and
 * collects the dimension ids on those accounts.
 */
package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.formplugin.DSField;

/**
 * 折旧分摊设置：分摊核算项字段与核算维度过滤
 */
public class FaDepreSplitUtil {

    /** 未找到核算账簿或组织科目时使用的默认科目 */
    private static final long DEFAULT_ACCOUNT_ID = 10099009900L;

    /**
     * 按所选核算维度（多选基础资料分录 fbasedataid）生成分录字段：基础资料依次为 basedata0、basedata1…，
     * 辅助资料依次为 assistant0、assistant1…
     */
    public static List<DSField> generateFields(DynamicObjectCollection assTypes) {
        List<DSField> fields = new ArrayList<>();
        // Separate counters number basedata and assistant keys independently, so dimension types
        // 1, 2, 1 give basedata0, assistant0, basedata1.
        int i = 0;
        int j = 0;
        for (DynamicObject assTypeEntry : assTypes) {
            DynamicObject assType = assTypeEntry.getDynamicObject("fbasedataid");
            String valueType = assType.getString("valuetype");
            DSField field = new DSField();
            field.setDataType(valueType);
            // Value type 1 takes the entity number and name from the value source; value type 2
            // takes them from the assistant type.
            if ("1".equals(valueType)) {
                field.setEntityId(assType.getString("valuesource.number"));
                field.setFieldKey("basedata" + i++);
                field.setFieldName(new LocaleString(assType.getString("valuesource.name")));
            } else if ("2".equals(valueType)) {
                field.setEntityId(assType.getString("assistanttype.id"));
                field.setFieldKey("assistant" + j++);
                field.setFieldName(new LocaleString(assType.getString("assistanttype.name")));
            }
            fields.add(field);
        }
        return fields;
    }

    /**
     * 组织可选的核算维度：组织的资产账簿关联的核算账簿，其科目表中组织可用的资产类科目（类型 4）上的核算维度；
     * 组织没有可用科目时取默认科目上的核算维度；没有核算账簿时只允许默认 id。值类型为 3 的维度排除。
     */
    public static List<QFilter> getAssTypeFilter(long orgId) {
        List<QFilter> qFilters = new ArrayList<>();
        // Every asset book of the org is collected, and each id then drives its own query on the
        // fibd route.
        List<Object> bookIds = QueryServiceHelper.query("fa_assetbook", "id", new QFilter[]{new QFilter("org", "=", orgId)})
                .stream().map(v -> v.get("id")).collect(Collectors.toList());
        List<Object[]> orgTables = new ArrayList<>();
        for (Object bookId : bookIds) {
            // The join maps an asset book id, stored in the accounting book's asset-book entry, to
            // that accounting book's org and account table, giving rows of [orgId,
            // accountTableId].
            orgTables.addAll(DB.query(DBRoute.of("fibd"),
                    "select acb.forgid orgid,acb.faccounttableid accounttableid from t_bd_accountbooks acb " +
                            "inner join t_bd_assetbookentry abe on abe.fid = acb.fid where abe.fbasedataid=? ",
                    new Object[]{bookId},
                    rs -> {
                        List<Object[]> rows = new ArrayList<>();
                        while (rs.next()) {
                            rows.add(new Object[]{rs.getLong("orgid"), rs.getLong("accounttableid")});
                        }
                        return rows;
                    }));
        }
        // With no linked accounting book at all, the filter admits only DEFAULT_ACCOUNT_ID.
        if (orgTables.isEmpty()) {
            qFilters.add(new QFilter("id", "=", String.valueOf(DEFAULT_ACCOUNT_ID)));
        } else {
            Set<Long> allItems = new HashSet<>();
            for (Object[] orgTable : orgTables) {
                QFilter typeFilter = new QFilter("accounttype.accounttype", "=", "4");
                QFilter tableFilter = new QFilter("accounttable", "=", orgTable[1]);
                // Accounts are limited to those the accounting book's org may use, of account type
                // 4, in that table; the alias item carries each account's dimension id.
                DynamicObjectCollection items = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem item",
                        new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("bd_accountview", (Long) orgTable[0]), typeFilter, tableFilter});
                // If the org has no such account, the default account in the same table supplies
                // the dimensions instead.
                if (items.isEmpty()) {
                    items = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem item",
                            new QFilter[]{new QFilter("id", "=", DEFAULT_ACCOUNT_ID), typeFilter, tableFilter});
                }
                // The set merges dimension ids across all books and drops duplicates.
                items.forEach(dy -> allItems.add(dy.getLong("item")));
            }
            qFilters.add(new QFilter("id", "in", allItems));
        }
        // This is added in both branches, so value type 3 dimensions are always excluded.
        qFilters.add(new QFilter("valuetype", "!=", "3"));
        return qFilters;
    }
}
