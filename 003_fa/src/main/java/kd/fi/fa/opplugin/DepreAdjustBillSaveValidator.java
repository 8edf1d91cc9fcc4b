/*
 * Checks depreciation adjustment bills before they are saved and records each problem as an error
 * message on its bill. The whole batch is first checked once for bill numbers that are already
 * stored. Each bill is then checked on its own. Its entries are checked for repeated cards. If the
 * bill has a depreciation use, entries without a real card are dropped and the remaining cards are
 * checked against their financial cards, other adjustment bills in the same period, and future
 * business. None of the checks stops at the first error, so one bill can collect several messages.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaDepreAdjustUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class DepreAdjustBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        // A single IN query covers the bill numbers of every bill in the batch.
        checkBillNo(this.dataEntities);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 存在重复资产编号
            List<String> errorInfo = checkDuplicateCard(bill);
            if (!errorInfo.isEmpty()) {
                errorInfo.forEach(v -> addErrorMessage(dataEntity, v));
            }

            // 是否有折旧用途
            DynamicObject depreUse = bill.getDynamicObject("depreuse");
            // Every later check reads depreuse, so without it only the number and duplicate
            // messages can be reported.
            if (depreUse == null) {
                String msg = ResManager.loadKDString("折旧用途为空", "DepreAdjustBillSaveValidator_0",
                    "fi-fa-opplugin", new Object[0]);
                addErrorMessage(dataEntity, msg);
            } else {
                // 是否有分录
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                // 移除实物卡片编码为空的分录
                entry.removeIf(v -> v.getDynamicObject("realcard") == null);

                // If every row was blank, no card checks run and the bill gets no card errors.
                if (!entry.isEmpty()) {
                    errorInfo = checkCardInfo(bill);
                    if (!errorInfo.isEmpty()) {
                        errorInfo.forEach(v -> addErrorMessage(dataEntity, v));
                    }

                    String msg = checkCardCurPeriodhasDepAdjust(bill);
                    if (msg != null) {
                        addErrorMessage(dataEntity, msg);
                    }

                    // The cut-off date used here is the end of the org's main book's current
                    // period, not the end of the bill's own period that checkCardInfo uses.
                    Long orgId2 = bill.getDynamicObject("org").getLong("id");
                    DynamicObject assetBook = FaAssetBookDaoFactory.getInstance().queryMainBookByOrg(orgId2);
                    DynamicObject curPeriodDy = assetBook.getDynamicObject("curperiod");
                    Date endDate = curPeriodDy.getDate("enddate");
                    // The capacity equals the entry count and the load factor is 1, so the map
                    // never resizes. A card that appears twice keeps one entry.
                    Map<Long, String> realId2numberMap = new HashMap<>(entry.size(), 1);
                    for (DynamicObject entryDy : entry) {
                        realId2numberMap.put(entryDy.getLong(Fa.id("realcard")), entryDy.getString("realcard.number"));
                    }

                    // These are two separate checks, and each adds at most one message. The first
                    // lists change bill numbers that already have vouchers. The second lists card
                    // numbers that have future real changes.
                    Set<String> billNos = FaChangeBillUtil.getGenVoucherChangeBillNo(orgId2, endDate, realId2numberMap.keySet());
                    if (billNos != null && billNos.size() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片在未来实物业务变更单%s已生成凭证。",
                            "DepreAdjustBillSaveValidator_1", "fi-fa-opplugin", new Object[0]), billNos.toString()));
                    }
                    Set<String> billNumbers = FaChangeBillUtil.checkhaveFutureRealChangeBill(orgId2, endDate, realId2numberMap);
                    if (billNumbers !=  null && billNumbers.size() > 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("卡片编码%s存在未来实物业务，开启\"未来实物业务\"相应参数或删除未来实物业务。",
                            "DepreAdjustBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), billNumbers.toString()));
                    }

                }

            }

        }
    }

    /**
     * 单据编号重复校验
     */
    private void checkBillNo(ExtendedDataEntity[] dataEntities) {
        // 1.获取校验单据编号
        List<String> billNoList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            billNoList.add(bill.getString("billno"));
        }

        // 2.查询数据库已存在的单据编号
        DynamicObjectCollection query = QueryServiceHelper.query("fa_depreadjustbill", "id,billno", new QFilter[] {
            new QFilter("billno", "in", billNoList)});
        // Example: the batch holds a new bill A-01 and a loaded bill A-02 with id 7, and the
        // database stores A-01 with id 5 and A-02 with id 7. The new bill is flagged. Bill 7 is
        // not, because the only stored A-02 has its own id.
        Set<String> existsBillNo = query.stream().map(v -> v.getString("billno")).collect(Collectors.toSet());

        // 3.循环判断是否存在单据编号重复的情况
        if (!existsBillNo.isEmpty()) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                boolean fromDatabase = bill.getDataEntityState().getFromDatabase();
                String billNo = bill.getString("billno");
                long billId = bill.getLong("id");

                // A bill loaded from the database already owns its stored number, so it is reported
                // only when another stored bill has the same number. Only numbers already stored
                // count as duplicates.
                if (existsBillNo.contains(billNo) && (!fromDatabase || query.stream().anyMatch(
                    v -> billNo.equals(v.getString("billno")) && v.getLong("id") != billId))) {
                    addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("折旧调整单号：%s 存在重复值。", "DepreAdjustBillSaveValidator_3",
                            "fi-fa-opplugin", new Object[0]),
                        billNo));
                }
            }
        }
    }

    /**
     * 当前折旧期间、当前折旧用途是否存在已保存的、其他单据中的资产卡片
     */
    private String checkCardCurPeriodhasDepAdjust(DynamicObject bill) {

        // Card ids are deduplicated, so a card that appears on several rows is checked once.
        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        Set<Object> cardIdSet = new HashSet<>(entity.size());
        for (DynamicObject row : entity) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            cardIdSet.add(realCardId);
        }

        if (!cardIdSet.isEmpty()) {
            Object orgPk = bill.getDynamicObject("org").getPkValue();
            Object depreUsePk = bill.getDynamicObject("depreuse").getPkValue();
            Object periodPK = bill.getDynamicObject("period").getPkValue();
            // The bill's own pk is passed along with org, depreciation use and period, so the
            // helper can tell this bill apart from the others. A non-null result is a single
            // message.
            return FaDepreAdjustUtils.getAlreadyDepAdjustCardMsg(orgPk, depreUsePk, periodPK, cardIdSet, bill.getPkValue());
        }
        // Null means there was nothing to check, and the caller then adds no message.
        return null;
    }

    /**
     * 重复资产编号校验，返回错误提示消息
     */
    private List<String> checkDuplicateCard(DynamicObject bill) {

        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        // Set.add returns false on the second sighting of an id. Example: rows with cards 11, 12,
        // 11, 11 give two messages, both showing the number of card 11.
        Set<Long> cardIdSet = new HashSet<>(entity.size());
        List<String> errorInfo = new ArrayList<>(entity.size());
        for (DynamicObject row : entity) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard == null) {
                continue;
            }
            long realCardId = realCard.getLong("id");
            boolean exist = cardIdSet.add(realCardId);
            if (!exist) {
                String number = realCard.getString("number");
                errorInfo.add(String.format(ResManager.loadKDString("资产编码：%s 存在重复值。", "DepreAdjustBillSaveValidator_4",
                    "fi-fa-opplugin", new Object[0]), number));
            }
        }
        return errorInfo;
    }

    /**
     * 卡片信息校验，返回错误信息
     */
    private List<String> checkCardInfo(DynamicObject bill) {

        DynamicObject org = bill.getDynamicObject("org");
        long orgId = org.getLong("id");
        DynamicObject depreUse = bill.getDynamicObject("depreuse");
        long depreUseId = depreUse.getLong("id");
        DynamicObject period = bill.getDynamicObject("period");
        long periodId = period.getLong("id");

        DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
        // The real card ids collected here are matched against the realcardmasterid column in both
        // financial card queries below.
        Set<Long> realCardIds = entity.stream().map(v -> v.getLong(Fa.id("realcard"))).collect(Collectors.toSet());
        List<String> errorInfo = new ArrayList<>(entity.size());
        Date endDate = period.getDate("enddate");
        endDate = DateUtil.getDateFormat(endDate, true);

        // The future-business check uses the cards' master ids and the bill period's end date,
        // limited to FIN_CHG and this depreciation use. Any text it returns is wrapped into one
        // message.
        Set<Object> masterIds = entity.stream().map(v -> v.get("realcard.masterid")).collect(
            Collectors.toSet());
        Optional<String> check = new FutureBizChecker(null, orgId, masterIds, endDate, BusyTypeDetailEnum.FIN_CHG, depreUseId).check();
        check.ifPresent(s -> errorInfo.add(String.format(ResManager.loadKDString(
            "实物卡片存在后续业务，请删除以下后续业务再做折旧调整。%s", "DepreAdjustBillSaveValidator_5", "fi-fa-opplugin", new Object[0]), s)));

        // 查询当期财务卡片
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("bizperiod", "=", periodId), new QFilter("realcardmasterid", "in", realCardIds), new QFilter("originaldata", "=", false)};

        String selectFields = Fa.comma(Fa.dot("realcard", "id")     // 实物卡片ID
                , Fa.dot("realcard", "bizstatus") // 实物卡片当前状态
                , "isneeddepre" // 需要重提折旧标记
                , Fa.dot("depremethod", "type") // 是否使用工作量法获得方法类型。
                , "monthdepre" // 当前月折旧额
                , "realcardmasterid");

        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, filters);
        // Results are keyed by master id, so each entry looks up its financial card by its real
        // card id.
        Map<Long, DynamicObject> cardMap = finCards.stream().collect(Collectors.toMap(v -> v.getLong("realcardmasterid"), v -> v));

        Set<Long> rMasterCardIds4NoCurFin = new HashSet<>(100);
        for (DynamicObject row : entity) {
            long realCardId = row.getLong(Fa.id("realcard"));
            DynamicObject finCard = cardMap.get(realCardId);
            if (finCard == null) {
                rMasterCardIds4NoCurFin.add(realCardId);
            }
        }

        // This is the fallback for cards with no financial card in the bill period: it looks up
        // their financial card whose endperiod equals this fixed value. It has no period or
        // originaldata filter.
        QFilter[] filters4NoCurFin = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("endperiod", "=", 99999999999L), new QFilter("realcardmasterid", "in", realCardIds),};

        DynamicObjectCollection finCards4Existed99 = QueryServiceHelper.query("fa_card_fin", selectFields, filters4NoCurFin);
        Map<Long, DynamicObject> cardMap4Existed99 = finCards4Existed99.stream().collect(Collectors.toMap(v -> v.getLong("realcardmasterid"), v -> v));

        for (DynamicObject row : entity) {
            int seq = row.getInt("seq");
            long realCardId = row.getLong(Fa.id("realcard"));
            DynamicObject finCard = cardMap.get(realCardId);
            // vd4CurFin tells whether the card came from the current-period query (true) or from
            // the fallback (false). A card found by neither query gets the not-found message and
            // no further checks.
            boolean vd4CurFin = true;
            if (finCard == null) {
                if (cardMap4Existed99.containsKey(realCardId)) {
                    finCard = cardMap4Existed99.get(realCardId);
                    vd4CurFin = false;
                } else {
                    errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：根据账簿、期间未找到对应的财务卡片。","DepreAdjustBillSaveValidator_6",
                                    "fi-fa-opplugin", new Object[0]), seq));
                    continue;
                }
            }

            // 实物卡片状态校验
            String bizStatus = finCard.getString(Fa.dot("realcard", "bizstatus"));
            // Only the status values READY and DEPREADJUST pass. Any other value, including an
            // empty one, reports unfinished business.
            if (!"READY".equals(bizStatus) && !"DEPREADJUST".equals(bizStatus)) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：卡片存在未完成业务，请完成对应业务后再做折旧调整。",
                    "DepreAdjustBillSaveValidator_7", "fi-fa-opplugin", new Object[0]), seq));
            }
            // 卡片是否需要重提折旧
            boolean isNeedDepre = finCard.getBoolean("isneeddepre");
            // The re-depreciation flag is checked only for current-period cards and is ignored for
            // fallback cards.
            if (vd4CurFin) {
                if (isNeedDepre) {
                    errorInfo.add(String.format(
                    ResManager.loadKDString("分录第%s行：卡片需要重提折旧，请先计提折旧再做折旧调整。", "DepreAdjustBillSaveValidator_8",
                        "fi-fa-opplugin", new Object[0]), seq));
                }

            }

            // 判断工作量法折旧
            String depreMethodType = finCard.getString(Fa.dot("depremethod", "type"));
            // Type "5" is the workload method named in the comment above, and it is rejected for
            // fallback cards too.
            if ("5".equals(depreMethodType)) {
                errorInfo.add(String.format(
                    ResManager.loadKDString("分录第%s行：工作量法折旧的卡片不允许做折旧调整，请直接调整当期工作量。",
                        "DepreAdjustBillSaveValidator_9", "fi-fa-opplugin", new Object[0]),
                    seq));
            }

            /* 校验单据中卡片的 当期折旧额与调整前折旧额是否相等 */
            BigDecimal monthDepre = BigDecimal.ZERO;
            // A fallback card counts as zero depreciation. So a fallback row with bfrdepreamount
            // 0.00 passes, and one with 35.00 fails. compareTo ignores scale, so a monthdepre of
            // 120.5 matches an entry value of 120.50.
            if (vd4CurFin) {
                monthDepre = finCard.getBigDecimal("monthdepre");
            }
            BigDecimal befDepreAmount = row.getBigDecimal("bfrdepreamount");

            if (monthDepre.compareTo(befDepreAmount) != 0) {
                errorInfo.add(String.format(ResManager.loadKDString("分录第%s行：卡片当期折旧额与调整前折旧额不相等，请重新选择卡片。",
                    "DepreAdjustBillSaveValidator_10", "fi-fa-opplugin", new Object[0]), seq));
            }

        }

        return errorInfo;
    }
}
