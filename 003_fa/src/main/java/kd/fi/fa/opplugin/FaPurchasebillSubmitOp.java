/*
 * Submit operation plugin for the purchase-to-asset bill. Its inline validator requires each bill
 * to have at least one entry and an accounting org. It also requires whole-number quantities when
 * building by quantity, a base currency equal to that of the org's main asset book, and no more
 * than one main line. FaUseDeptCheckValidator and FaPurchaseBillMaterialAndProductLineValidator
 * are added too. Main books for all orgs in the batch are fetched in one query between the two
 * passes over the bills. In the transaction, each entry's remaining quantity is reset to its full
 * quantity and a default main line is set.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.opplugin.validator.FaPurchaseBillMaterialAndProductLineValidator;

/**
 * 采购转固 - 提交 操作插件
 *
 */
public class FaPurchasebillSubmitOp extends AbstractOperationServicePlugIn {
	
	/**
	 * buildway value for splitting assets by entry quantity, which requires whole-number
	 * quantities.
	 */
	private static final String BUILDBYQTY = "2";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("assetqtyleft");
		fieldKeys.add("assetqty");
		fieldKeys.add("assetsentry");
		fieldKeys.add("handleorg");
		fieldKeys.add("mgtdept");
		fieldKeys.add("costcentrer");
		fieldKeys.add("buildway");
		fieldKeys.add("ismainline");
        fieldKeys.add("materielfield");
        fieldKeys.add("productline");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				this.getOperateKey();
				final ExtendedDataEntity[] purchasebills = this.getDataEntities();
				// The first pass collects org ids so the main books for the whole batch are read
				// with a single query.
				Set<Long> orgSet = new HashSet<>(purchasebills.length,1);
				for (final ExtendedDataEntity purchasebill : purchasebills) {
					DynamicObject entity = purchasebill.getDataEntity();
					if(entity.getDynamicObjectCollection("assetsentry").size()<1){
                        addErrorMessage(purchasebill,
                                new LocaleString(ResManager.loadKDString("请至少录入一条分录信息。", 
                                		"FaPurchasebillSubmitOp_0","fi-fa-opplugin", new Object[0]))
								.toString());
                    }
					DynamicObject org = entity.getDynamicObject("org");
					if(org != null){
						orgSet.add(org.getLong("id"));
					}else{
						addErrorMessage(purchasebill,ResManager.loadKDString("请填写核算组织。", "FaPurchasebillSubmitOp_1","fi-fa-opplugin", new Object[0]));
					}
					// 验证数量不能以小数形式拆分
					String buildway = entity.getString("buildway");
					if (BUILDBYQTY.equals(buildway)) {
						DynamicObjectCollection entries=entity.getDynamicObjectCollection("assetsentry");
						for(int i=0;i<entries.size();i++){
							DynamicObject entry=entries.get(i);
							BigDecimal assetqty = entry.getBigDecimal("assetqty");
							// intValue drops the fraction, so 3.00 passes while 2.5 becomes 2 and
							// fails. The message reports the row counting from 1, so index 0 is
							// row 1.
							if (new BigDecimal(assetqty.intValue()).compareTo(assetqty)!=0) {
								addErrorMessage(purchasebill,
										String.format(ResManager.loadKDString("分录第%s行：数量不为整数，不能以数量拆分建卡。",
												"FaPurchasebillSubmitOp_2", "fi-fa-opplugin",
												new Object[0]),i+1));
							}
						}
					}
				}
				// 查询主账簿
				QFilter isMainFilter = new QFilter("ismainbook", "=", true);
				QFilter orgFilter = new QFilter("org",QCP.in,orgSet);
				DynamicObjectCollection assetBooks = QueryServiceHelper.query(
						"fa_assetbook",
						Fa.comma("org","basecurrency"),
						new QFilter[]{isMainFilter,orgFilter});
				// Org id to the base currency id of that org's main asset book.
				Map<Long, Long> orgAndBaseCurrency=assetBooks.stream()
						.collect(Collectors.toMap(v -> v.getLong("org"), v -> v.getLong("basecurrency")));
				
				for (final ExtendedDataEntity purchasebill : purchasebills) {
					DynamicObject entity = purchasebill.getDataEntity();
					// 获得核算组织
					DynamicObject org = entity.getDynamicObject("org");
					DynamicObject baseCurrency = entity.getDynamicObject("basecurrency");
					// These stay 0 when org or currency is missing, and the lookups below still
					// run with 0, so one bill can collect several errors.
					long baseCurrencyId=0;
					long orgId=0;
					if (org != null) {
						orgId = org.getLong("id");
					} else {
						addErrorMessage(purchasebill,ResManager.loadKDString("请填写核算组织。", "FaPurchasebillSubmitOp_1","fi-fa-opplugin", new Object[0]));
					}
					if(baseCurrency != null ) {
						baseCurrencyId= baseCurrency.getLong("id");
					}else {
						addErrorMessage(purchasebill,ResManager.loadKDString("请填写本位币", "FaPurchasebillSubmitOp_3","fi-fa-opplugin", new Object[0]));
					}
						
					if(orgAndBaseCurrency.get(orgId) != null) {
						// The bill's base currency must match the main book's, e.g. a bill
						// currency id that differs from the book's currency id for the same org is
						// rejected.
						if(baseCurrencyId != orgAndBaseCurrency.get(orgId)) {
							addErrorMessage(purchasebill,ResManager.loadKDString("本位币必须是主账簿本位币",
									"FaPurchasebillSubmitOp_4","fi-fa-opplugin", new Object[0]));
						}
					}else {
						// Reached when no main book row was returned for the org, including when
						// the bill has no org.
						addErrorMessage(purchasebill,ResManager.loadKDString("请先创建主账簿",
								"FaPurchasebillSubmitOp_5","fi-fa-opplugin", new Object[0]));
					}

					// Zero main lines passes here; beginOperationTransaction then flags the first
					// row.
					String msg = FaPurchaseCompleteBuildUtils.checkAndMainLine(entity);
					if(msg != null){
						addErrorMessage(purchasebill, msg);
					}
				}				
			}
		});
        e.addValidator(new FaUseDeptCheckValidator());
        e.addValidator(new FaPurchaseBillMaterialAndProductLineValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		assert "submit".equalsIgnoreCase(e.getOperationKey());
		final DynamicObject[] purBillObjs = e.getDataEntities();
		Stream.of(purBillObjs).forEach(this::setAssetQtyLeft);
		Stream.of(purBillObjs).forEach(FaPurchaseCompleteBuildUtils::setDefaultMainLine);
	}

	private void setAssetQtyLeft(DynamicObject purBillObj) {
		final DynamicObjectCollection purEntryObjs
		= purBillObj.getDynamicObjectCollection("assetsentry");
        // Each entry's remaining quantity restarts at its full quantity, e.g. an entry with
        // assetqty 5 gets assetqtyleft 5, replacing any earlier value.
        purEntryObjs.stream().forEach(v->v.set("assetqtyleft", v.get("assetqty")));

	}
}
