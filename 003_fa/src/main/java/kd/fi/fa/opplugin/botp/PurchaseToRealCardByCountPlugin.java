/*
 * Controls how purchase bills are converted into real cards ("fa_card_real"). Before conversion,
 * afterGetSourceData counts the cards a push would create and rejects the push if the count
 * exceeds the configured rate limit. After conversion, afterConvert reads each source bill's build
 * way. For by-quantity bills, a generated card is replaced by one copy per unit of its asset
 * amount, each with a pre-generated id. Other cards pass through unchanged, and the rebuilt set
 * replaces the target set. The ids of the split copies are gathered per source bill id and passed
 * to the attachment copy at the end.
 */
package kd.fi.fa.opplugin.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.AttachmentPanelMapItem;
import kd.bos.entity.botp.AttachmentPanelMapPolicy;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.fa.business.utils.AttachmentUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Description: 采购单下推实物卡片插件
 */

public class PurchaseToRealCardByCountPlugin extends AbstractConvertPlugIn {

    private static Log log = LogFactory.getLog(PurchaseToRealCardByCountPlugin.class);
    /**
     * The build-way value that means one card per unit of quantity.
     */
    private static final String BUILD_WAY_BY_QTY = "2";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static final String selectPurFields = Fa.comma("id", "billno", "buildway");

