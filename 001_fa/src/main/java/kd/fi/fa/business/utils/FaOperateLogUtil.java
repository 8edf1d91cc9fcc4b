/*
 * Writes business operation log lines through the platform logger rather than storing records.
 * Each overload funnels into the four-argument string form, which fills a missing org from the
 * request context and adds the current user. OpNameInfo and OpDescriptionInfo turn multi-language
 * resources into the name and description strings.
 */
package kd.fi.fa.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务操作日志：单据标识、组织、操作名称、操作描述
 */
public class FaOperateLogUtil {

    private static final Log log = LogFactory.getLog(FaOperateLogUtil.class);

    public static void addLog(String entityNumber, String opName, String opDescription) {
        addLog(entityNumber, null, opName, opDescription);
    }

    public static void addLog(String entityNumber, Long orgId, String opName, String opDescription) {
        // A null org falls back to the request's current org.
        Object org = orgId != null ? orgId : RequestContext.get().getOrgId();
        log.info(String.format("[operatelog] entity=%s, org=%s, user=%s, op=%s, description=%s",
                entityNumber, org, RequestContext.get().getCurrUserId(), opName, opDescription));
    }

    public static void addLog(String entityNumber, Long orgId, OpNameInfo opName, OpDescriptionInfo opDescription) {
        addLog(entityNumber, orgId, opName.getName(), opDescription.getDescription());
    }

    /**
     * 非标准产品操作（非法操作）日志
     */
    public static void insetFaIllegalOperateLog(Object orgId, String entityNumber, String operateKey, String logStr) {
        // orgId may be any object whose text is a long, such as "1001" or 1001L. Other text makes
        // Long.valueOf throw NumberFormatException.
        addLog(entityNumber, orgId == null ? null : Long.valueOf(String.valueOf(orgId)), operateKey, logStr);
    }

    /**
     * 操作名称：操作标识和多语言名称
     */
    public static class OpNameInfo {
        private final String key;
        private final MultiLangEnumBridge name;

        public OpNameInfo(String key, MultiLangEnumBridge name) {
            this.key = key;
            this.name = name;
        }

        public String getName() {
            // The name text is the key, a colon, then the localized name.
            return key + ":" + name.loadKDString();
        }
    }

    /**
     * 操作描述：多语言格式串和参数
     */
    public static class OpDescriptionInfo {
        private final MultiLangEnumBridge format;
        private final Object[] args;

        public OpDescriptionInfo(MultiLangEnumBridge format, Object[] args) {
            this.format = format;
            this.args = args;
        }

        public String getDescription() {
            // The localized format is filled with args by String.format, so its placeholders must
            // match the args given.
            return String.format(format.loadKDString(), args);
        }
    }
}
