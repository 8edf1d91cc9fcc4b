/*
 * Drives a dialog that collects target organizations, a depreciation use, a period type and a
 * period, then dispatches a book-to-card sync task through the parent view. beforeBindData seeds
 * the organizations and depreciation use from the caller's custom params, and takes the default
 * period type and current period from the first organization's book. The F7 listeners narrow the
 * period-type, period and organization pickers to match the current model state. propertyChanged
 * keeps the period type and period in step with the chosen organizations. Clicking btnok validates
 * the input, checks each organization's book status, packs the selection into custom params and
 * closes the dialog.
 */
package kd.fi.fa.formplugin.booksync;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.booksync.BookCardTaskDispatch;
import kd.fi.fa.business.booksync.BookSyncTypeEnum;
import kd.fi.fa.business.checker.AssetBookBusyChecker;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class BookSyncTaskFormPlugin extends AbstractFormPlugin {

    /**
     * Permission item passed to getAllPermOrgs, so the organization picker is limited to
     * organizations where the user holds this permission for the parent list's app and form.
     */
    private static String PERM_ID = "47150e89000000ac";           //基础权限点ID

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showPara = this.getView().getFormShowParameter();
        Object orgIds = showPara.getCustomParams().get("orgIds");
        List<Long> orgPks = null;
        // The caller passes orgIds as a Base64-serialized List of Long; a missing or blank value
        // leaves orgPks null.
        if (orgIds != null && !StringUtils.isEmpty(orgIds.toString())) {
            orgPks = (List<Long>) SerializationUtils.deSerializeFromBase64(orgIds.toString());
        }
        Object depreUseId = showPara.getCustomParams().get("depreUseId");

        // Without organizations or a depreciation use, btnok is disabled and no defaults are set;
        // nothing in this class enables it again.
        if (orgPks == null || orgPks.size() == 0 || depreUseId == null) {
            this.getView().setEnable(false, "btnok");
            return;
        }

        this.getModel().setValue("org", orgPks.toArray());
        this.getModel().setValue("destdepreuse", Long.parseLong(depreUseId.toString()));
        // Defaults come only from the book of the first organization with this depreciation use,
        // so for orgs [101, 102] the book of 101 is used; if no such book exists, period type and
        // period stay empty.
        DynamicObject defBook = FaBizUtils.getAsstBookByOrgAndDepreuse(orgPks.get(0), Long.parseLong(depreUseId.toString())
                , Fa.comma("periodtype", "curperiod"));
        if (defBook != null) {
            this.getModel().setValue("periodtype", defBook.getLong("periodtype"));
            this.getModel().setValue("period", defBook.getLong("curperiod"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BasedataEdit periodTypeEdit = this.getControl("periodtype");
        // Without a selected organization the method returns before adding a filter, so the picker
        // then shows every period type.
        periodTypeEdit.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
            Set<Long> orgPks = new HashSet(orgs.size());
            for (DynamicObject org : orgs) {
                DynamicObject dataid = org.getDynamicObject("fbasedataid");
                long orgId = dataid.getLong("id");
                orgPks.add(orgId);
            }
            if (orgPks.isEmpty()) {
                return;
            }

            DynamicObjectCollection orgBooks = FaBizUtils.getAsstBookFieldsByOrg(orgPks, Fa.comma("ismainbook", "depreuse", "periodtype"));
            // Main books are dropped, so an organization whose main book uses period type A and
            // whose other book uses B offers only B.
            List<DynamicObject> books = orgBooks.stream().filter(book -> !book.getBoolean("ismainbook")).collect(Collectors.toList());
            Set<Long> periodTypes = books.stream().map(book -> book.getLong("periodtype")).collect(Collectors.toSet());
            evt.getCustomQFilters().add(new QFilter("id", "in", periodTypes));
        });

        BasedataEdit periodEdit = this.getControl("period");
        // Without a period type, the always-false "1 != 1" filter empties the list; otherwise only
        // non-adjustment periods of that type are offered.
        periodEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject periodtype = (DynamicObject) this.getModel().getValue("periodtype");
            if (periodtype == null) {
                evt.addCustomQFilter(QFilter.of("1 != 1"));
            } else {
                evt.addCustomQFilter(new QFilter("periodtype", "=", periodtype.getLong("id")));
                evt.addCustomQFilter(new QFilter("isadjustperiod", "=", false));
            }

        });

        MulBasedataEdit orgEdit = this.getControl("org");
        // Offers the organizations returned by getMoreBookOrgs, intersected with the user's
        // permitted organizations unless the user has permission on all of them; an empty first
        // set empties the list.
        orgEdit.addBeforeF7SelectListener(evt -> {
            Set<String> moreBookOrgs = FaPermissionUtils.getMoreBookOrgs(true, true);
            if (CollectionUtils.isEmpty(moreBookOrgs)) {
                evt.addCustomQFilter(QFilter.of("1 != 1"));
            } else {
                IListView parentView = (IListView) this.getView().getParentView();
                // When there is no parent view, no filter is added at all and the picker is
                // unrestricted.
                if (parentView != null) {
                    HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                            "10", parentView.getFormShowParameter().getAppId(),
                            parentView.getBillFormId(), PERM_ID);
                    // getMoreBookOrgs yields ids as strings, so they are parsed to Long before
                    // being intersected with the permission result.
                    Set<Long> orgIds = moreBookOrgs.stream().mapToLong(Long::parseLong).boxed().collect(Collectors.toSet());
                    if (!allPermOrgs.hasAllOrgPerm()) {
                        orgIds.retainAll(allPermOrgs.getHasPermOrgs());
                    }
                    evt.getCustomQFilters().add(new QFilter("id", "in", orgIds));
                }

            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
            DynamicObject depreuse = (DynamicObject) this.getModel().getValue("destdepreuse");
            DynamicObject period = (DynamicObject) this.getModel().getValue("period");
            // Validation signals a missing field by throwing; the message is shown as a tip and
            // the click is abandoned before anything is dispatched.
            try {
                this.validateMustInput(orgs, depreuse, period);
            } catch (Exception ex) {
                this.getView().showTipNotification(ex.getMessage());
                return;
            }
            FormShowParameter showPara = this.getView().getFormShowParameter();
            Object syncType = showPara.getCustomParam("syncType");
            // The syncType custom param must be the name of a BookSyncTypeEnum constant, because
            // valueOf matches by name.
            BookSyncTypeEnum syncTypeE = BookSyncTypeEnum.valueOf(syncType.toString());
            Set<Long> orgIds = new HashSet(orgs.size());
            for (DynamicObject org : orgs) {
                DynamicObject dataid = org.getDynamicObject("fbasedataid");
                long orgId = dataid.getLong("id");
                String orgName = dataid.getString("name");
                // The status check runs for each organization in turn, with that organization's
                // name, before the task is dispatched.
                AssetBookBusyChecker.bookStatusCheck(syncTypeE, orgId, orgName, depreuse.getLong("id"), period.getLong("id"));
                orgIds.add(orgId);
            }
            Map<String, Object> customParams = new HashMap<>();
            // The task gets the enum's getVal value, not its name, along with the de-duplicated
            // organization ids and the primary keys of the depreciation use and the period.
            customParams.put("syncType", syncTypeE.getVal());
            customParams.put("orgIds", orgIds);
            customParams.put("destDepreuse", depreuse.getLong("id"));
            customParams.put("periodId", period.getLong("id"));
            CloseCallBack callBack = null;
            // Only INIT sync registers a close callback, handled by BookCardSyncInitList under the
            // action id "datasync"; every other sync type is dispatched with a null callback.
            if (BookSyncTypeEnum.INIT == syncTypeE) {
                callBack = new CloseCallBack(BookCardSyncInitList.class.getName(), "datasync");
            }
            BookCardTaskDispatch.dispatchFormTask(this.getView().getParentView(), customParams, callBack);
            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // On an organization change, a period type that none of the new organizations' non-main
        // books use is replaced by an element of a HashSet, so which type is chosen is not
        // defined.
        if ("org".equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) newValue;
                Set<Long> orgPks = new HashSet(orgs.size());
                for (DynamicObject org : orgs) {
                    DynamicObject dataid = org.getDynamicObject("fbasedataid");
                    long orgId = dataid.getLong("id");
                    orgPks.add(orgId);
                }
                if (orgs.size() > 0) {
                    DynamicObjectCollection orgBooks = FaBizUtils.getAsstBookFieldsByOrg(orgPks, Fa.comma("ismainbook", "depreuse", "periodtype"));
                    List<DynamicObject> books = orgBooks.stream().filter(book -> !book.getBoolean("ismainbook")).collect(Collectors.toList());
                    Set<Long> periodTypes = books.stream().map(book -> book.getLong("periodtype")).collect(Collectors.toSet());
                    DynamicObject periodtype = (DynamicObject) this.getModel().getValue("periodtype");
                    // The period type is replaced only when one is already set and the new books
                    // yield types: current 5 against {7, 9} is replaced by 7 or 9, while an empty
                    // period type stays empty.
                    if (periodTypes.size() > 0 && periodtype != null && !periodTypes.contains(periodtype.getLong("id"))) {
                        this.getModel().setValue("periodtype", periodTypes.toArray()[0]);
                    }
                }
            }
        } else if ("periodtype".equals(key)) {
            // A new period type resets the period to the period of that type containing today's
            // date.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject periodtype = (DynamicObject) newValue;
                DynamicObject defPeriod = PeriodUtil.getPeriodFullObjByDate(new Date(), periodtype.getLong("id"));
                this.getModel().setValue("period", defPeriod);
            }
        }
    }


    /**
     * Checks run in a fixed order (organizations, depreciation use, period), and only the first
     * missing value is reported, as a localized KDBizException that click catches.
     */
    private void validateMustInput(DynamicObjectCollection orgs, DynamicObject depreuse, DynamicObject period) {
        if (orgs == null || orgs.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("核算组织不能为空。", "BookSyncTaskFormPlugin_1", "fi-fa-formplugin", new Object[0]));
        } else if (depreuse == null) {
            throw new KDBizException(ResManager.loadKDString("目标账簿折旧用途不能为空。", "BookSyncTaskFormPlugin_2", "fi-fa-formplugin", new Object[0]));
        } else if (period == null) {
            throw new KDBizException(ResManager.loadKDString("期间不能为空。", "BookSyncTaskFormPlugin_3", "fi-fa-formplugin", new Object[0]));
        }

    }
}
