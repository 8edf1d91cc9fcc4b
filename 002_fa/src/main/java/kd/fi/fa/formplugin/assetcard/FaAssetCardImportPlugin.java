/*
 * Validates and prepares asset-card imports in two phases. initImportData works on the raw source
 * rows: it rejects negative expected residual values, flags rows that lack one for calculation,
 * and stores per-organisation asset books and per-card used-book sets in ThreadCache.
 * afterImportData then runs on each built card: it gets or generates one financial card per
 * depreciation use and copies the imported "fin_" fields onto it. It then recalculates net values
 * and, for fa_asset_card, resolves the business period, reading books and periods through
 * FaImportCardThreadCacheUtil. The second phase also cancels the row on an unknown depreciation
 * use or a nonzero current-year depreciation.
 */
package kd.fi.fa.formplugin.assetcard;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.cardgenerate.CardGenerateHelper;
import kd.fi.fa.business.cardgenerate.impl.AbstractFinCardGenerate;
import kd.fi.fa.business.cardgenerate.impl.AssetCardToFinCardGenerate;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

public class FaAssetCardImportPlugin extends AbstractFormPlugin {

    /**
     * Generation strategy handed to CardGenerateHelper in afterImportData to build financial cards
     * from the asset card.
     */
    private final AbstractFinCardGenerate generate = new AssetCardToFinCardGenerate();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Starts at -1 and is incremented first thing in each pass, so it equals the current
        // source row index used with j when adding cancel messages.
        int i = -1;
        Set<String> orgNumbers = new HashSet<>(4);
        Set<String> realCardNumbers = new HashSet<>(sourceDataList.size());
        for (Map<String, Object> dataMap : sourceDataList) {
            i ++;
            Object orgObj = dataMap.get("org");
            if (orgObj != null) {
                String orgNumber;
                // The org cell can arrive either as a plain HashMap or as a fastjson JSONObject,
                // so the number is read from whichever form is present.
                if (orgObj instanceof HashMap) {
                    orgNumber = String.valueOf(((HashMap)dataMap.get("org")).get("number"));
                } else {
                    orgNumber = ((JSONObject)dataMap.get("org")).getString("number");
                }
                if (orgNumber != null) {
                    orgNumbers.add(orgNumber);
                }
            }
            // Card numbers collected here drive the financial-card query below that records which
            // books each card already uses.
            if (dataMap.get("number") != null) {
                realCardNumbers.add((String) dataMap.get("number"));
            }
            // 预计净残值是否大于等于0
            List<Map<String, Object>> finentry = (List)dataMap.get("finentry");
            int j = -1;
            for (Map<String, Object> finMap : finentry) {
                j = j + 1;
                // A missing value is not an error: the entry is marked so the value is computed
                // later, and fin_calpreresidualval is excluded from field copying in
                // afterImportData.
                Object preResidualValObj = finMap.get("fin_preresidualval");
                if (preResidualValObj == null) {
                    // 未录入预计净残值时标记为需要计算
                    finMap.put("fin_calpreresidualval", Boolean.TRUE);
                    continue;
                }
                //浮点数.二进制结构近似.会产生精度问题，导入数据传过来的是字符串，买成员再进行装换
                BigDecimal preResidualVal;
                // The value may already be a BigDecimal or may be the imported string; building
                // the BigDecimal from the string keeps "0.1" exactly 0.1 instead of a binary
                // floating approximation.
                if (preResidualValObj instanceof BigDecimal) {
                    preResidualVal = (BigDecimal) preResidualValObj;
                } else {
                    preResidualVal = new BigDecimal((String) preResidualValObj);
                }
                // Only strictly negative values are rejected, so 0 passes; the message is attached
                // to source row i, entry j.
                if (preResidualVal.compareTo(BigDecimal.ZERO) < 0) {
                    e.addCancelMessage(i, j, 0, ResManager
                            .loadKDString("预计净残值须大于等于0。", "FaAssetCardImportPlugin_5", "fi-fa-formplugin"));
                }
            }
        }
        // 预加载每个核算组织的启用账簿
        if (orgNumbers.size() > 0) {
            // Selects books of the collected org numbers whose depreciation use is not the tax one
            // and whose status is not BillStatus.D.
            QFilter filters = new QFilter("org.number","in", orgNumbers).and(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)).and(new QFilter("status","!=", BillStatus.D));
            String sic = Fa.join(",", new String[]{"id", "depreuse", "org", "ismainbook", "basecurrency", "periodtype", "depresystem", "curperiod", "mxcloseperiod", "isgroupbook", "exchangetable", "status", "startperiod"});
            Map<Object, DynamicObject> assetBook4Load = BusinessDataServiceHelper.loadFromCache("fa_assetbook", sic, new QFilter[]{filters});
            // Books are looked up by org number but grouped by org id, since afterImportData
            // resolves books from the card's org id.
            Map<Long, Set<DynamicObject>> org2AssetBooks = new HashMap<>(FaUtils.getInitialCapacity43(orgNumbers.size() ));
            for (DynamicObject assetBook : assetBook4Load.values()) {
                long orgId = assetBook.getLong(Fa.id("org"));
                Set<DynamicObject> assetBooks = org2AssetBooks.computeIfAbsent(orgId, k -> new HashSet<>(4));
                assetBooks.add(assetBook);
            }
            ThreadCache.put("org2AssetBooks", org2AssetBooks);
        }

        // 预加载输入的财务卡片的realcardnumber已经使用过的账簿
        if (realCardNumbers.size() > 0) {
            // Reads realcard and assetbook from financial cards whose number is among the imported
            // card numbers and whose endperiod equals the fixed value shown.
            DataSet finCards = QueryServiceHelper.queryDataSet("getAssetBooksByOrg.realCardsQueryFinCards",
                    "fa_card_fin", Fa.comma(new String[]{"realcard", "assetbook"}),
                    new QFilter[]{new QFilter("number", "in", realCardNumbers),
                            new QFilter("endperiod", "=", 99999999999L)}, null);
            Map<Long, Set<Long>> realCardId2AssetBookIds = new HashMap<>(realCardNumbers.size());
            // The finally block closes the DataSet even if reading a row throws.
            try {
                while (finCards.hasNext()) {
                    Row next = finCards.next();
                    long realCardId = next.getLong("realcard");
                    Set<Long> assetBookIds = realCardId2AssetBookIds.computeIfAbsent(realCardId, (v) -> new HashSet<>(4));
                    assetBookIds.add(next.getLong("assetbook"));
                }
            } finally {
                finCards.close();
            }
            ThreadCache.put("realCardId2AssetBookIds", realCardId2AssetBookIds);
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Gets the card already built from the current import row.
        DynamicObject assetCard = this.getModel().getDataEntity(Boolean.TRUE.booleanValue());
        // 如果是期初资产卡片，默认初始化
        if (assetCard.getDataEntityType().getName().equals("fa_asset_initcard")) {
            assetCard.set("initialcard", true);
        }
        // 有了资产卡片自动生成财务卡片
        DynamicObjectCollection finentry = assetCard.getDynamicObjectCollection("finentry");
        // 只有当前生成1张财务卡片，不用考虑设备多个批量的情况
        List<DynamicObject> realCardList = new ArrayList(1);
        realCardList.add(assetCard);
        String entityName = this.getModel().getDataEntity().getDynamicObjectType().getName();

        // The result is keyed by asset card id; its inner map is looked up by depreciation use id
        // below.
        Map<Long, Map<Long, DynamicObject>> finCardMap =
                CardGenerateHelper.generateFinCardForAssetCard(realCardList, entityName, this.generate);
        Map<Long, DynamicObject> depreUseCardMap = finCardMap.get(assetCard.getLong("id"));
        // The check comes after generation, so a card with two or more financial entries throws
        // only once generation has already run.
        if (finentry.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("资产卡片财务分录暂不支持录入多张财务卡片。", "FaAssetCardImportPlugin_1", "fi-fa-formplugin"));
        }

        // 账簿缓存
        DynamicObjectCollection collection = FaImportCardThreadCacheUtil.getAssetBooks(assetCard.getLong(Fa.id("org")));
        //获取当前核算组织启用账簿的折旧用途ID
        Set<Long> depreUseIds = collection.stream().map(v->v.getLong("depreuse")).collect(Collectors.toSet());
        // 非数据库加载的卡片标记为合并卡片
        if (!assetCard.getDataEntityState().getFromDatabase()) {
            assetCard.set("mergedcard", Boolean.TRUE);
        }
        // 设置导入标识
        assetCard.set("isimport", Boolean.TRUE);
        for (DynamicObject row : finentry) {
            DataEntityPropertyCollection assetEntryImportProps = row.getDynamicObjectType().getProperties();
            // Entries without a depreciation use are skipped and keep their financial card
            // untouched.
            long depreuseId = row.getLong("fin_depreuse.id");
            if (0 == depreuseId) {
                continue;
            }
            // 校验折旧用途属于当前核算组织的账簿
            if (!depreUseIds.contains(depreuseId)) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("当前核算组织的所有资产账簿中不存在录入的折旧用途。", "FaAssetCardImportPlugin_2", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            // 优先使用已生成的财务卡片
            DynamicObject depreUseFinCard;
            // depreUseCardMap is null when generation produced nothing for this card id; the
            // entry's own fincard is used instead, with department and category filled from the
            // header.
            if  (null != depreUseCardMap && depreUseCardMap.containsKey(depreuseId)) {
                depreUseFinCard = depreUseCardMap.get(depreuseId);
            } else {
                // 未生成财务卡片时使用分录上的财务卡片，并设置使用部门和资产类别
                depreUseFinCard = row.getDynamicObject("fincard");
                // 导入默认使用【使用部门】
                depreUseFinCard.set("depredept", assetCard.get("headusedept"));
                // 导入默认使用【资产类别】
                depreUseFinCard.set("assetcat", assetCard.get("assetcat"));
            }
            // Union of the "fin_" keys over every source financial entry, so a field that appears
            // in any entry counts as imported.
            Set<String> finImpotyProps = ((List<Map<String, Object>>) e.getSourceData().get("finentry")).stream().map(Map::keySet).flatMap(Collection::stream).filter(v -> v.contains("fin_")).collect(Collectors.toSet());
            // 只复制导入数据中出现的财务字段
            for (IDataEntityProperty importProp : assetEntryImportProps) {
                String importPropName = importProp.getName();
                // Base currency fields and the internal fin_calpreresidualval flag are never
                // copied, even when they appear in the source data.
                if (importPropName.contains("fin_") && !importPropName.equals("fin_basecurrency")
                        && !importPropName.equals("fin_basecurrency_id")
                        && finImpotyProps.contains(importPropName)
                        && !"fin_calpreresidualval".equals(importPropName)) {
                    // Maps an entry property to its card field, e.g. "fin_originalval" splits into
                    // "" and "originalval", and the last part is the card field name.
                    String[] finFieldSplit = importPropName.split("fin_");
                    String finField = finFieldSplit[finFieldSplit.length - 1];
                    // 基础资料类字段同时设置id
                    if (importProp instanceof BasedataProp || importProp instanceof OrgProp
                            || importProp instanceof UserProp || importProp instanceof AssistantProp) {
                        depreUseFinCard.set(finField + "_id", row.getLong(importPropName + ".id"));
                        depreUseFinCard.set(finField, row.getDynamicObject(importPropName));
                    } else if (importProp instanceof DateProp) {
                        depreUseFinCard.set(finField, row.getDate(importPropName));
                    } else if (importProp instanceof AmountProp || importProp instanceof DecimalProp) {
                        depreUseFinCard.set(finField, row.getBigDecimal(importPropName));
                    } else if (importProp instanceof BooleanProp) {
                        depreUseFinCard.set(finField, row.getBoolean(importPropName));
                    } else if (importProp instanceof LongProp) {
                        depreUseFinCard.set(finField, row.getLong(importPropName));
                    } else if (importProp instanceof IntegerProp) {
                        depreUseFinCard.set(finField, row.getInt(importPropName));
                    } else {
                        depreUseFinCard.set(finField, row.getString(importPropName));
                    }
                }
            }
            // Runs after all imported fields are copied, so residual and net values are calculated
            // from the imported amounts.
            IObjWrapper objWrapper = new DynamicObjectWrapper(depreUseFinCard);
            /**  设置净残值、实际净值  **/
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);

            // Writes the card back to the entry with its id so the entry points to the card that
            // was just filled.
            row.set("fincard", depreUseFinCard);
            row.set("fincard_id", depreUseFinCard.getLong("id"));

            // 固定资产增加处理
            if ("fa_asset_card".equals(entityName)) {
                DynamicObject assetBook = depreUseFinCard.getDynamicObject("assetbook");
                DynamicObject periodType;
                // The book on the card may be a partial object without periodtype; in that case
                // the full book is fetched by primary key from the import cache.
                if (assetBook.getDataEntityType().getProperties().containsKey("periodtype")) {
                    periodType = depreUseFinCard.getDynamicObject("assetbook").getDynamicObject("periodtype");
                } else {
                    DynamicObject loadAssetBook = FaImportCardThreadCacheUtil.getAssetBookById(assetBook.getPkValue());
                    periodType = loadAssetBook.getDynamicObject("periodtype");
                }
                Date finAccountDate = depreUseFinCard.getDate("finaccountdate");
                // The period is found from the book's period type and the finance posting date; if
                // none matches, the import stops with that date formatted as yyyy-MM-dd.
                DynamicObject bizPeriod = FaImportCardThreadCacheUtil.getBizPeriod(periodType.getPkValue(), finAccountDate);
                if (bizPeriod==null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    throw new KDBizException(String.format(ResManager.loadKDString("财务入账日期”%s“在系统中找不到对应的期间，请维护期间后再试。",
                            "FaAssetCardImportPlugin_3", "fi-fa-formplugin"), dateFormat.format(finAccountDate)));
                }
                // Both the period and the business period are set to the same period found for the
                // posting date.
                depreUseFinCard.set(Fa.id("period"), bizPeriod.get("id"));
                depreUseFinCard.set(Fa.id("bizperiod"), bizPeriod.get("id"));
                // 导入时，不支持导入本年折旧，不允许导入本年折旧
                BigDecimal yearDepre = depreUseFinCard.getBigDecimal("addupyeardepre");
                // The compareTo test treats 0 and 0.00 alike as zero; a null or zero value passes,
                // while any other amount cancels the card.
                if (yearDepre != null && BigDecimal.ZERO.compareTo(yearDepre) != 0) {
                    e.addCancelMessage(0, 0,
                            ResManager.loadKDString("资产卡片、财务卡片不支持引入本年累计折旧。",
                                    "FaAssetCardImportPlugin_4", "fi-fa-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
        }
        // 缓存删除
        new DataEntityCacheManager("t_fa_card_fin").removeByDt();
    }
}
