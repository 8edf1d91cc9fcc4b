/*
 * Runs three checks over the setups being invalidated, and each check adds errors to the rows that
 * fail it. It first gathers the organization, depreciation use and card ids of all rows. It loads
 * the matching asset books in one query, indexes them by an org_depreuse key, and groups the rows
 * by org_depreuse_beginperiod in the same way the base class does. It then rejects rows whose
 * begin period id is not below the book's current period id and rows whose card has a setup in a
 * later period. It also rejects every row of a group whose book already has a voucher for the
 * current period according to FaDepreUtil.hasVoucher.
 */
package kd.fi.fa.opplugin.depresetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧分摊设置-失效校验器
 * <p>
 *     校验逻辑：
 *     1.如果实物卡片在同一组织、折旧用途下存在后续期间的折旧分摊设置，则无法失效
 *     2.当前期间或后续期间的折旧汇总已经生成凭证，无法失效
 *     3.账簿当前期间不晚于折旧分摊设置生效期间，无法失效
 * </p>
 */
public class DepreSplitSetupInvalidValidator extends AbstractDepreSplitSetupValidator {

    /**
     * The book index assumes one book per org and depreuse pair, because Collectors.toMap throws
     * IllegalStateException on a duplicate key.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The "in" filters load books for every combination of the listed orgs and uses, which can
        // include pairs that no row has; the map is only looked up by pairs taken from the rows.
        Set<Long> orgPks = new HashSet<>(4);
        Set<Long> depreUseIds = new HashSet<>(2);
        Set<Long> cardIds = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dataModel = dataEntity.getDataEntity();
            long orgId = dataModel.getLong(Fa.id("org"));
            long depreUseId = dataModel.getLong(Fa.id("depreuse"));
            long cardId = dataModel.getLong(Fa.id("realcard"));
            orgPks.add(orgId);
            depreUseIds.add(depreUseId);
            cardIds.add(cardId);
        }

        // 查询帐簿当期期间
        DynamicObject[] orgBooks = BusinessDataServiceHelper.load("fa_assetbook",
                Fa.comma("org", "depreuse", "curperiod"),
                new QFilter[]{
                        new QFilter("org", "in", orgPks),
                        new QFilter("depreuse", "in", depreUseIds)
                });
        // 按组织及折旧用途存储账簿
        Map<String, DynamicObject> orgBookMap = Arrays.stream(orgBooks)
                .collect(Collectors.toMap(book -> book.getLong(Fa.id("org")) + "_" + book.getLong(Fa.id("depreuse")), book -> book));

        // 按组织、折旧用途及生效期间分组
        Map<String, List<ExtendedDataEntity>> orgGroupMap = new HashMap<>(4);
        // The grouping is built here rather than through the base overload, so the same map can
        // feed both validateFutureSetup and validateDepreSum.
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dataModel = dataEntity.getDataEntity();
            long orgId = dataModel.getLong(Fa.id("org"));
            long depreUseId = dataModel.getLong(Fa.id("depreuse"));
            long periodId = dataModel.getLong(Fa.id("beginperiod"));

            List<ExtendedDataEntity> orgDatas = orgGroupMap.computeIfAbsent(orgId + "_" + depreUseId + "_" + periodId, v -> new ArrayList<>(100));
            orgDatas.add(dataEntity);
        }

        // 当前期间 <= 折旧分摊设置生效期间
        validatePeriod(dataEntities, orgBookMap);
        //实物卡片后续期间存在折旧分摊设置
        validateFutureSetup(orgGroupMap, cardIds, ResManager.loadKDString("存在后续期间的折旧分摊设置，无法失效。", "DepreSplitSetupInvalidValidator_0", "fi-fa-opplugin", new Object[0]));
        // 当前期间或后续期间已生成凭证
        validateDepreSum(orgGroupMap, orgBookMap);
    }

    /**
     * 账簿当前期间不晚于折旧分摊设置生效期间，无法失效
     * @param dataEntities 操作数据
     * @param orgBookMap 组织帐簿信息
     */
    private void validatePeriod(ExtendedDataEntity[] dataEntities, Map<String, DynamicObject> orgBookMap){
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dataModel = dataEntity.getDataEntity();
            long orgId = dataModel.getLong(Fa.id("org"));
            long depreUseId = dataModel.getLong(Fa.id("depreuse"));
            long beginPeriod = dataModel.getLong(Fa.id("beginperiod"));
            // Books are looked up by org_depreuse only, because each setup uses the book's current
            // period whatever its own begin period.
            DynamicObject bookInfo = orgBookMap.get(orgId + "_" + depreUseId);
            long currentPeriod = bookInfo.getLong(Fa.id("curperiod"));

            // The ids are compared as numbers. For example, begin 5 with current 5 fails, and
            // begin 4 with current 5 passes.
            if(beginPeriod >= currentPeriod){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿当前期间早于折旧分摊设置生效期间，不可以失效。", "DepreSplitSetupInvalidValidator_1", "fi-fa-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 当前期间或后续期间的折旧汇总已经生成凭证，无法失效
     * @param orgGroupMap 按组织、折旧用途及期间分组 map
     * @param orgBookMap 组织帐簿信息
     */
    private void validateDepreSum(Map<String, List<ExtendedDataEntity>> orgGroupMap, Map<String, DynamicObject> orgBookMap){
        for(Map.Entry<String, List<ExtendedDataEntity>> orgEntry : orgGroupMap.entrySet()){
            String key = orgEntry.getKey();
            // Only the org and use parts of the key are used, so groups that differ only in period
            // repeat the same voucher check.
            long orgId = Long.parseLong(key.split("_")[0]);
            long depreUseId = Long.parseLong(key.split("_")[1]);
            String bookKey = orgId + "_" + depreUseId;
            DynamicObject bookInfo = orgBookMap.get(bookKey);
            long currentPeriod = bookInfo.getLong(Fa.id("curperiod"));

            // The result is computed for the book's current period with the true flag and decides
            // the whole group at once.
            boolean hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, currentPeriod, true);
            if(!hasVoucher){
                continue;
            }

            List<ExtendedDataEntity> orgDatas = orgEntry.getValue();
            for(ExtendedDataEntity dataEntity : orgDatas){
                // Every row in a group with a voucher is rejected, whatever its card.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前期间或后续期间的折旧汇总已经生成凭证，无法失效。", "DepreSplitSetupInvalidValidator_2", "fi-fa-opplugin", new Object[0]));
            }
        }
    }
}
