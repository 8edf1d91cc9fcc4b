/*
 * Holds the shared app ids, permission item ids and attachment item list that the permission
 * upgrade services use. It also provides one helper that copies permission items onto an entity
 * within the FA app. Subclasses pass these constants to the platform's
 * PermissionUpgradeServiceImpl.
 */
package kd.fi.fa.upgradeservice.permitem;

import java.util.Arrays;
import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;

/**
 * Base class whose subclasses use its constants directly by simple name.
 */
public class AbstractPerItemUpgradeService {

    /**
     * App id passed as both the source and the target app in every call here and in the
     * subclasses.
     */
    public final static String FA = "83bfebc800001aac";// 资产中心
    public final static String DHC = "0HAJN6NF6DOV";// 费控中心
    //资产实体权限项
    public static final String VIEW = "47150e89000000ac";
    public static final String PRINT = "4730fc9e000000ac";
    public static final String IMPORT = "4730fc9f000003ae";
    public static final String TRACK_DOWN = "0K6+MBJ9Z/Y2";
    public static final String IMAGE_REVIEW = "/KT4ZAX6VRY0";
    public static final String VIEW_FLOWCHART = "0K6+MBJ9Z+KL";// 查看流程跟踪
    public static final String PUSH = "4730fc9f000002ae";
    public static final String EXPORT = "4730fc9f000004ae";
    public static final String PREVIEW_VOUCHER = "0DYOZWNS6+NX";
    public static final String TRACE_VOUCHER = "0F5H0E/N0+8K";
    public static final String INDIVIDUATION = "0DYOW+U/0B9B";

    public static final String ASSIGN = "80513208000000ac";// 分配
    public static final String ENABLE = "4730fc5d000000ac";// 启用
    public static final String DISABLE = "47160c2b000000ac";// 停用

    // 移动端权限项
    public static final String FA_ASSIGN_MISSION = "4ZTIOEY59W7H";// 任务分配
    public static final String FA_CLOSE_TASK = "4ZTJ0HD=S1QI";// 关闭任务
    public static final String FA_OPEN_TASK = "4ZTJ610I+H7M";// 开启任务
    public static final String FA_INVENTORY_PUSH = "4ZTKYA98RSQZ";// 盘点推送
    public static final String FA_DELETE_TARGET = "4ZTL5KS6=XI2";// 删除标签

    // 附件权限项
    public static final String QXX_ATTACH_001 = "2NJ5SR4NUEJ=";
    public static final String QXX_ATTACH_003 = "2NJ5VA7D2ONF";
    public static final String QXX_ATTACH_004 = "2NJ5W8AA040D";
    public static final String QXX_ATTACH_005 = "2NJ5XVVCMBCL";
    public static final String QXX_ATTACH_006 = "2NJ5YJOIS+MJ";
    public static final String QXX_ATTACH_007 = "2NJ5ZK67OB2T";
    public static final String QXX_ATTACH_008 = "2NJ6+I0X0CJ8";
    /**
     * The seven attachment item ids, always passed whole as the items to add. Arrays.asList gives
     * a fixed-size list, so calling add or remove on it throws UnsupportedOperationException.
     */
    public static final List<String> ATTACH_PERM = Arrays.asList(QXX_ATTACH_001, QXX_ATTACH_003, QXX_ATTACH_004,
        QXX_ATTACH_005, QXX_ATTACH_006, QXX_ATTACH_007, QXX_ATTACH_008);

    /**
     * existPermItemId and existEntityTypeId name the item already in place, and newEntityTypeId
     * names the entity that receives the items in afterAddPermItemId, with FA as the app on both
     * sides.
     */
    public void addPermission(PermissionUpgradeServiceImpl permissionUpgradeService, String existPermItemId,
        String existEntityTypeId, String newEntityTypeId, String... afterAddPermItemId) {
        // A null or empty item array means no call is made at all.
        if (afterAddPermItemId == null || afterAddPermItemId.length == 0) {
            return;
        }

        permissionUpgradeService.addPermItemsByExistPermItem(existPermItemId, existEntityTypeId, FA, newEntityTypeId,
            FA, Arrays.asList(afterAddPermItemId));

    }

}
