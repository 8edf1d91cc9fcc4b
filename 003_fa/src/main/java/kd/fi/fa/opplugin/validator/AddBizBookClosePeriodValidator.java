/*
 * Rejects bills whose org's asset books are closed for the relevant period. It first gathers every
 * org id in the batch and loads the normal books for all of them in one call, then checks each
 * bill against its org's books. The books' current period is checked, unless a business date field
 * is configured and FaOpUtils.checkAssetBookDate returns book names. In that case the period
 * containing the bill's business date is checked instead.
 */
package kd.fi.fa.opplugin.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 业务校验器--校验账簿是否关账
 *
 */
public class AddBizBookClosePeriodValidator extends AbstractValidator {
    
    /**
     * Prefix of the org field; the org id is read from orgKey + "_id", so "org" gives "org_id".
     */
    private String orgKey;
    /**
     * Name of the bill's business date field; empty or null means only the current period is
     * checked.
     */
    private String bizDateKey;
    
    public AddBizBookClosePeriodValidator(String orgKey, String bizDateKey) {
        this.orgKey = orgKey;
        this.bizDateKey = bizDateKey;
    }
    @Override
    public void validate() {
        
        // Collecting the ids into a set lets all books load in one lookup instead of one per bill,
        // and duplicate orgs collapse.
        Set<Long> orgIds =  Arrays.stream(this.getDataEntities())
                .map(ExtendedDataEntity::getDataEntity)
                .map(v -> v.getLong(orgKey + "_id"))
                .collect(Collectors.toSet());
        Map<Long, List<DynamicObject>> orgId2AssetBooks = FaBizUtils.loadAllNormalBooksByOrgIds(orgIds);
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong(orgKey + "_id");
            DynamicObject[] assetBookObjs = orgId2AssetBooks.get(orgId).toArray(new DynamicObject[0]);
            // 未配置业务日期字段时只校验当前期间，否则按业务日期分两个逻辑走
            if(StringUtils.isEmpty(bizDateKey)) {
                boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                if(close) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。",
                                    "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
                }
            }else {
                String bookNames = FaOpUtils.checkAssetBookDate(assetBookObjs, bill, bizDateKey);
                if(StringUtils.isEmpty(bookNames)) {
                    // 校验当前期间
                    boolean close = FaBizUtils.checkOrgBookCloseStatus(assetBookObjs);
                    if(close) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("账簿当前期间已关账，不允许新增已关账期间的业务。",
                                        "FaOpCommomTis_1", "fi-fa-opplugin", new Object[0]));
                    }
                }else {
                    // 校验业务日期所在期间
                    Date bizDate = bill.getDate(bizDateKey);
                    // The period type is taken from the first book only, so the business date is
                    // mapped to a period of that type.
                    long periodType = assetBookObjs[0].getLong("periodtype_id");
                    DynamicObject bizPeriod = PeriodUtil.getPeriodByDate(bizDate, "id,name", periodType);
                    // Only the period found for the business date is checked here, and its name
                    // goes into the message.
                    boolean close = FaBizUtils.checkOrgBookCloseStatus(bizPeriod.getLong("id"), assetBookObjs);
                    if(close) {
                        addErrorMessage(dataEntity, 
                                String.format(ResManager.loadKDString("账簿%s期已关账，不允许新增已关账期间的业务。",
                                        "FaOpCommomTis_3", "fi-fa-opplugin", new Object[0]), bizPeriod.getString("name") ));
                    }
                }
            }
        }
    }
}
