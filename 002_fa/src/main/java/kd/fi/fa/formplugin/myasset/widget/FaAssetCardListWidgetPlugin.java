/*
 * Lists asset cards in a widget and lets the user start withdraw, transfer, repair or apply bills
 * from it. afterCreateNewData fills the entry through FapHomeUtil and finds which listed cards
 * already have a repair application in status A or B. It then hides row operations on the first
 * page of the grid: repair for those cards, and withdraw and transfer for any card whose status is
 * not READY. A row operation or the toolbar apply item goes through showBillForm, which opens the
 * target bill in a new main tab with the row's card id, status, asset unit id and store place id
 * as custom parameters.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FapHomeUtil;

public class FaAssetCardListWidgetPlugin extends AbstractFormPlugin {
    private static final String APPLY_ASSET = "apply_asset";
    private static final String ASSET_ID = "realcardid",
            ASSET_STATUS = "cardstatus",
            ASSET_UNIT = "assetunit",
            ASSET_STOREPLACE = "storeplace";

    /**
     * Real card ids that have a repair application in status A or B. Each instance of this
     * plugin holds its own set. afterCreateNewData clears and refills it.
     */
    private final Set<Long> exitRepairRealIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{APPLY_ASSET});

        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void bindData(EntryGridBindDataEvent dataBindEvent) {
            }
        });
    }

    /**
     * Runs after a row operation and reads the grid's current row. The realcardid cast assumes
     * that row has a card set. A missing store place is sent as an empty string.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        Object assetId = ((DynamicObject) this.getModel().getValue(ASSET_ID, index)).getString("id");
        DynamicObject storePlace = (DynamicObject) this.getModel().getValue(ASSET_STOREPLACE, index);
        Object storePlaceId = storePlace == null ? "" : storePlace.getString("id");
        if (operateKey.equals("withdraw")) {
            // 退役
            Object status = this.getModel().getValue(ASSET_STATUS, index).toString();
            this.showBillForm(this.getView(), "fa_asset_drawback", assetId,
                    (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId, status);
        } else if (operateKey.equals("transfer")) {
            String status = this.getModel().getValue(ASSET_STATUS, index).toString();
            this.showBillForm(this.getView(), "fa_asset_transfer", assetId,
                    (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId, status);
        } else if (operateKey.equals("repair")) {
            // Unlike withdraw and transfer, repair passes the raw status value rather than its
            // toString form.
            this.showBillForm(this.getView(), "fa_apply_repair", assetId,
                    (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId,
                    this.getModel().getValue(ASSET_STATUS, index));
        }
    }

    /**
     * Only the toolbar item "apply" is handled, and it opens the apply bill with every custom
     * parameter empty.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("apply"))
            this.showBillForm(this.getView(), "fa_asset_apply", null, null, null, null);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The set is emptied before the refill so card ids from an earlier load do not keep hiding
        // the repair operation.
        exitRepairRealIds.clear();
        FapHomeUtil.loadData(this.getModel());
        this.getView().updateView("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        List<Long> realcardid = entryentity
                .stream().map(v -> v.getDynamicObject("realcardid").getLong("id"))
                .collect(Collectors.toList());

        // Returns one row per repair entry whose card is on the list and whose bill status is A or
        // B. Duplicate card ids fold together once added to the set.
        List<Long> ids = QueryServiceHelper.query("fa_apply_repair",
                Fa.dot("entryentity", "realcard"),
                new QFilter[]{
                        new QFilter(Fa.dot("entryentity", "realcard"), "in", realcardid),
                        new QFilter("billstatus", "=", BillStatus.B)
                                .or("billstatus", "=", BillStatus.A)
                }).stream().map(v -> v.getLong(Fa.dot("entryentity", "realcard"))).collect(Collectors.toList());
        exitRepairRealIds.addAll(ids);
        // Only rows on the first page, up to the grid's page row count, are checked. Rows on later
        // pages keep every operation.
        DynamicObject[] onePageEntities = this.getModel().getEntryEntity("entryentity", 0, entryGrid.getPageRow());
        for (DynamicObject entry : onePageEntities) {
            List<String> opList = new ArrayList<>(1);
            // opList is shared by both checks. For a non-READY card with an open repair, the
            // second hide call receives [repair, withdraw, transfer].
            if (exitRepairRealIds.contains(entry.getDynamicObject("realcardid").getLong("id"))) {
                opList.add("repair");
                // indexOf gives the row's position in the whole entry collection. The grid needs
                // that index to locate the row.
                entryGrid.hideOperateItems("operationcolumnap", entryentity.indexOf(entry), opList);
            }
            String cardstatus = entry.getString("cardstatus");
            // Any status other than the READY name, including null, hides withdraw and transfer.
            if (!BizStatusEnum.READY.name().equals(cardstatus)) {
                opList.add("withdraw");
                opList.add("transfer");
                entryGrid.hideOperateItems("operationcolumnap", entryentity.indexOf(entry), opList);
            }
        }
    }

    /**
     * A null assetunit is sent as an empty string and otherwise as its primary key in string form.
     * The other values are put into the parameters unchanged.
     */
    private void showBillForm(IFormView view, String formId, Object realcardId, DynamicObject assetunit,
                              Object storeplaceid, Object cardstatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put(ASSET_ID, realcardId);
        showParameter.getCustomParams().put(ASSET_STATUS, cardstatus);
        showParameter.getCustomParams().put("assetunitid", assetunit == null ? "" : String.valueOf(assetunit.getPkValue()));
        showParameter.getCustomParams().put("storeplaceid", storeplaceid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
