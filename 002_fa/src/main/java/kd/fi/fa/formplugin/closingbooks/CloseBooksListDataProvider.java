/*
 * Extends the asset-book list data so each page of rows carries a close status, a result flag, an
 * operator name and an operation time. After the base provider loads a page, four extra columns
 * are registered on the row type. The books are then split into those whose max closed period has
 * reached the current period and those that have not, and each group is matched against its own
 * query of close/open records for the book's current period. Closed books get "1", and "S" with
 * the latest record's creator and time; unclosed books get "0", and "F" only when their latest
 * record has status "0".
 */
package kd.fi.fa.formplugin.closingbooks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CloseBooksListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page returns before touching the type, so no columns are registered when there
        // is nothing to fill.
        if (rows.isEmpty()) {
            return rows;
        }
        DynamicObjectType dt = rows.getDynamicObjectType();
        // 往表内追加 关帐状态 栏位
        DynamicSimpleProperty property =
                new DynamicSimpleProperty("curclosestatus", java.lang.String.class, "0");
        // Defaults are curclosestatus "0", linktoresult "N", optname a single space and
        // optdatetime null; a row left untouched below shows these values.
        dt.registerSimpleProperty(property);
        // 结果 栏位
        DynamicSimpleProperty linkToProp =
                new DynamicSimpleProperty("linktoresult", java.lang.String.class, "N");
        dt.registerSimpleProperty(linkToProp);

        // 操作人
        DynamicSimpleProperty creatorProp =
                new DynamicSimpleProperty("optname", java.lang.String.class, " ");
        dt.registerSimpleProperty(creatorProp);

        // 操作时间
        DynamicSimpleProperty optDateTimeProp =
                new DynamicSimpleProperty("optdatetime", DateTimeProp.class, null);
        dt.registerSimpleProperty(optDateTimeProp);

        // A book counts as closed when its max closed period id is at least its current period id,
        // e.g. 105 >= 105, while 104 < 105 puts it in the unclosed map. Both maps are keyed by
        // book id, and toMap throws IllegalStateException if a page holds the same id twice.
        Map<Long, DynamicObject> periodClosedBookMap = rows
                .stream().filter(book -> book.getLong("mxcloseperiod.id") >= book
                        .getLong("curperiod.id"))
                .collect(Collectors.toMap(book -> book.getLong("id"), book -> book));

        Map<Long, DynamicObject> periodUnClosedBooks = rows
                .stream().filter(
                        book -> book.getLong("mxcloseperiod.id") < book
                                .getLong("curperiod.id"))
                .collect(Collectors.toMap(book -> book.getLong("id"), book -> book));

        if (periodClosedBookMap.size() > 0) {
            // For closed books only close records (optstatus "1") whose closed period equals the
            // book's current period are read.
            DataSet logDataSet =
                    QueryServiceHelper.queryDataSet(getClass().getName(), "fa_closeopenbookrecord",
                            "assetbook,optstatus,closedperiod,creator.name, createtime",
                            new QFilter[] {new QFilter("assetbook", "in",
                                    periodClosedBookMap.keySet()),
                                    QFilter.of("assetbook.curperiod = closedperiod"),
                                    new QFilter("optstatus", "=", "1")},
                            "");
            DataSet queriedDataSet = logDataSet;
            // Groups by book and takes each output column from the record with the greatest
            // createtime, so each book ends up with one row describing its most recent matching
            // operation.
            logDataSet = logDataSet.groupBy(new String[] {"assetbook"}).maxP("createtime", "optstatus")
                    .maxP("createtime", "closedperiod").maxP("createtime", "creator.name")
                    .maxP("createtime", "createtime").finish();

            Map<Long, Row> bookLogMap = new HashMap<>(50);
            for (Row logRow : logDataSet) {
                Long bookId = logRow.getLong("assetbook");
                bookLogMap.put(bookId, logRow);
            }

            for (Map.Entry<Long, DynamicObject> rowEntry : periodClosedBookMap
                    .entrySet()) {
                Long bookId = rowEntry.getKey();
                DynamicObject row = rowEntry.getValue();
                // The closed status is set even when no matching record exists; in that case
                // result, operator and time keep their defaults.
                row.set("curclosestatus", String.valueOf("1"));
                Row logRow = bookLogMap.get(bookId);
                if (logRow != null) {
                    row.set("linktoresult", String.valueOf("S"));
                    row.set("optname", logRow.getString("creator.name"));
                    row.set("optdatetime", logRow.getDate("createtime"));
                }
            }
            // Both the grouped set and the set it was derived from are closed once all rows are
            // filled, releasing the query resources.
            logDataSet.close();
            queriedDataSet.close();
        }

        if (periodUnClosedBooks.size() > 0) {
            DataSet logDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_closeopenbookrecord",
                            "assetbook,optstatus,closedperiod,creator.name, createtime",
                            new QFilter[] {
                                    new QFilter("assetbook", "in", periodUnClosedBooks.keySet()),
                                    QFilter.of("assetbook.curperiod = closedperiod"),
                                    new QFilter("optstatus", "in", Arrays.asList("0", "1"))
                                   },
                            "");
            DataSet queriedDataSet = logDataSet;
            logDataSet = logDataSet.groupBy(new String[] {"assetbook"}).maxP("createtime", "optstatus")
                    .maxP("createtime", "closedperiod").maxP("createtime", "creator.name")
                    .maxP("createtime", "createtime").finish();

            Map<Long, Row> bookLogMap = new HashMap<>(50);
            for (Row logRow : logDataSet) {
                Long bookId = logRow.getLong("assetbook");
                String optstatus = logRow.getString("optstatus");
                // A latest status that is empty or "1" maps the book to null, which reads the same
                // as a missing record; only "0" keeps the row. Example: a latest record "0" gives
                // linktoresult "F" with its creator and time, while a latest "1" leaves "N".
                if (StringUtils.isEmpty(optstatus)) {
                    bookLogMap.put(bookId, null);
                    continue;
                }
                if ("1".equals(optstatus)) {
                    bookLogMap.put(bookId, null);
                    continue;
                }
                if ("0".equals(optstatus)) {
                    bookLogMap.put(bookId, logRow);
                }
            }

            for (Map.Entry<Long, DynamicObject> rowEntry : periodUnClosedBooks
                    .entrySet()) {
                Long bookId = rowEntry.getKey();
                DynamicObject row = rowEntry.getValue();
                row.set("curclosestatus", String.valueOf("0"));
                Row logRow = bookLogMap.get(bookId);
                if (logRow != null) {
                    row.set("linktoresult", String.valueOf("F"));
                    row.set("optname", logRow.getString("creator.name"));
                    row.set("optdatetime", logRow.getDate("createtime"));
                }
            }
            logDataSet.close();
            queriedDataSet.close();
        }
        return rows;
    }

}
