/*
 * Fills a new mobile repair application and handles its display and submit. On new data, it takes
 * the asset organisation from the "assetunit" custom parameter. It then looks up the main book of
 * the related organisation. Only when that book exists does it set the currency, add one entry row
 * per real card passed in, and fill in the applier, department and company. After binding, it
 * shows the current user's picture, name and phone unless the app id is "wf". After a successful
 * submit, it sends a close action to the parent and closes itself.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaUserUtil;

public class FapApplyRepairMobPlugin extends AbstractFormPlugin {

    public static final String ENTITY_NAME = "fa_apply_repair_mob";

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object assetorgId = formShowParameter.getCustomParam("assetunit");

        this.getModel().setValue("org", assetorgId);

        // The "assetunit" parameter is required here, because a null value would throw on toString
        // before any lookup.
        DynamicObject mainBook = getMainBook(Long.valueOf(assetorgId.toString()));
        if (mainBook != null) {

            this.getModel().setValue("currency", mainBook.get("basecurrency"));
            Long realCardId = (Long) formShowParameter.getCustomParam("id");
            List<Long> realCardIds = (List<Long>) formShowParameter.getCustomParam("ids");
            // "ids" takes priority: a single "id" is wrapped into a one-element list only when no
            // "ids" list was passed, so if both are present the single id is ignored.
            if (realCardIds == null && realCardId != null) {
                realCardIds = new ArrayList<>(1);
                realCardIds.add(realCardId);
            }
            String  fields =  Fa.comma(new String[]{"headusedept","unit","assetamount","id"});
            DynamicObjectCollection realcards = QueryServiceHelper.query("fa_card_real",fields, new QFilter[]{new QFilter("id", "in", realCardIds)});

            // Each card returned by the query becomes one new entry row, carrying its id, using
            // department, unit and asset amount.
            for (DynamicObject realcard : realcards) {
                int row = this.getModel().createNewEntryRow("entryentity");

                this.getModel().setValue("realcard", realcard.getLong("id"), row);
                this.getModel().setValue("headusedept", realcard.getLong("headusedept"), row);
                this.getModel().setValue("unit", realcard.getLong("unit"), row);
                this.getModel().setValue("assetamount", realcard.get("assetamount"), row);
            }
            this.getModel().setValue("applier", UserServiceHelper.getCurrentUserId());

            // The applier is set by user id, then read back as an object so its first department
            // can be resolved.
            DynamicObject applier = (DynamicObject)this.getModel().getValue("applier");
            DynamicObject dept = FaUserUtil.getFirstDeptment(applier);
            // A user with no department yields 0, which is both passed to setCompany and stored as
            // applierdept.
            long deptId = dept == null ? 0L : dept.getLong("id");
            // setCompany may close the view when no company is found, yet applierdept is still set
            // on the next line.
            setCompany(deptId);
            this.getModel().setValue("applierdept", deptId);

        }

    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        if (! "wf".equals(getView().getFormShowParameter().getAppId())) {

            DynamicObject currentUser = UserServiceHelper.getCurrentUser("phone");

            Image head = this.getControl("head");
            head.setUrl(ImageUtil.getImageTruePath(currentUser.getString("picturefield")));

            Label name = this.getControl("name");
            name.setText(currentUser.getString("name"));

            Label phone = this.getControl("phone");
            phone.setText(currentUser.getString("phone"));
        }else {
            // Under the "wf" app id the user card is not filled, and the panel that would hold it
            // is hidden instead.
            this.getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap"});
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();

        // Only a submit whose operation result exists and reports success closes the form; failed
        // or other operations leave it open.
        if(operateKey.equals("submit") && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            // 提交后返回父界面并关闭当前界面
            getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Close));
            getView().close();
        }
    }

    /**
     * 根据部门设置申请人所属公司，无公司时提示并关闭界面
     */
    private void setCompany(Long deptId) {

        Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        if (depParent != null && !depParent.isEmpty()) {
            this.getModel().setValue("applierorg", depParent.get("id"));
        } else {
            this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行维修报账申请。", "FapApplyRepairMobPlugin_0", "fi-fa-formplugin", new Object[0]));
            // The data is marked unchanged before the view is closed.
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
    }

    /**
     * Asks for organisations related to the asset unit from view type "10" to "09", including the
     * unit itself, and takes the first id returned. If none is returned, org id 0 is passed to the
     * main-book lookup.
     */
    private DynamicObject getMainBook(Long assetUnitId) {

        Long orgId = 0L;
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("10");
        param.setToViewType("09");
        param.setOrgId(assetUnitId);
        param.setIncludeSelf(true);
        param.setDirectViewType("fromorg");
        List<Long> orgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!orgIds.isEmpty()) {
            orgId = orgIds.get(0);
        }
        return FaUtils.getMainBookByOrg(orgId);
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

}