    /**
     * 下推前按限流配置校验本次生成的卡片数：按数量建卡的行取剩余资产数量，
     * 其余行各算一张。如果大于最大限量不能下推
     * @param e 事件参数
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        // With no configured maximum for pushing purchase bills, no count is made.
        Integer maxValue = FaBizUtils.getRateLimitConfigMaxValue("fa_purchasebill", "push");
        if (maxValue == null) {
            return;
        }
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        // Source rows are read through the property names the event maps to "buildway" and
        // "assetqtyleft".
        String buildWayFieldName = fldProperties.get("buildway").getName();
        String assetQtyFieldName = fldProperties.get("assetqtyleft").getName();

        int count = 0;
        List<DynamicObject> sourceRows = e.getSourceRows();
        for (DynamicObject sourceRow : sourceRows) {
            // By-quantity rows add their remaining asset quantity and every other row adds one.
            // For example, one by-quantity row with 5 left plus two other rows gives 7, which
            // fails against a maximum of 6.
            if (BUILD_WAY_BY_QTY.equals(sourceRow.getString(buildWayFieldName))) {
                count += sourceRow.getInt(assetQtyFieldName);
            } else {
                count++;
            }
        }
        if (count > maxValue) {
            throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), count, maxValue));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] extendedDataEntityArr = targetExtDataEntitySet.FindByEntityKey("fa_card_real");

        List<DynamicObject> realCardObjs = Stream.of(extendedDataEntityArr).map(ext -> ext.getDataEntity()).collect(Collectors.toList());
        // New copies get indexes after the converted entities, starting from the original count.
        int extIndex = realCardObjs.size();
        //源单id->目标实物卡片id，据此复制附件
        Map<Object, List<Object>> sourceId2TargetIdMap = new HashMap<>(realCardObjs.size());
        int index = 0;
        ExtendedDataEntitySet buildByQtySet = new ExtendedDataEntitySet();

        Set<String> purchaseBillNumberSet = new HashSet<>(16);
        // Build ways are fetched in one query keyed by bill number, rather than per card.
        for (DynamicObject realCard : realCardObjs) {
            purchaseBillNumberSet.add(realCard.getString("srcbillnumber"));
        }
        QFilter[] purchaseFilters = new QFilter[]{new QFilter("billno", "in", purchaseBillNumberSet)};
        DynamicObjectCollection purchaseBills = QueryServiceHelper.query("fa_purchasebill", selectPurFields, purchaseFilters);
        Map<String, String> purId2BuildWayMap = new HashMap<>(16);
        for (DynamicObject purchase : purchaseBills) {
            purId2BuildWayMap.put(purchase.getString("billno"), purchase.getString("buildway"));
        }

        for (DynamicObject realCard : realCardObjs) {
            // index walks the entity array in step with realCardObjs, because both come from the
            // same array in the same order.
            ExtendedDataEntity dataEntity = extendedDataEntityArr[index];
            // The first "ConvertSource" object is taken as the card's purchase bill. Its id keys
            // the attachment map.
            DynamicObject purchaseBill = ((List<DynamicObject>) dataEntity.getValue("ConvertSource")).get(0);
            Long purchaseBillId = purchaseBill.getLong("id");
            List<Object> targetIds = sourceId2TargetIdMap.get(purchaseBillId);
            if (targetIds == null) {
                targetIds = new ArrayList<>(4);
                sourceId2TargetIdMap.put(purchaseBillId, targetIds);
            }

            long[] qytNewCardIds = null;
            String buildWay = purId2BuildWayMap.get(realCard.getString("srcbillnumber"));
            // A missing build way means the card's source bill number matched no queried purchase
            // bill.
            if (buildWay == null) {
                throw new KDBizException(ResManager.loadKDString("下推失败，请检查BOTP规则是否配置[来源分录]的字段映射。"
                        , "PurchaseToRealCardByCountPlugin_0", "fi-fa-opplugin", new Object[0]));
            }

            if (BUILD_WAY_BY_QTY.equals(buildWay)) {
                int qty = realCard.getInt("assetamount");
                if (qty > 0) {
                    // All ids for one card's copies are generated in one batch and recorded
                    // against the source bill.
                    qytNewCardIds = DB.genLongIds("t_fa_card_real", qty);
                    //记录源单id->目标实物卡片id
                    targetIds.addAll(Arrays.stream(qytNewCardIds).boxed().collect(Collectors.toList()));
                }

                List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(qty);
                // The amount and split number are set on the original before cloning, so every
                // copy starts from an amount of 1.
                realCard.set("assetamount", 1);//原实物卡片数量置为1
                int splitSeq = 1;
                realCard.set("sourceentrysplitseq", splitSeq);
                // The original entity is not added to the new set, only its copies. Split numbers
                // start at 1, so a quantity of 3 gives copies 1, 2 and 3. A quantity of 0 or less
                // drops the card from the set.
                for (int i = 1; i <= qty; i++) {
                    DynamicObject copyObj = (DynamicObject) OrmUtils.clone(realCard, false, true);
                    copyObj.set("sourceentrysplitseq", splitSeq++);//分录拆行序号
                    // Copy i takes the pre-generated id at position i - 1.
                    copyObj.set("id", qytNewCardIds == null ? null : qytNewCardIds[i - 1]);//使用预生成的卡片id
                    extendedDataEntities.add(new ExtendedDataEntity(copyObj, extIndex++, 0));
                }
                buildByQtySet.AddExtendedDataEntities("fa_card_real", extendedDataEntities);
            } else {
                //按单或者按分录，直接是原数据
                List<ExtendedDataEntity> allAndEntryWayList = new ArrayList<>(1);
                // Cards built per bill or per row keep their original extended entity.
                allAndEntryWayList.add(dataEntity);
                buildByQtySet.AddExtendedDataEntities("fa_card_real", allAndEntryWayList);
            }
            index++;
        }
        // The rebuilt set replaces the converted one, so by-quantity originals are dropped and
        // only their copies stay.
        e.setTargetExtDataEntitySet(buildByQtySet);
        // Attachments are copied only after all target ids are known.
        copyAttachments(sourceId2TargetIdMap);
    }

    /**
     * 查询采购单建卡方式
     * @param realCard 实物卡片dy
     * @return 采购单建卡方式
     */
    private String querySrcBillBuildWayFromCache(DynamicObject realCard) {
        // Loads the bill that owns the card's source row through the cached loader, reading only
        // its build way. It throws the same mapping error when no bill matches.
        String srcEntityName = getSrcMainType().getName();
        long srcEntryId = realCard.getLong("sourceentryid");
        String selectFields = String.join(",", "buildway");
        QFilter entryIdFilter = new QFilter("assetsentry.id", "=", srcEntryId);
        DynamicObject purchaseBill = BusinessDataServiceHelper.loadSingleFromCache(srcEntityName, selectFields, new QFilter[]{entryIdFilter});
        if (purchaseBill == null) {
            throw new KDBizException(ResManager.loadKDString("下推失败，请检查BOTP规则是否配置[来源分录]的字段映射。"
                    , "PurchaseToRealCardByCountPlugin_0", "fi-fa-opplugin", new Object[0]));
        }
        return purchaseBill.getString("buildway");
    }

    /**
     * 复制附件
     *
     * @param sourceId2TargetIdMap
     */
    private void copyAttachments(Map<Object, List<Object>> sourceId2TargetIdMap) {
        // Only the first attachment-panel mapping item of the conversion rule is checked.
        ConvertRuleElement rule = getRule();
        AttachmentPanelMapPolicy panelMapPolicy = rule.getAttachmentPanelMapPolicy();
        AttachmentPanelMapItem panelMapItem = (AttachmentPanelMapItem) panelMapPolicy.getItems().get(0);
        String sourcePanel = panelMapItem.getSourceAttachmentPanel();
        if (StringUtils.isEmpty(sourcePanel)) {
            log.info("copyAttachments: 因为botp中未配置源单附件面板，所以不进行附件的处理。");
            return;
        }
        // When a source panel is configured, attachments go from purchase bills to the real cards'
        // "attachmentpanel", as given by the id map.
        AttachmentUtils.copyAttachments("fa_purchasebill", "fa_card_real", ATTACHMENT_PANEL, sourceId2TargetIdMap);
    }


}
