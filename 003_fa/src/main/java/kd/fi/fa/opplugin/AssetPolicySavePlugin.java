/*
 * Validates asset policy records on the "save" operation by registering one validator that only
 * adds messages and never changes data. It first compares the entries of records loaded from the
 * database against their stored counterparts in one batch. Any changed asset category that real
 * cards already use, in organizations whose asset books point at the record, is reported. Each
 * record is then checked for no-depreciation completeness with validateNodepre, for the messages
 * returned by AssetCategoryValidator, and for per-entry rules on workload unit, daily-depreciation
 * settings and expected-use precision.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.DepreEffectEnum;
import kd.fi.fa.business.DepreTimeEnum;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.TypeConverUtil;

/**
 * The class keeps no fields, so the validator's helpers and validateNodepre work only from the
 * records and queries they are given.
 */
public class AssetPolicySavePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The anonymous validator's helper methods share no state; each call works only from its
		// arguments and fresh queries.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {

				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				String operateKey = this.getOperateKey();
				// Only the "save" key runs checks; any other operation key adds no message.
				switch (operateKey) {
				case "save":
					//检查更新导入，是否影响历史卡片
					checkReferenceRelationship(dataEntities);
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject depreSystemObj = dataEntity.getDataEntity();
						//检查不提折旧的配置项
						List<String> validateNodepre = new AssetPolicySavePlugin().validateNodepre(depreSystemObj);
						for (String s : validateNodepre) {
                            // The operation name is set before every message so each one is
                            // labelled as coming from save.
                            this.setOperationName(ResManager.loadKDString("保存", "AssetPolicySavePlugin_0", "fi-fa-opplugin"));
                            this.addMessage(dataEntity, s);
                        }
						//检查资产类别，是否已经存在
						String[] errMsgs = new AssetCategoryValidator().validate(depreSystemObj);
						// Each string from AssetCategoryValidator becomes its own message on this
						// record; an empty array adds nothing.
						for (int i = 0; i < errMsgs.length; i++) {
		                    this.setOperationName(ResManager.loadKDString("保存", "AssetPolicySavePlugin_0", "fi-fa-opplugin"));
		                    this.addMessage(dataEntity, errMsgs[i]);
		                }
						
						//期望使用年限 只能录入大于等于0的数字
						DynamicObjectCollection assetPolicyEntry = depreSystemObj.getDynamicObjectCollection("assetpolicy_entry");
						// checkExpectUse returns one combined text per asset category number, and
						// the lambda prefixes each with that number.
						Map<String, String> errorMsgMap = checkExpectUse(assetPolicyEntry);
                        errorMsgMap.forEach((assetCatNumber, errorMsg) -> addMessage(dataEntity,
                                String.format(ResManager.loadKDString("资产类别编码“%1$s”，存在以下错误：%2$s", "AssetPolicySavePlugin_1", "fi-fa-opplugin"), 
                                		assetCatNumber, errorMsg)));
					}
					break;
				}
			}; 
			
			//导入修改资产政策如果影响历史卡片提示不允许修改
			private void checkReferenceRelationship(ExtendedDataEntity[] dataEntities) {
				// Maps a depreciation-system id to those of its entries that have a non-zero
				// primary key, keeping only records loaded from the database.
				Map<Long, List<DynamicObject>> updateImportDepreSystemId2AssetCatListMap = new HashMap<>(16);
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject depreSystemObj = dataEntity.getDataEntity();
					// import data depreSystemId
					Long depreSystemId = 0L;
					// A record with no primary key keeps id 0.
					Object pkValue = depreSystemObj.getPkValue();
					if (Objects.nonNull(pkValue))
						depreSystemId = (Long) pkValue;
					DynamicObjectCollection assetPolicyEntry = depreSystemObj.getDynamicObjectCollection("assetpolicy_entry");
					if (assetPolicyEntry.size() != 0) {
						// import data AssetCatList
						List<DynamicObject> assetCatList = assetPolicyEntry.stream()
								.filter(e -> Objects.nonNull(e.getPkValue()) && ((Long) e.getPkValue()) != 0).collect(Collectors.toList());
						// Only records whose state marks them as loaded from the database are
						// kept, because new records have no stored entries to compare with.
						boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
						if (fromDatabase && assetCatList.size() > 0)
							updateImportDepreSystemId2AssetCatListMap.put(depreSystemId, assetCatList);
					}
				}
				// When no record qualifies, the method returns before the batch query.
				if(updateImportDepreSystemId2AssetCatListMap.size()==0)
					return;

				Set<Long> assetCatIdSet = new HashSet<>(16);
				Set<Long> depreSystemIdSet = updateImportDepreSystemId2AssetCatListMap.keySet();
				for (List<DynamicObject> value : updateImportDepreSystemId2AssetCatListMap.values()) {
					// Category ids from every kept entry are pooled so that one AssetPolicyUtil
					// call serves all records; the result is read below as system id to category
					// id to stored entry.
					assetCatIdSet.addAll(value.stream().map(assetPolicyDynObj->(Long)(assetPolicyDynObj.getDynamicObject("assetcat").getPkValue()))
							.collect(Collectors.toList()));
				}
				// select database data(more depreSystem and more catList)
				Map<Long, Map<Long, DynamicObject>> depreSystemAndCatBatchMap = AssetPolicyUtil.getByDepreSystemAndCatBatch(depreSystemIdSet, assetCatIdSet);
				// Second pass: each record's kept entries are matched to stored entries by system
				// id and then category id.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					Map<Long, String> changeCatId2assetNumberMap = new HashMap<>(16);
					DynamicObject depreSystemObj = dataEntity.getDataEntity();
					// import data depreSystemId
					Long depreSystemId = 0L;
					Object depreSystemIdObj = depreSystemObj.getPkValue();
					if (Objects.nonNull(depreSystemIdObj)) {
						depreSystemId = (Long) depreSystemIdObj;
					}
					// dbMap is null when the batch holds nothing for this system, and every lookup
					// then yields null.
					Map<Long, DynamicObject> dbMap = depreSystemAndCatBatchMap.get(depreSystemId);
					List<DynamicObject> importDataAssetPolicyDynObjList = updateImportDepreSystemId2AssetCatListMap.get(depreSystemId);
					// 只检查已存在且有资产政策分录的折旧政策
					if (importDataAssetPolicyDynObjList == null) {
						// Records that were skipped in the first pass, such as new ones or ones
						// with no kept entries, have no list and are passed over.
						continue;
					}
					//对比资产政策存在差异的catid
                    for (DynamicObject importAssetPolicyDynObj : importDataAssetPolicyDynObjList) {
                    	// get importAssetCatId
                    	Long assetId = (Long) importAssetPolicyDynObj.getDynamicObject("assetcat").getPkValue();
                    	// get dbAssetPolicyDynObj by assetCatId
                    	DynamicObject dbAssetPolicyDynObj = dbMap == null ? null : dbMap.get(assetId);
                    	// An entry whose category has no stored policy under this system cannot be
                    	// compared and is skipped.
                    	if (dbAssetPolicyDynObj == null) {
                    		continue;
                    	}
                    	// Compare the two policies field by field
                    	String assetNumber = checkValueChange(importAssetPolicyDynObj, dbAssetPolicyDynObj);
                        // checkValueChange returns the category number only when some compared
                        // field differs, otherwise null.
                        if (Objects.nonNull(assetNumber)) {
                            Long catId = (Long) importAssetPolicyDynObj.getDynamicObject("assetcat").getPkValue();
                            // Keyed by category id, so two entries with the same category produce
                            // one key and the later number wins.
                            changeCatId2assetNumberMap.put(catId, assetNumber);
                        }                    	
                    }
                    // 查询资产政策关联的组织
                    DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org.id", new QFilter("depresystem", "=", depreSystemId).toArray());
                    // Collects the organizations of every asset book tied to this depreciation
                    // system, then converts each id to Long.
                    Set<Object> orgIds = books.stream().map(v->v.get("org.id")).collect(Collectors.toSet());
                    Set<Long> orgIdList = new HashSet<>();
                    orgIds.forEach(r->orgIdList.add(TypeConverUtil.ObjToLong(r)));
                    // 查询资产政策关联的组织有没有卡片加用的资产类别
                    Set<Long> changeCatIdSet = changeCatId2assetNumberMap.keySet();
					// get error assetNumber(It is quoted by fa_card_real)
                    String number = Fa.dot("assetcat", "number");
                    // Only the asset category number is selected, since the error message needs
                    // nothing else.
                    String selectFields = Fa.comma(number); 
                    // Finds real cards whose category is among the changed ones and whose
                    // organization uses this system; the numbers go into a set so each appears
                    // once.
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fa_card_real", selectFields, new QFilter("assetcat", "in", changeCatIdSet)
                    		.and(new QFilter("org", "in", orgIdList)).toArray());
                    Set<String> errorAssetNumberSet = new HashSet<>(dynamicObjectCollection.size());
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    	errorAssetNumberSet.add(dynamicObject.getString(number));
                    }
                    // add error message
                    if(errorAssetNumberSet.size()>0) {
                    	// The numbers are joined with a full-width comma; their order follows the
                    	// HashSet and is not fixed.
                    	String errorMsg = String.format(ResManager.loadKDString("资产类别：%s 已被卡片引用，不可修改资产政策。", "AssetPolicySavePlugin_2", "fi-fa-opplugin"), String.join("，", errorAssetNumberSet));
                    	this.addMessage(dataEntity, errorMsg);
                    }
				}
			}

			// Compare the fields that need to be checked and return different assetNumber
            private String checkValueChange(DynamicObject importAssetPolicyDynObj, DynamicObject dbAssetPolicyDynObj) {
                // 资产类别
                String assetCatNumber = importAssetPolicyDynObj.getDynamicObject("assetcat").getString("number");
                // Six fields are compared and the flag is set if any differs; it is never reset to
                // false once set, because each later assignment of false is only on the
                // workload-unit branch that runs first.
                boolean isHaveChange = Boolean.FALSE;
                // 工作量单位
                Object importObj = importAssetPolicyDynObj.get("workloadunit");
                Object dbObj = dbAssetPolicyDynObj.get("workloadunit");
                // For the workload unit, a stored value with an empty import counts as a change,
                // while an empty stored value with a filled import does not, so an import may fill
                // a blank unit.
                if(isOneNullAndOneNotNull(importObj, dbObj)) {
                	if((Objects.isNull(dbObj)&&Objects.nonNull(importObj)))// Data import Can overwrite data or not
                		isHaveChange=Boolean.FALSE;
                	if((Objects.nonNull(dbObj)&&Objects.isNull(importObj))) 
                		isHaveChange=Boolean.TRUE;
                }else if(isAllNotNull(importObj, dbObj)) {// 校验单位编码是否一致
                	String importWorkLoadUnitNumber = ((DynamicObject)importObj).getString("number");
                	String dbWorkLoadUnitNumber = ((DynamicObject)dbObj).getString("number");
                	// Units are compared by number, not by primary key.
                	if(!importWorkLoadUnitNumber.equals(dbWorkLoadUnitNumber)) isHaveChange=Boolean.TRUE;
                }
                // 不提折旧
                importObj = importAssetPolicyDynObj.get("nodepre");
                dbObj = dbAssetPolicyDynObj.get("nodepre");
                // For nodepre, any case where exactly one side is null counts as a change.
                if(isOneNullAndOneNotNull(importObj, dbObj)) {
                	isHaveChange=Boolean.TRUE;
                }else if(isAllNotNull(importObj, dbObj)) {// 校验是否提折旧boolean
                	boolean importNoDepre = (Boolean)importObj;
                	boolean dbNoDepre = (Boolean)dbObj;
                	if(importNoDepre!=dbNoDepre) isHaveChange=Boolean.TRUE;
                }
                // 折旧方法
                importObj = importAssetPolicyDynObj.get("depremethod");
                dbObj = dbAssetPolicyDynObj.get("depremethod");
                // Depreciation methods follow the same rule and are compared by number when both
                // sides are present.
                if(isOneNullAndOneNotNull(importObj, dbObj)) {
                	isHaveChange=Boolean.TRUE;
                }else if(isAllNotNull(importObj, dbObj)) {// 校验折旧方法单位编码是否一致
                	String importDepreMethodNumber = ((DynamicObject)importObj).getString("number");
                	String dbDepreMethodNumber = ((DynamicObject)dbObj).getString("number");
                	if(!importDepreMethodNumber.equals(dbDepreMethodNumber)) isHaveChange=Boolean.TRUE;
                }
                // 计提时点
                importObj = importAssetPolicyDynObj.get("depretime");
                dbObj = dbAssetPolicyDynObj.get("depretime");
                // isStringNotEquals treats null and an empty string as equal, so an empty
                // depretime on one side and null on the other is not a change.
                if(isStringNotEquals(importObj, dbObj)) {
                	isHaveChange=Boolean.TRUE;
                }
                // 变动影响
                importObj = importAssetPolicyDynObj.get("depreeffect");
                dbObj = dbAssetPolicyDynObj.get("depreeffect");
                if(isStringNotEquals(importObj, dbObj)) {
                	isHaveChange=Boolean.TRUE;
                }
                // decpolicy uses the same string comparison as the two fields above.
                importObj = importAssetPolicyDynObj.get("decpolicy");
                dbObj = dbAssetPolicyDynObj.get("decpolicy");
                if(isStringNotEquals(importObj, dbObj)) {
                	isHaveChange=Boolean.TRUE;
                }
                // The category number, not the id, is returned because it is what the message
                // shows.
                if(isHaveChange) 
                	return assetCatNumber;
                else return null;
            }

            // True only when both values are non-null.
            private boolean isAllNotNull(Object first, Object second) {
            	return  Objects.nonNull(second)  && Objects.nonNull(first);
            }

            private boolean isOneNullAndOneNotNull(Object first, Object second) {
            	// True when exactly one value is null; both null or both set gives false.
            	return (Objects.isNull(first)&&Objects.nonNull(second)) || (Objects.isNull(second) && Objects.nonNull(first));
            }

            private boolean isStringNotEquals(Object first, Object second) {
            	// Example: null and null, "" and null, or null and "" all return false, meaning no
            	// difference.
            	if(Objects.isNull(first)&&Objects.isNull(second)) return Boolean.FALSE;
            	if(Objects.nonNull(first)&&"".equals(first.toString())&&Objects.isNull(second)) return Boolean.FALSE;
            	if(Objects.nonNull(second)&&"".equals(second.toString())&&Objects.isNull(first)) return Boolean.FALSE;
            	// With both present, the string form of the first value is compared with the
            	// second value.
            	if(Objects.nonNull(first)&&Objects.nonNull(second)) return !(first.toString().equals(second));
            	// Reached only when one side is null and the other is non-empty, e.g. "A" against
            	// null returns true.
            	return Boolean.TRUE;
            }
            
            // Builds per-entry error texts keyed by asset category number; if two entries share a
            // number, the later entry's text replaces the earlier one.
            private Map<String, String> checkExpectUse(DynamicObjectCollection assetPolicyEntry) {
                Map<String, String> errorMsgSet = new HashMap<>(16);
                if (Objects.nonNull(assetPolicyEntry) && assetPolicyEntry.size() > 0) {
                	// The parameter is read once per call rather than once per entry.
                	Boolean noLeaseCardWithDayDepre = FaBillParamUtils.getBooleanValue(null, null, null, "NO_LEASE_CARD_WITH_DAY_DEPRE");// 获取按日折旧参数值
                    for (DynamicObject assetPolicyDynObj : assetPolicyEntry) {
                        Object depreMethod = assetPolicyDynObj.get("depremethod");
                        Object workLoadUnit = assetPolicyDynObj.get("workloadunit");
                        Object expectUse = assetPolicyDynObj.get("expectuse");
                        Set<String> errorSet = new HashSet<>(16);
                        // Precision stays 0 unless a type "5" method has a workload unit, so in
                        // all other cases the expected use must be a whole number.
                        int unitPrecision = 0;
                        // 工作量单位（工作量法才可以填写 ）
                        if (Objects.nonNull(depreMethod)) {
                            // For method type "5" the workload unit's precision is taken; for any
                            // other type a filled workload unit is an error, and with no method at
                            // all neither applies.
                            if ("5".equals(((DynamicObject) depreMethod).getString("type"))) {
                            	if (Objects.nonNull(workLoadUnit)) unitPrecision = ((DynamicObject) workLoadUnit).getInt("precision");// 工作量单位精度
                            } else {
                            	if (Objects.nonNull(workLoadUnit)) errorSet.add(ResManager.loadKDString("非工作量法卡片，不允许录入工作量单位。", "AssetPolicySavePlugin_3", "fi-fa-opplugin"));
                            }
                        }
                        
                        // 检查如果折旧方法是按日折旧则需要打开参数
                        if (!noLeaseCardWithDayDepre &&
                        		depreMethod != null && "51".equals(((DynamicObject) depreMethod).getString("type"))) 
                        {
							// Added only when the parameter is off and the method type is "51".
							errorSet.add(ResManager.loadKDString("请先开启“非租赁资产使用按日折旧方法”参数，才能输入按日折旧。", "AssetPolicySavePlugin_9", "fi-fa-opplugin"));
                        }
                        
                        // 计提时点、变动影响的按日折旧校验
                        String depreTime = assetPolicyDynObj.getString("depretime");// 计提时点
                        String depreEffect = assetPolicyDynObj.getString("depreeffect");// 变动影响
                        // Type "51" requires both depretime and depreeffect to equal the
                        // NEW_AND_CLEAR name, so null fails. Any other type, including no method,
                        // forbids that value and accepts null.
                        if (depreMethod != null && "51".equals(((DynamicObject) depreMethod).getString("type"))) {// 按日折旧
                        	if (depreTime == null || !depreTime.equals(DepreTimeEnum.NEW_AND_CLEAR.name())) {
								errorSet.add(ResManager.loadKDString("按日折旧，计提时点必须为当日。", "AssetPolicySavePlugin_7", "fi-fa-opplugin"));
							}
                        	if (depreEffect == null || !depreEffect.equals(DepreEffectEnum.NEW_AND_CLEAR.name())) {
								errorSet.add(ResManager.loadKDString("按日折旧，变动影响必须影响当日。", "AssetPolicySavePlugin_8", "fi-fa-opplugin"));
							}
                        } else {// 非按日折旧
                        	if (depreTime != null && depreTime.equals(DepreTimeEnum.NEW_AND_CLEAR.name())) {
								errorSet.add(ResManager.loadKDString("非按日折旧，计提时点必须不能为当日。", "AssetPolicySavePlugin_10", "fi-fa-opplugin"));
							}
                        	if (depreEffect != null && depreEffect.equals(DepreEffectEnum.NEW_AND_CLEAR.name())) {
								errorSet.add(ResManager.loadKDString("非按日折旧，变动影响不能为影响当日。", "AssetPolicySavePlugin_11", "fi-fa-opplugin"));
							}
                        }

                        //期望使用年限 只能录入大于等于0的数字
                        if (Objects.nonNull(expectUse)) {
                            BigDecimal expectUseBigDecimal = (BigDecimal) expectUse;
                            // A negative value is reported, but the precision check below still
                            // runs on it.
                            if (expectUseBigDecimal.compareTo(BigDecimal.ZERO) < 0)
                                errorSet.add(ResManager.loadKDString("录入的预计寿命必须大于等于零。", "AssetPolicySavePlugin_4", "fi-fa-opplugin"));
                            // 单位精度
                            String expectUseStr = expectUseBigDecimal.stripTrailingZeros().toPlainString();
                            // Decimal places are counted after stripping trailing zeros: 10.500
                            // gives "10.5", which is 1 place and fails when the unit precision is
                            // 0, while 12.00 gives "12", which is 0 places and passes.
                            int expectUsePrecision = 0;
                            if (expectUseStr.split("\\.").length > 1)
                                expectUsePrecision = expectUseStr.split("\\.")[1].length();
                            if (expectUsePrecision > unitPrecision) {
                                errorSet.add(String.format(ResManager.loadKDString("录入的预计寿命的精度：%1$s 不能大于单位精度：%2$s。",
                                		"AssetPolicySavePlugin_5", "fi-fa-opplugin"), expectUsePrecision, unitPrecision));
                            }
                        }
                        
                        // All of an entry's errors are joined with spaces into one text; their
                        // order follows the HashSet.
                        if (errorSet.size() > 0) {
                            String errorMsg = String.join(" ", errorSet);
                            DynamicObject assetCat = (DynamicObject) assetPolicyDynObj.get("assetcat");
                            errorMsgSet.put(assetCat.getString("number"), errorMsg);
                        }
                    }
                }
                return errorMsgSet;
            }
			
		});
	}
	
	
	/**
     * 检查不提折旧的配置项
     * @param depreSystemObj 折旧政策
     * @return 错误信息
     */
    public List<String> validateNodepre(DynamicObject depreSystemObj) {
    	// Only entries whose nodepre is explicitly false are checked; null or true skips the
    	// entry. For example, false with depretime null adds one message naming the category,
    	// which is read through the path "assetcat.name".
    	List<String> result = new ArrayList<>();
        DynamicObjectCollection assetPolicyEntry = depreSystemObj.getDynamicObjectCollection("assetpolicy_entry");
        for (DynamicObject dobj : assetPolicyEntry) {
        	Object nodepre = dobj.get("nodepre");//不提折旧
        	Object depreeffect = dobj.get("depreeffect");//变动影响
        	Object depretime= dobj.get("depretime");//计提时点
        	Object depremethod= dobj.get("depremethod");//折旧方法
        	Object assetcat= dobj.get("assetcat.name");//资产类别
        	if(nodepre!=null&&!(Boolean)nodepre) {
        		if(depreeffect==null||depretime==null||depremethod==null) {
        			String msg= String.format(ResManager.loadKDString("折旧政策的资产类别为（ %s）的不提折旧为否时，折旧方法、计提时点、变动影响均不能为空。", "AssetPolicySavePlugin_6", "fi-fa-opplugin"), assetcat);
        			result.add(msg);
        		}
        	}
		}
        return result;
    }

}
