/*
 * Shows the checks made during a close or reopen run as entry rows and turns unfinished checks
 * into links. After data binding, if the header optstatus is "0", each row whose checkstatus is
 * "0" gets a link caption in bizjump. Clicking bizjump opens the check's business-object list,
 * limited to the keys matched by the row's serialised filter and given the header organisation.
 * Clicking checkitem opens that check item's settings in view mode.
 */
package kd.fi.fa.formplugin.closingbooks;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关反关账-检查结果查看
 */
public class ClosingLogEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    //日志
    private static final Log logger = LogFactory.getLog(ClosingLogEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //获取关账检查处理体
        EntryGrid entry = getControl("entryentity");
        // Without this registration, hyperLinkClick would never fire for the grid's link fields.
        entry.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object optStatus = getModel().getValue("optstatus");
        String linkString = ResManager.loadKDString("处理未完成业务","ClosingLogEditPlugin_0", "fi-fa-formplugin");
        DynamicObjectCollection entryentityCols = getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryentityCols.size(); index++) {
            // The header status does not change from row to row; when it is not "0", no row gets a
            // link caption.
            if(!ObjectUtils.isEmpty(optStatus) && "0".equals(optStatus)) {
                DynamicObject itemObj = entryentityCols.get(index);
                String itemStatus = itemObj.getString("checkstatus");
                // Only rows with checkstatus "0" get the caption; every other row keeps its stored
                // bizjump value.
                if(!ObjectUtils.isEmpty(itemStatus) && "0".equals(itemStatus)) {
                    //设置未完成超链接的字段标识
                    getModel().setValue("bizjump", linkString, index);
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //获取当前选中行
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The check item is read from the grid's current row before the clicked field is tested,
        // so both branches need a non-null check item.
        DynamicObject checkitem = (DynamicObject) getModel().getValue("checkitem", rowIndex);
        if ("bizjump".equals(evt.getFieldName())) {
            String billFormId = (String) checkitem.get("bizobject.number");
            String checkStatus = (String) getModel().getValue("checkstatus", rowIndex);
            String bizFitlerJson = (String) getModel().getValue("bizfilterjson", rowIndex);

            //检查结果为未完成才会跳转
            if ("0".equals(checkStatus)) {
                // For an unfinished row, a blank filter JSON is treated as a check error and a tip
                // is shown instead of jumping.
                if (StringUtils.isNotBlank(bizFitlerJson)) {
                    QFilter filter = null;
                    try {
                        // A filter that cannot be parsed is logged and then stops the click with a
                        // KDBizException.
                        filter = QFilter.fromSerializedString(bizFitlerJson);
                    } catch (Exception e) {
                        logger.error("关账检查未通过，跳转到业务列表时，解析条件报错： " + e.getCause());
                        String msg = ResManager.loadKDString("解析过滤条件失败，无法跳转到处理页面，请查看日志。","ClosingLogEditPlugin_3","fi-fa-formplugin");
                        throw new KDBizException(msg);
                    }
                    //跳转到业务列表
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId(billFormId);
                    parameter.setFormId("bos_list");
                    //组织传入列表
                    parameter.setCustomParam("org",getModel().getValue("org_id").toString());
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //过滤出指定的单据
                    if (null != filter) {
                        // A limit of -1 fetches every matching key with no ordering, and each key
                        // is added as a link-query id so the list shows only those bills.
                        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(billFormId, filter.toArray(), null, -1);
                        Iterator iterator = queryPrimaryKeys.iterator();

                        while (iterator.hasNext()) {
                            Object pk = iterator.next();
                            parameter.addLinkQueryPkId(pk);
                        }
                    }

                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("检查时出现异常，无法跳转到处理页面，请查看日志。","ClosingLogEditPlugin_1","fi-fa-formplugin"));
                }
            } else {
                // A row whose check status is not "0" only shows a tip.
                this.getView().showTipNotification(ResManager.loadKDString("检查成功，不需要处理未完成业务。","ClosingLogEditPlugin_2","fi-fa-formplugin"));
            }
        } else if ("checkitem".equals(evt.getFieldName())) {
            //跳转到关账检查项目设置单据
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("fa_closingcheckitem");
            // The check item is opened in view status as a modal window, keyed by its primary key.
            parameter.setPkId(checkitem.getPkValue());
            //设置为查看页面状态
            parameter.setStatus(OperationStatus.VIEW);
            //模态弹窗
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        }

    }
}
