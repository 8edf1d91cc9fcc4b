/*
 * All orgs in the batch are resolved to their normal asset books in one call before the loop. Each
 * bill is then checked against its own org's list, first for dates and then for close status.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 取消审核前check业务账簿关账状态
 */
public class UnAuditBizBookClosePeriodValidator extends AbstractValidator {
    /**
     * Field names supplied by the caller: orgKey is the bill's org reference and bizDateKey the
     * business-date field passed to FaOpUtils.checkAssetBookDate.
     */
    private String orgKey;
    private String bizDateKey;

    public UnAuditBizBookClosePeriodValidator(String orgKey, String bizDateKey) {
        this.orgKey = orgKey;
        this.bizDateKey = bizDateKey;
    }

    @Override
    public void validate() {
        List<Long> orgIdList = Arrays.stream(this.dataEntities).map(v -> v.getDataEntity().getLong(Fa.id(orgKey))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> orgId2NormalBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIdList);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(orgKey + "_id");

            List<DynamicObject> normalAssetBooks = orgId2NormalBooks.get(orgId);
            String bookNames = FaOpUtils.checkAssetBookDate(normalAssetBooks.toArray(new DynamicObject[0]), bill, bizDateKey);
            // The close-status check runs only when checkAssetBookDate returns no book names;
            // otherwise this validator adds no message for the bill.
            if (StringUtils.isEmpty(bookNames)) {
                boolean close = FaBizUtils.checkOrgBookCloseStatus(normalAssetBooks);
                if (close) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("账簿当前期间已关账，不允许反审核。", "FaOpCommomTis_2", "fi-fa-opplugin"));
                }
            }

        }
    }
}
