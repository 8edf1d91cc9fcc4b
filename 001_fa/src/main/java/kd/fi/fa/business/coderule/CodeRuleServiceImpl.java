/*
 * Wraps the platform code-rule service for one data object. The constructor fetches the rule once,
 * and every later number call reuses that rule and object. isAddView and isExistRule accept a null
 * rule, but getNumber and readNumber log through getCodeRuleDesc, which reads the rule directly,
 * so callers check isExistRule first.
 */
package kd.fi.fa.business.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.sdk.annotation.SdkDeprecated;

public class CodeRuleServiceImpl implements CodeRuleService {
    private static Log logger = LogFactory.getLog(CodeRuleServiceImpl.class);
    /**
     * Set only in the constructor; null when the platform returns no rule for this entity and
     * organization.
     */
    private CodeRuleInfo codeRuleInfo = null;
    private ICodeRuleService codeRuleService = null;
    protected DynamicObject dymObj = null;

    CodeRuleServiceImpl(DynamicObject dymObj, String orgID) {
        this.dymObj = dymObj;
        this.codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        // dymObj must be non-null here because its entity type name keys the lookup.
        this.codeRuleInfo = this.codeRuleService.getCodeRule(dymObj.getDataEntityType().getName(), dymObj, orgID);
    }

    @Override
    public boolean isAddView() {
        if (this.codeRuleInfo != null) {
            return this.codeRuleInfo.getIsAddView();
        }
        return false;
    }

    @Override
    public String getNumber() {

        String number = this.codeRuleService.getNumber(this.codeRuleInfo, this.dymObj);
        logger.info(this.getCodeRuleDesc() + ", 产生编码：" + number);
        return number;
    }

    @Override
    public String readNumber() {
        // Its log text marks this number as not consuming a serial number, unlike getNumber.
        String number = this.codeRuleService.readNumber(this.codeRuleInfo, this.dymObj);
        logger.info(this.getCodeRuleDesc() + ", 产生编码（不消耗流水号）：" + number);
        return number;
    }

    /**
     * Runs the caller's filter against the DAO for dymObj's entity and reports whether any row
     * matches; a null dymObj gives false without querying.
     */
    public static boolean isDuplicateAutoNumber(DynamicObject dymObj, QFilter filter) {
        if (dymObj != null) {
            String entityName = dymObj.getDataEntityType().getName();
            IFaBaseDao baseDao = FaBaseDaoFactory.getInstance(entityName);
            return baseDao.queryOne(filter) != null;
        }
        return false;
    }

    @Override
    @SdkDeprecated
    public boolean isExistRule() {
        return this.codeRuleInfo != null;
    }

    @Override
    public String getCodeRuleDesc() {
        // Returns the rule's id, which both number methods log; it needs a non-null rule.
        return this.codeRuleInfo.getId();
    }

    @Override
    public DynamicObject getDymObj() {
        return this.dymObj;
    }

    @Override
    public void recycleNumber(final String entityId, final DynamicObject dataInfo,
                              final String orgId, final String billNo) {
        // A null, empty or whitespace-only bill number, such as "  ", returns here without
        // reaching the platform service.
        if (null == billNo || StringUtils.isEmpty(billNo.trim())) {
            return;
        }
        this.codeRuleService.recycleNumber(entityId, dataInfo, orgId,
                billNo);

    }

    @Override
    public CodeRuleInfo getCodeRuleInfo() {
        return this.codeRuleInfo;

    }

}
