/*
 * Finds the asset organization for a department. If the department itself has function 09 and
 * yields leaf organizations, it is returned. Otherwise the first leaf organization under the
 * nearest ancestor with that function is used. Failing that, the first leaf among the
 * organizations the department maps to from view 15 to view 01 is used, and when there is none an
 * error is shown on the view and 0 is returned.
 */
package kd.fi.fa.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

public class FaAssetUnitUtils {
    public static Long getAssetOrg(IFormView view, Long deptId){
        boolean isAssetItself = OrgUnitServiceHelper.checkOrgFunction(deptId, "09");//  判断是否是资产组织自身
        if(isAssetItself){
            List<Long> leafOrgs = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(deptId), "09");
            if(leafOrgs.size() > 0){
                return deptId;
            }
        }
        Long assetOrg = parentNodeAssetOrg(deptId);
        List<Long> leafOrgs = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(assetOrg), "09");
        if(!leafOrgs.isEmpty()){
            return leafOrgs.get(0);
        }else{
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(deptId);// 部门id
            param.setFromViewType("15");// 来源视图
            param.setToViewType("01");// 目标视图
            Map<String, Object> orgRelation = OrgUnitServiceHelper.getOrgRelation(param);
            // The relation result's orgId entry is cast to a list of ids; all of them go to
            // getLeafOrgs, and the first leaf returned wins.
            List<Long> allToOrg = (List<Long>) orgRelation.get("orgId");
            leafOrgs = FaPermissionUtils.getLeafOrgs(false,allToOrg, "09");
            if(leafOrgs.isEmpty()){
                view.showErrorNotification(ResManager.loadKDString("所在部门及上级组织的资产组织是非末端组织，请联系系统管理员。", "FaAssetUnitUtils_0", "fi-fa-formplugin",new Object[0]));
                return 0L;
            }else{
                return leafOrgs.get(0);
            }
        }
    }

    /**
     * Walks up the direct-superior chain in view 01 recursively and returns the first ancestor
     * with function 09, or null when the chain ends without one.
     */
    public static Long parentNodeAssetOrg(long orgId){
        Long assetOrg = null;
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("01",
                Collections.singletonList(orgId));
        if(directSuperiorOrg.size() != 0){
            Long parent = directSuperiorOrg.get(orgId);
            boolean parentIsFundingOrg = OrgUnitServiceHelper.checkOrgFunction(parent, "09");
            if(parentIsFundingOrg){
                return parent;
            }
            assetOrg = parentNodeAssetOrg(parent);
        }
        return assetOrg;
    }
}
