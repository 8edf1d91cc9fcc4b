/*
 * Checks, for each dispatch bill being confirmed, that the receiving organization can take the
 * asset at its original value in the bill's currency. It first collects the receiving org ids and
 * batch-loads their app parameters, keeping only orgs whose "originvalue" parameter is A or C.
 * Next it queries the asset books of those orgs in one call and groups them by org. A second pass
 * then requires one of those books to have a base currency equal to the bill's currency. Bills
 * with no receiving org get an error, and bills whose receiving org was filtered out are skipped.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fa.business.OriginvalueEnum;

/**
 * description: 调拨单审核校验
 */
public class FaDispatchBillConfirmValidator extends AbstractValidator {

	private final static String FA_APP_ID = "83bfebc800001aac";

	@Override
	public void validate() {
		// Returns before the parameter load and the book query when there are no bills.
		if (dataEntities.length < 1) return;

		List<Long> inOrgIds = new ArrayList<>(8);
		Map<Long, List<DynamicObject>> orgIdAndCurrencyIdsMap = new HashMap<>();

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dyn = dataEntity.getDataEntity();
			DynamicObject inOrg = dyn.getDynamicObject("inorg");
			if (inOrg != null) {
				inOrgIds.add(inOrg.getLong("id"));
			}
		}
		final AppParam appParam = new AppParam(FA_APP_ID, "10", 0L, 0L);
		// The result is keyed by org id as a string, which is why the loop below looks it up with
		// inOrgId.toString().
		Map<String, Map<String, Object>> systemParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, inOrgIds);
		List<Long> orgIds = new ArrayList<>(8);
		//调入组织原值来源
		for (Long inOrgId : inOrgIds) {
			Map<String, Object> params = systemParams.get(inOrgId.toString());
			String originvalue = params.get("originvalue").toString();
			// Only orgs whose parameter equals the name of OriginvalueEnum A or C are kept, so
			// only they reach the currency check below.
			if (OriginvalueEnum.A.name().equals(originvalue) || OriginvalueEnum.C.name().equals(originvalue)) {
				orgIds.add(inOrgId);
			} else {
				continue;
			}
		}

		//调入组织账簿
		String selectfields = "id,basecurrency,org";
		DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectfields, new QFilter[]{
				new QFilter("org", "in", orgIds)
		});
		// An org with no asset book gets no key at all, which the null check further down turns
		// into the "no book" error.
		orgIdAndCurrencyIdsMap = assetBooks.stream().collect(Collectors.groupingBy(assetBook -> assetBook.getLong("org")));

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dyn = dataEntity.getDataEntity();
			DynamicObject outCurrency = dyn.getDynamicObject("currency");//调出账簿币
			DynamicObject inOrg = dyn.getDynamicObject("inorg");

			// A null receiving org passes this test on purpose, so that it reaches the "receiving
			// org is empty" error below. Orgs dropped by the parameter filter skip every check.
			boolean contains = inOrg == null || orgIds.contains(inOrg.getLong("id"));
			if (!contains) {
				continue;
			}
			Boolean existSame = false;
			if (inOrg != null) {

				List<DynamicObject> orgIdAndCurrencyIds = orgIdAndCurrencyIdsMap.get(inOrg.getLong("id"));
				if (orgIdAndCurrencyIds != null && orgIdAndCurrencyIds.size() > 0) {
					for (DynamicObject orgIdAndCurrencyId : orgIdAndCurrencyIds) {
						// The match is by id. For example, a bill currency of 7 with books whose
						// base currencies are 3 and 7 matches the second book, so no error is
						// added.
						if (Long.compare(outCurrency.getLong("id"), orgIdAndCurrencyId.getLong("basecurrency")) == 0) {
							existSame = true;
							break;
						}
					}
					if (!existSame) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调入方没有与当前相同的本位币，不允许做原值调拨。", "FaDispatchBillConfirmValidator_0", "fi-fa-opplugin",
								new Object[0])));
					}
				} else {
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调入组织不存在有本位币的资产账簿。", "FaDispatchBillConfirmValidator_1", "fi-fa-opplugin",
							new Object[0])));
				}

			} else {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("调入组织为空", "FaDispatchBillConfirmValidator_2", "fi-fa-opplugin",
						new Object[0])));
			}

		}
	}

}
