/*
 * Form plugin for the initial finance card, built on the current-card finance plugin. During
 * import it adds flags to each source row, then hands the imported model to
 * InitFinCardImportHandler. On each data bind it locks or unlocks the editing controls by the
 * status of the card's asset book. It also clears the period fields without marking the form dirty
 * and restricts fields for cards from an initial lease contract. The trackupreal operation opens a
 * list of the linked real card in a new tab.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.formplugin.importhandler.InitFinCardImportHandler;

public class FaInitFinCardEditPlugin extends FaCurCardFinEditPlugin {

    private static final String OP_TRACKUPREAL = "trackupreal";

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs after super has done its own post-operation work, whatever the operation result.
        if (OP_TRACKUPREAL.equals(operateKey)) {
            showInitRealCardList();
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        // Read once for the whole batch and copied into every row, so all rows of one import see
        // the same value.
        boolean m0AndAccumdepreE0 = FaBizUtils.getCacheParam("allowDepredAmountM0AndAccumdepreE0");
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> map : sourceDataList) {
            Object workLoadUnit = map.get("workloadunit");
            // Objects.isNull cannot tell a missing key from a key mapped to null. Putting null
            // makes the key present in both cases.
            if (Objects.isNull(workLoadUnit)) {
                map.put("workloadunit", null);
            }
            map.put("m0AndAccumdepreE0", m0AndAccumdepreE0);

            Object preResidualValObj = map.get("preresidualval");

            // Only rows without a preresidualval get calpreresidualval = TRUE; rows that supply
            // one get no such key.
            if (preResidualValObj == null) {
                map.put("calpreresidualval", Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // The cast assumes the model behind this bill form is a BillModel.
        new InitFinCardImportHandler().handleImport((BillModel) this.getModel(), e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        IFormView view = getView();
        //按账簿是否启用判断是否可以编辑初始化卡片
        QFilter filterAsseboook = new QFilter("id", "=", model.getValue("assetbook_id"));
        QFilter filterEnable = new QFilter("status", "=", "C")
                .or(new QFilter("status", "=", "D"));
        boolean isExistUnEnablebook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterAsseboook, filterEnable});
        if (isExistUnEnablebook) {
            //不能编辑初始化卡片
            view.setVisible(false, "bar_save");
            view.setVisible(false, "bar_print");
            view.setEnable(false, "financeinfo");
            view.setEnable(false, "contract_info");
            view.setEnable(false, "attachmentpanelflx");
            return;
        }

        // The controls are switched back on explicitly, because an earlier bind of a card whose
        // book matched may have left this view locked.
        view.setVisible(true, "bar_save");
        view.setVisible(true, "bar_print");
        view.setEnable(true, "financeinfo");
        view.setEnable(true, "contract_info");
        view.setEnable(true, "attachmentpanelflx");

        DynamicObject bill = model.getDataEntity();
        DynamicObject assetBook = bill.getDynamicObject("assetbook");
        if (assetBook != null) {
            // The bound asset book may lack a loaded startperiod, so in that case the full record
            // is fetched from cache by id before it is read.
            if (!assetBook.containsProperty("startperiod")) {
                assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                        new QFilter("id", "=", assetBook.getLong("id")).toArray());
            }
            DynamicObject period = assetBook.getDynamicObject("startperiod");
            if (period != null) {
                Long periodId = (Long) period.getPkValue();
                int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
                // When the book starts in period number 1, addupyeardepre is disabled.
                if (periodNumber == 1) {
                    view.setEnable(false, "addupyeardepre");
                }
            }
        }
        // Both period ids are set to 0, then the data-changed flag is cleared so these
        // programmatic changes do not count as user edits. The clearing must come after the two
        // setValue calls to have that effect.
        model.setValue("bizperiod_id", 0L);
        model.setValue("period_id", 0L);
        model.setDataChanged(false);

        DynamicObject realCard = super.getRealCard();
        if (realCard != null) {
            String sourceFlag = realCard.getString("sourceflag");
            // If the real card comes from an initial lease contract, showcurrency is forced to
            // false and locked, and so is finaccountdate.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag)) {
                getModel().setValue("showcurrency", false);
                getView().setEnable(false, "showcurrency", "finaccountdate");
            }
        }
    }

    /**
     * Opens the generic list page in a new main tab. Its custom params are one-element lists of
     * the real card id, its master id and its asset unit id, plus trackDownInitFin = true.
     */
    private void showInitRealCardList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        DynamicObject initFinCard = this.getModel().getDataEntity();
        //realCardIdList 对应财务卡片关联的实物卡片id
        List<Long> realCardIdList = new ArrayList<>(1);
        //assetunitList 对应上接财务卡片的资产单元
        List<String> assetunitList = new ArrayList<>(1);
        // Assumes realcard and realcard.assetunit are filled. The asset unit id is passed as a
        // string, while the card ids stay Long.
        Long realCardId = initFinCard.getDynamicObject("realcard").getLong("id");
        realCardIdList.add(realCardId);

        String assetunit = initFinCard.getDynamicObject("realcard.assetunit").getString("id");
        assetunitList.add(assetunit);
        List<Long> realCardMasterIds = new ArrayList<>(1);
        realCardMasterIds.add(initFinCard.getLong("realcardmasterid"));

        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("realCardMaster", realCardMasterIds);
        parameter.getCustomParams().put("assetunit", assetunitList);
        parameter.getCustomParams().put("trackDownInitFin", true);
        String sourceType = initFinCard.getString("sourcetype");
        //同步来源的卡片打开的是实物卡片
        if ("SYNC".equals(sourceType)) {
            parameter.setBillFormId("fa_card_real");
            parameter.addLinkQueryPkId(realCardId);
        } else {
            parameter.setBillFormId("fa_initcard_real");
        }
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

}
