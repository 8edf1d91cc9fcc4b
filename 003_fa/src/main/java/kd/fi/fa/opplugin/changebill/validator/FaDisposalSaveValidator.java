/*
 * Validates disposal bills on save. A first pass collects each bill's clear-bill entry ids from
 * the detail rows, queries whether any of them come from a merge bill, and gathers all ids for a
 * single status query. A second pass walks each bill's rows in order. A row's clear bill must have
 * status "C" and must not be referenced by another disposal. Non-empty invoice numbers on the bill
 * must not repeat.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.constants.FaClearSourceEnum;
import kd.fi.fa.common.util.Fa;

/**
 * description: 处置单保存校验
 */
public class FaDisposalSaveValidator extends AbstractValidator {

	@Override
	public void validate() {


		// Holds entry ids from every bill, so statuses are fetched with one query instead of one
		// query per bill.
		List<Long> entrysIds = new ArrayList<>(16);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dyn = dataEntity.getDataEntity();

			DynamicObjectCollection detail = dyn.getDynamicObjectCollection("detail");
			Set<Long> clearBillIdSet = new HashSet<>(detail.size());
			for (DynamicObject dynamicObject : detail) {
				entrysIds.add(dynamicObject.getLong("clearbill.id"));
				// Reads the same id as the line above. The list feeds the shared status query, and
				// the set feeds only this bill's merge-source check.
				clearBillIdSet.add(dynamicObject.getLong(Fa.dot("clearbill", "id")));
			}

			// 校验清理单是否由合并单产生
			checkClearBillSource(dataEntity, clearBillIdSet);
		}
		Map<Long, String> statusMap = getStatusMap(entrysIds);

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dyn = dataEntity.getDataEntity();

			//处置单的清理单校验(清理单须为审核状态、不能已被处置)
			DynamicObjectCollection detail = dyn.getDynamicObjectCollection("detail");
			int rowIndex = 1;
			for (DynamicObject dynamicObject : detail) {

				Long entrysId = dynamicObject.getLong("clearbill.id");

				// A missing status also fails this test, which covers an entry not found by the
				// query. The break leaves the remaining rows of this bill unchecked.
				if (!StringUtils.equals("C", statusMap.get(entrysId))) {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("处置资产详情引用的清理单不为审核状态。", "FaDisposalSaveValidator_1", "fi-fa-opplugin",
							new Object[0])));
					break;
				}
				// The bill's own id is passed on so that isDisposaled can exclude this bill when
				// it is saved again.
				Long id = Long.parseLong(dataEntity.getBillPkId().toString());
				Boolean result = isDisposaled(entrysId, detail, id);

				if (result) {
					// rowIndex counts from 1 and goes up only for rows that passed the status
					// check.
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录已被处置。", "FaDisposalSaveValidator_2", "fi-fa-opplugin",
							new Object[0]), rowIndex));
				}
				rowIndex++;
			}

			DynamicObjectCollection invoice = dyn.getDynamicObjectCollection("invoice");
			int size = invoice.size();
			Boolean flag = false;
			// Compares each pair of invoice rows once. Empty numbers never match. The first
			// duplicate adds one error and stops the search. For example, numbers "", "X", "X"
			// match at rows 1 and 2.
			for (int i = 0; i < size; i++) {
				for (int j = i + 1; j < size; j++) {
					String invoicenumberCur = invoice.get(i).getString("invoicenumber");
					String invoicenumber = invoice.get(j).getString("invoicenumber");
					if (StringUtils.isNotEmpty(invoicenumberCur) && StringUtils.isNotEmpty(invoicenumber)) {
						if (StringUtils.equals(invoicenumberCur, invoicenumber)) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("发票号码不能重复", "FaDisposalSaveValidator_3", "fi-fa-opplugin",
									new Object[0])));
							flag = true;
							break;
						}
					}
				}
				if (flag) {
					break;
				}
			}
		}
	}

	/**
	 * 检查清理单是否由合并单产生
	 */
	private void checkClearBillSource(ExtendedDataEntity dataEntity, Set<Long> clearBillIdSet) {
		// Finds clear bills whose detail entries include any of this bill's ids and whose source
		// is MERGE.
		QFilter[] filters = new QFilter[]{
				new QFilter("detail_entry.id", "in", clearBillIdSet),
				new QFilter("clearsource", "=", FaClearSourceEnum.MERGE.name())

		};
		DynamicObjectCollection clearBills = QueryServiceHelper.query("fa_clearbill", "billno", filters);
		if (CollectionUtils.isNotEmpty(clearBills)) {
			// All matching clear-bill numbers are joined with ";" into one message.
			String billNos = clearBills.stream().map(t -> t.getString("billno")).collect(Collectors.joining(";"));
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清理单“%s”由合并单产生，不允许做资产处置。", "FaDisposalSaveValidator_4", "fi-fa-opplugin",
					new Object[0]), billNos));
		}
	}

	private Map<Long, String> getStatusMap(List<Long> entrysIds) {
		Map<Long, String> map = new HashMap<>(10);
		// Each row returned is one clear-bill entry, so the map goes from entry id to the status
		// of its clear bill.
		DynamicObjectCollection clearbills = QueryServiceHelper.query("fa_clearbill", "id,billstatus,detail_entry", new QFilter[]{
				new QFilter("detail_entry.id", "in", entrysIds)
		});
		for (DynamicObject clearbill : clearbills) {
			map.put(clearbill.getLong("detail_entry"), clearbill.getString("billstatus"));
		}
		return map;
	}

	/**
	 * 是否已经处置
	 */
	private Boolean isDisposaled(Long entrysid, DynamicObjectCollection detail, Long id) {
		// Looks for any disposal whose detail references this entry. An id of 0 adds no exclusion,
		// so every disposal that references the entry counts.
		QFilter entryIdFilter = new QFilter("detail.clearbill.entrysid", "=", entrysid);
		QFilter disposalIdFilter = new QFilter("id", "!=", id);
		if (id != 0) {
			entryIdFilter.and(disposalIdFilter);
		}
		DynamicObject disposal = QueryServiceHelper.queryOne("fa_disposal", "id,detail.clearbill", new QFilter[]{
				entryIdFilter
		});
		Boolean result = false;
		if (disposal != null) {
			result = true;
		}
		return result;
	}

}
