/*
 * Rejects a change bill when the current values on its cards differ from the before-values
 * recorded on its field entries. Batches under tax depreciation and bills whose sourcetype is in
 * FaChangeBill.IGNORE_SOURCE_TYPE are skipped. Per bill, the real and/or financial cards named on
 * the entries are loaded with one call per card kind, chosen by the change type detail derived
 * from the entries. Each entry's "entity.property" name then picks the card and property whose
 * value is compared with beforevalue. Numbers of mismatched cards, and of entries whose check
 * threw, go into one error message per bill.
 */
package kd.fi.fa.opplugin.changebill.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.business.busypluginswitch.FinSwitchUtils;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * description: 变更前值校验器
 */
public class FaChangeBillBeforeValueValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(FaChangeBillBeforeValueValidator.class);

	@Override
	public void validate() {

		Boolean isTaxDepre = FinSwitchUtils.isTaxDepre4Busy(super.dataEntities);
		// 税法折旧不需要处理
		if (isTaxDepre) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 变更单
			DynamicObject changeBill = dataEntity.getDataEntity();
			String sourceType = changeBill.getString("sourcetype");
			// 忽略的来源类型不用校验
			if (FaChangeBill.IGNORE_SOURCE_TYPE.contains(sourceType)) {
				continue;
			}

			// 变更类型
			DynamicObject changeType = changeBill.getDynamicObject("changetype");
			boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);

			// 变更字段信息
			DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
			// 卡片id集合
			Set<Long> realCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("realcard1")))
					.collect(Collectors.toSet());
			Set<Long> finCardIds = fieldEntry.stream().map(v -> v.getLong(Fa.id("fincard1")))
					.collect(Collectors.toSet());

			// 变更类型明细
			BusyTypeDetailEnum changeTypeDetail = FaChangeBillUtil.getChangeTypeDetail(fieldEntry);
			// 加载实物卡片数据
			Map<Object, DynamicObject> realId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(realCardIds.size()));
			// 原始数据-实物卡片
			if (BusyTypeDetailEnum.REAL_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
				DynamicObject[] realMap = BusinessDataServiceHelper.load(realCardIds.toArray(),
						EntityMetadataCache.getDataEntityType("fa_card_real"));
				realId2Dynamic = Arrays.stream(realMap).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
			}

			// 加载财务卡片数据
			Map<Object, DynamicObject> finId2Dynamic = new HashMap<>(FaUtils.getInitialCapacity43(finCardIds.size()));
			// 原始数据-财务卡片
			if (BusyTypeDetailEnum.FIN_CHG == changeTypeDetail || BusyTypeDetailEnum.REAL_FIN_CHG == changeTypeDetail) {
				DynamicObject[] finMap = BusinessDataServiceHelper.load(finCardIds.toArray(),
						EntityMetadataCache.getDataEntityType("fa_card_fin"));
				finId2Dynamic = Arrays.stream(finMap).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
			}

			Set<String> beforeValueHasChangeNumbers = new HashSet<>(4);

			for (DynamicObject entry : fieldEntry) {
				DynamicObject realCard = entry.getDynamicObject("realcard1");
				long realCardId = realCard.getLong("id");
				long finCardId = entry.getLong(Fa.id("fincard1"));

				String field = entry.getString("field");
				// field must hold an entity and a property joined by a dot, e.g.
				// "fa_card_real.number" gives entryName fa_card_real and fieldName number;
				// split[1] is read before the try, so a value without a dot is not handled by the
				// catch below.
				String[] split = field.split("\\.");
				String entryName = split[0];
				String fieldName = split[1];
				try {
					String beforeValue = entry.getString("beforevalue");
					// With nothing recorded there is nothing to compare, so the entry passes.
					if (beforeValue == null || beforeValue.isEmpty()) {
						continue;
					}

					// Any entity name other than fa_card_real reads the financial card.
					DynamicObject dy =
							"fa_card_real".equals(entryName) ? realId2Dynamic.get(realCardId) : finId2Dynamic.get(finCardId);
					// 数据库中数据
					Object dbData = FaUtils.getValueFromDy(dy, fieldName);

					if (dbData instanceof BigDecimal) { // 如果数据库的属性值是数值类型
						if (isSysPreDepreMethod4Workload && "depredamount".equals(fieldName)){
							// 工作量法预置折旧方法变更时，本月累计折旧不用校验
							continue;
						}
						// A non-numeric before value throws here. The catch below logs it and
						// reports the card.
						BigDecimal bigBefore = new BigDecimal(beforeValue);
						// compareTo ignores scale, so a before value "1.0" matches a stored 1.00.
						if (bigBefore.compareTo((BigDecimal) dbData) != 0) {
							beforeValueHasChangeNumbers.add(realCard.getString("number"));
						}
					} else {
						// If the two boolean readings agree the entry passes; if they disagree it
						// falls through to the plain string comparison below.
						if (dy.getDataEntityType().getProperties().get(fieldName) instanceof BooleanProp) {
							// 转为布尔类型，传入的值可能为true TRUE 1
							boolean befValue = "true".equals(beforeValue) || "TRUE".equals(beforeValue) || "1".equals(beforeValue);
							// 数据库中1为true
							boolean aftValue = "1".equals(dbData);
							if (befValue == aftValue) {
								continue;
							}
						}
						// Other types are compared by toString, so the recorded text must match
						// the stored value's text exactly.
						if (!dbData.toString().equals(beforeValue)) {
							beforeValueHasChangeNumbers.add(realCard.getString("number"));
						}
					}
				} catch (Exception e) {
					// Any exception inside the try marks the card as changed instead of stopping
					// validation of the remaining entries.
					log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					beforeValueHasChangeNumbers.add(realCard.getString("number"));
				}
			}
			if (!beforeValueHasChangeNumbers.isEmpty()) {
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("卡片（编号：%s）信息已经发生变化，请重新制单。",
								"FaChangeBillBeforeValueValidator_0", "fi-fa-opplugin", new Object[0]), String.join("、", beforeValueHasChangeNumbers)));
			}

		}

	}
}
