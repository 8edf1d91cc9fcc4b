/*
 * Supplies a custom algo data source that reads one entity's bill number and card fields under the
 * given filters and returns distinct rows shaped as entity, billno and realcard. Both constructors
 * build the aliased select list and the fixed three-column row meta. createIterator runs the
 * query, deduplicates it, copies every row into an array tagged with the entity, closes both data
 * sets and returns an in-memory iterator, which is why close has nothing to release.
 */
package kd.fi.fa.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用于实时生成fa_future_biz表的自定义数据源
 */
public class FaFutureBizQueryInput implements CustomizedInput {

	private String entity;
	private String fieldAlias;
	private QFilter[] filters;
	private RowMeta rowMeta;

	public FaFutureBizQueryInput(String entity, String billnoFld, String cardFld, List<QFilter> filters) {
		this.entity = entity;
		// The aliases rename whatever fields were passed to billno and realcard, the names
		// createIterator reads back and the row meta declares.
		this.fieldAlias = billnoFld + " as billno, " + cardFld + " as realcard";
		this.filters = filters.toArray(new QFilter[0]);
		this.rowMeta = new RowMeta(new String[] { "entity", "billno", "realcard" },
				new DataType[] { DataType.StringType, DataType.StringType, DataType.LongType });
	}

	public FaFutureBizQueryInput(String entity, String billnoFld, String cardFld, QFilter[] filters) {
		this.entity = entity;
		this.fieldAlias = billnoFld + " as billno, " + cardFld + " as realcard";
		this.filters = filters;
		this.rowMeta = new RowMeta(new String[] { "entity", "billno", "realcard" },
				new DataType[] { DataType.StringType, DataType.StringType, DataType.LongType });
	}

	@Override
	public Iterator<Object[]> createIterator() {
		DataSet dataSet = QueryServiceHelper.queryDataSet("FaFutureBizQueryInput", entity, fieldAlias,
				filters, "");
		DataSet source = dataSet;
		// distinct keeps one row per billno and realcard pair, so a card referenced by several
		// lines of one bill appears once.
		dataSet = dataSet.distinct();
		List<Object[]> rows = new ArrayList<>();
		for (Iterator it = dataSet.iterator(); it.hasNext();) {
			Row row = (Row) it.next();
			Object[] destVals = new Object[3];
			destVals[0] = entity;
			destVals[1] = row.getString("billno");
			destVals[2] = row.getLong("realcard");
			rows.add(destVals);
		}
		// Both the deduplicated and the original data set are closed once all rows are copied; the
		// returned iterator walks the copied list and no longer depends on them.
		dataSet.close();
		source.close();
		return rows.iterator();
	}

	@Override
	public void close() {
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

}
