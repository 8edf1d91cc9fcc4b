/*
 * Operation plugin that, during validation, fills the before and after financial card snapshots on
 * a change bill's financial entries and then saves the bills. For each bill, every asset book of
 * its org is queried. A book is processed only when some financial entry for that book's
 * depreciation use still lacks a before snapshot. If the change date lies in a period other than
 * the book's current one and ungenerated future-change links remain, the bill is flagged for that
 * book. Otherwise generateFinInfo picks a financial card per real card and writes the snapshot.
 * All touched bills are saved together after the loop.
 */
package kd.fi.fa.opplugin.changebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.operate.FaChangeCmd;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillGenVoucherOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Book columns read per org; curperiod, periodtype and depreuse drive the per-book checks.
	 */
	private static final String QUERY_BOOK_FIELD = Fa.comma("id","periodtype","basecurrency","curperiod","startperiod","depresystem","status","org","enable","depreuse");


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the fields read later so they are loaded on the bill objects the validator
		// receives.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("changedate");
		fieldKeys.add("realentry");
		fieldKeys.add("realcard");
		// 变更后财务对象
		fieldKeys.add("finentry");
		fieldKeys.add("bf_fin_info");
		fieldKeys.add("af_fin_info");
		fieldKeys.add("depreuse");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			
			public void validate() {
				
				final ExtendedDataEntity[] dataEntities = getDataEntities();
				final Map<Date,DynamicObject> periodMap = new HashMap<>(dataEntities.length);
				final List<DynamicObject> updateData = new ArrayList<>(dataEntities.length);
				for(ExtendedDataEntity dataEntity : dataEntities) {
					final DynamicObject changeBill = dataEntity.getDataEntity();
					final Long orgId = changeBill.getDynamicObject("org").getLong("id");
					final QFilter orgF = new QFilter("org", "=", orgId);
					// Books are queried once per bill, not once per org, so bills sharing an org
					// repeat the same query.
					final DynamicObjectCollection bookList = QueryServiceHelper.query("fa_assetbook", QUERY_BOOK_FIELD, new QFilter[] {orgF});
					for(DynamicObject book : bookList) {
						//判断是否需要生成财务卡片信息
						final boolean isGenerateFinInfo = checkBfFinInfo(changeBill,book.getLong("depreuse"));
						/*
						 * 需求：
						 *  1. 针对实物变更单对应账簿的财务卡批量生成
						 *  	a.如果当前期间与记账日期对应期间一致，则生成对应期间的财务卡。
						 *  	b.如果当前期间早于记账日期对应的期间，则校验是否存在未来业务财务卡片，如果存在，报错要求当前期间对应到记账日期对应期间
						 *         如不存在未来业务财务卡片，生成对应期间的财务卡。
						 *  2.如果对应期间已生成过财务卡，更新
						 */
						if(isGenerateFinInfo) {
							final Long curPeriodId = book.getLong("curperiod");
							final Long periodType = book.getLong("periodtype");
							final Date changeDate = changeBill.getDate("changedate");
							DynamicObject changePeriod = periodMap.get(changeDate);
							if(changePeriod == null) {
								// The change date's period is resolved with the book's period
								// type, so books with different period types can map the same date
								// to different periods.
								changePeriod = FaUtils.getPeriodByDate(changeDate, periodType);
							}
							if(changePeriod == null) {
								// A missing period throws and stops the whole batch.
								throw new KDBizException(String.format(ResManager.loadKDString("获取业务日期对应的期间数据异常,请检查! 日期：%s","FaChangeBillGenVoucherOp_0", "fi-fa-opplugin"), changeDate));
							}
							// The Long current period id is unboxed for a numeric comparison. A
							// different period alone is not an error; the bill fails only when
							// ungenerated future-change links still exist for this depreciation
							// use.
							if(changePeriod.getLong("id") != curPeriodId && checkUnGeneratedFinInPeriod(changeBill,book.getLong("depreuse"))) {
								
								this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片不存在记账日期对应期间的财务卡片，请先结账到对应期间。","FaChangeBillGenVoucherOp_1", "fi-fa-opplugin"));
								continue;
							}
							//生成或更新财务信息
							generateFinInfo(changeBill,book,updateData);
						}
					}
				}
				//更新变更单
				if(!updateData.isEmpty()) {
					// A bill is added once per book it was processed for, so it can occur more
					// than once in this array.
					SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
				}	
			}
		});
	}
	/**
	 * 生成或更新卡片信息
	 * @param changeBill
	 * @param book
	 * @param updateData
	 */
	private void generateFinInfo(DynamicObject changeBill,DynamicObject book,List<DynamicObject> updateData) {
		final Long orgId = changeBill.getDynamicObject("org").getLong("id");
		final Long assetBookId = book.getLong("id");
		final Long curPeriodId = book.getLong("curperiod");
		final DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
		// Card numbers, not ids, are what match real cards to financial cards.
		Set<String> numbers = realEntry.stream().map(v -> v.getDynamicObject("realcard").getString("number")).collect(Collectors.toSet());
		
		final QFilter[] filters = {new QFilter("org", "=", orgId),
								   new QFilter("assetbook", "=", assetBookId),
								   new QFilter("number", "in", numbers),
								   new QFilter("bizperiod", "<=", curPeriodId)};
		// 获取已生成的财务卡片
		final DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",Fa.comma("id","number","bizperiod","originaldata"), filters,"bizperiod DESC");
		// step:1 已生成  2 生成过又变更  null 未生成
		Map<String,Integer> numberAndCount = new HashMap<>(finCards.size());
		// Per number, a first card in the current period sets step 1 and records its id. The next
		// card overwrites the id and sets step 2, and later cards are then ignored. Example: a
		// card in the current period followed by one in an earlier period yields the earlier
		// card's id; a single card in an earlier period yields step 2 with its own id.
		final Map<String,Object> numberToFinCardId = new HashMap<>(finCards.size());
		for(DynamicObject finCard : finCards) {
			Boolean originalData = finCard.getBoolean("originaldata");
			// Original-data cards never affect the step or the chosen id.
			if(originalData) {
				continue;
			}
			String number = finCard.getString("number");
			Integer step = numberAndCount.get(number);
			if(step != null && step != 1 ) {
				continue;
			}else {
				numberToFinCardId.put(number, finCard.get("id"));
				Long bizPeriodId = finCard.getLong("bizperiod");
				if(bizPeriodId.longValue() == curPeriodId.longValue()) {
					step = step == null ? 1 : 2;
				}else {
					step = 2;
				}
			}
			numberAndCount.put(number, step);
		}
		//生成或更新财务信息
		final Long depreUseId = book.getLong("depreuse");
		// A command bound to this bill's primary key builds one snapshot per real card from the
		// chosen financial card id, which is null when no card was found.
		FaChangeCmd changeCmd = new FaChangeCmd(changeBill.getPkValue());
		for(DynamicObject real : realEntry) {
			final DynamicObject realCard = real.getDynamicObject("realcard");
			final String number = realCard.getString("number");
			final Object finCardId = numberToFinCardId.get(number);
			final DynamicObject finCardSnapshot = changeCmd.createFinCardSnapshot(finCardId);
			final DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");
			for(DynamicObject fin : finEntry) {
				final Long depreUseId2Fin = fin.getDynamicObject("depreuse").getLong("id");
				// Only financial entries of this book's depreciation use are touched, so entries
				// belonging to other books keep their snapshots.
				if(depreUseId2Fin.longValue() != depreUseId.longValue()) {
					continue;
				}
				fin.set("bf_fin_info", finCardSnapshot);
				// Before and after share the same snapshot object at this point.
				fin.set("af_fin_info", finCardSnapshot);
			}
		}
		// The bill is queued for saving even when no entry matched the depreciation use.
		updateData.add(changeBill);
	}
	
	/**
	 * 是否存在未生成财务卡片的明细
	 * @param changeBill
	 * @param depreuseId
	 * @return
	 */
	private boolean checkBfFinInfo(DynamicObject changeBill,Long depreuseId) {
		// Returns true at the first entry of this depreciation use with no before snapshot, and
		// false when every such entry has one or none exists.
		final DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
		for(DynamicObject real : realEntry) {
			final DynamicObjectCollection finEntry = real.getDynamicObjectCollection("finentry");
			for(DynamicObject fin : finEntry) {
				final Long depreUseId2Fin = fin.getDynamicObject("depreuse").getLong("id");
				if(depreUseId2Fin.longValue() != depreuseId.longValue()) {
					continue;
				}
				DynamicObject bfFinInfo = fin.getDynamicObject("bf_fin_info");
				if(bfFinInfo == null) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 检查变更单在该折旧用途下是否存在未生成财务卡片的未来变更关联记录
	 * @param changeBill
	 * @param depreUseId
	 * @return true 未生成
	 */
	private boolean checkUnGeneratedFinInPeriod(DynamicObject changeBill,Long depreUseId) {
		Long changBillId = changeBill.getLong("id");
		QFilter[] filters = {
				new QFilter("changebillid", "=", changBillId),
				new QFilter("isgenfin", "=", Boolean.FALSE),
				new QFilter("isdeleted", "=", Boolean.FALSE),
				new QFilter("depreuse", "=", depreUseId)
		};
		// True when at least one undeleted future-change link for this bill and depreciation use
		// still has isgenfin false.
		boolean allUnGenFin = QueryServiceHelper.exists("fa_future_chg_fin_rel", filters);
		return allUnGenFin;
	}
}
