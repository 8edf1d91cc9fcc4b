/*
 * Form plugin for the initial real asset card, built on the current real card plugin. It keeps the
 * toolbar in step with the card's state. Delete and finance-card generation are hidden for unsaved
 * cards. Save, generate, delete-finance and delete are hidden while the card's organization has a
 * matching non-tax asset book, a check run on bind and again after each operation that returns a
 * result. Generating or deleting the finance card toggles save, and trackdowninitfin opens a list
 * of the linked initial finance cards. On import, rows whose number already has an initial finance
 * card are flagged in initImportData and rejected one by one in beforeImportData.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.formplugin.importhandler.InitRealCardImportHandler;
import kd.fi.fa.utils.FaF7DeptUtils;

public class FaInitRealCardEditPlugin extends FaCurCardRealEditPlugin {

    private final static String OP_GENERATE_FIN_CARD = "generatefincard";
    private final static String OP_DELETE_FIN_CARD = "deletefincard";
    private final static String BTN_SAVE = "bar_save";
    private static final String OP_TRACKDOWN_FIN_CARD = "trackdowninitfin";

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        BillModel model = (BillModel) this.getModel();
        // Only the model is passed to the handler, not the event args.
        new InitRealCardImportHandler().handleImport(model);

    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = getView();

        // A card not loaded from the database has not been saved yet, so delete and generation are
        // hidden. afterDoOperation shows them again once the card comes from the database.
        if (!model.getDataEntity().getDataEntityState().getFromDatabase()) {
            view.setVisible(false, "bar_del", OP_GENERATE_FIN_CARD);
        }

        // Without an accounting organization the user is asked to pick one, and the asset book
        // check is skipped.
        if (this.getModel().getValue("org") == null) {
            // 核算组织为空
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FaInitRealCardEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }

        if (checkAssetBookSetVisibleAndEnable(true)) {
            return;
        }

    }

    /**
     * Returns true and locks the toolbar when the card's organization has an asset book with
     * status C that matches the non-tax filter. needShowTip decides whether the user also gets a
     * notification, so the repeat check after operations stays silent. Otherwise it returns false
     * after the lease-source step below.
     */
    private boolean checkAssetBookSetVisibleAndEnable(boolean needShowTip) {

        IFormView view = this.getView();
        IDataModel model = view.getModel();
        //按账簿是否启用判断是否可以编辑初始化卡片
        QFilter filterOrg = new QFilter("org.id", "=", model.getValue("org_id"));
        QFilter filterEnable = new QFilter("status", "=", "C");
        QFilter filterNoTax = new QFilter(Fa.dot("depreuse", "taxdepre"), "=", false);

        boolean isExistUnEnablebook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{filterOrg, filterEnable, filterNoTax});
        if (isExistUnEnablebook) {
            view.setVisible(false, BTN_SAVE);
            view.setVisible(false, OP_GENERATE_FIN_CARD);
            view.setVisible(false, OP_DELETE_FIN_CARD);
            view.setVisible(false, "bar_del");
            if (needShowTip) {
                view.showTipNotification(ResManager.loadKDString("对应账簿已结束初始化，不能操作。", "FaInitRealCardEditPlugin_1", "fi-fa-formplugin", new Object[0]));
            }
            return true;
        }

        Object sourceFlag = model.getValue("sourceflag");
        // Cards created from an initial or regular lease contract get category, name, quantity,
        // unit, supplier and storage place disabled. This step runs only when the book check above
        // did not lock the form.
        if (SourceFlagEnum.INITLEASECONTRACT.name().equals(sourceFlag) || SourceFlagEnum.LEASECONTRACT.name().equals(sourceFlag)) {
            this.getView().setEnable(false, "assetcat", "assetname", "assetamount", "unit", "supplier", "storeplace");
        }

        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();

        OperationResult op = e.getOperationResult();
        // With no operation result, the method returns before any button is restored or the book
        // check runs again.
        if (op == null) {
            return;
        }
        boolean isSuccess = op.isSuccess();
        String opName = e.getOperateKey();
        // Save is hidden after a finance card is generated and shown again after it is deleted, in
        // both cases only on success.
        if (isSuccess && OP_GENERATE_FIN_CARD.equals(opName)) {
            this.getView().setVisible(Boolean.FALSE, BTN_SAVE);
        } else if (isSuccess && OP_DELETE_FIN_CARD.equals(opName)) {
            this.getView().setVisible(Boolean.TRUE, BTN_SAVE);
        } else if (OP_TRACKDOWN_FIN_CARD.equals(opName)) {
            showInitFinCardList();
        }
        // Once the card comes from the database, for example after its first save, delete and
        // generation become visible again.
        if (model.getDataEntity().getDataEntityState().getFromDatabase()) {
            this.getView().setVisible(true, "bar_del", OP_GENERATE_FIN_CARD);
        }
        // Runs last, so an asset book that locks the form hides the buttons again even if the
        // steps above just showed them.
        checkAssetBookSetVisibleAndEnable(false);
    }

    /**
     * Passes the card number, the organization id as a string, the card id and the master id to
     * the list as one-element lists.
     */
    private void showInitFinCardList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        DynamicObject initRealCard = this.getModel().getDataEntity();
        //finNumberList 对应下游初始化财务卡片的卡片编号
        List<String> finNumberList = new ArrayList<>(1);
        String finNumber = initRealCard.getString("number");
        finNumberList.add(finNumber);
        parameter.getCustomParams().put("finNumber", finNumberList);

        //orgId 对应下游初始化财务卡片的核算组织
        List<String> orgIdList = new ArrayList<>(1);
        long orgId = initRealCard.getLong("org_id");
        orgIdList.add(Long.toString(orgId));
        parameter.getCustomParams().put("orgId", orgIdList);

        //realCardId 对应下游初始化财务卡片的实物卡片
        List<Long> realCardIdList = new ArrayList<>(1);
        Long realCardId = initRealCard.getLong("id");
        realCardIdList.add(realCardId);
        List<Long> realCardMasterIdList = new ArrayList<>(1);
        realCardMasterIdList.add(initRealCard.getLong("masterid"));
        parameter.getCustomParams().put("realCard", realCardIdList);
        parameter.getCustomParams().put("masterId", realCardMasterIdList);
        QFilter qrealcard = new QFilter("realcardmasterid", "in", realCardMasterIdList);
        // Linked finance cards are looked up by master id. If none exists, a business exception
        // reaches the user and the list is not opened.
        DynamicObjectCollection fins = QueryServiceHelper.query("fa_initcard_fin", "id", qrealcard.toArray());
        if (fins.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("下游无关联财务卡片。", "FaInitRealCardEditPlugin_2", "fi-fa-formplugin", new Object[0]));
        }
        parameter.getCustomParams().put("trackDownInitFin", true);
        parameter.setBillFormId("fa_initcard_fin");
        this.getView().showForm(parameter);
    }


    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // 标记已存在的卡片编码
        List<Map<String, Object>> sourceData = e.getSourceDataList();
        // Rows without a number are left out, so they are never flagged.
        List<String> numbers = new ArrayList<>(sourceData.size());
        for (Map<String, Object> sourceDatum : sourceData) {
            Object number = sourceDatum.get("number");
            if (number != null) {
                numbers.add(number.toString());
            }
        }
        QFilter numberQFilter = new QFilter("number", "in", numbers);
        // Only finance cards with bizperiod 0 count as existing. Example: importing rows A001 and
        // A002, when only A002 has such a card, flags A002 alone.
        QFilter bizperiodQFilter = new QFilter("bizperiod", "=", 0);

        DynamicObjectCollection fins = QueryServiceHelper.query("fa_initcard_fin", "id,number", new QFilter[]{numberQFilter, bizperiodQFilter});

        Set<String> existNumbers = new HashSet<>(fins.size());

        for (DynamicObject fin : fins) {
            existNumbers.add(fin.getString("number"));
        }

        // The flag is written into the source maps themselves, so it travels with each row into
        // beforeImportData.
        for (Map<String, Object> sourceDatum : sourceData) {
            Object number = sourceDatum.get("number");
            if (number != null && existNumbers.contains(number.toString())) {
                sourceDatum.put("__exist__", 1);
            }
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // 已生成财务卡片的数据导入时报错
        Map<String, Object> sourceData = e.getSourceData();
        Object exist = sourceData.get("__exist__");
        // Any non-null __exist__ marker set in initImportData makes this row fail with a business
        // exception, as A002 in the example above would.
        if (exist != null) {
            throw new KDBizException(ResManager.loadKDString("实物卡片已生成财务卡片，不能更新数据。", "FaInitRealCardEditPlugin_3", "fi-fa-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //增加部门过滤
        BasedataEdit deptF7 = (BasedataEdit) this.getControl("headusedept");
        //部门过滤
        deptF7.addBeforeF7SelectListener(evt -> {
            // Organization and asset unit are read when the selector opens, not when the listener
            // is registered, so the filter follows the current values.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
        });

    }
}
