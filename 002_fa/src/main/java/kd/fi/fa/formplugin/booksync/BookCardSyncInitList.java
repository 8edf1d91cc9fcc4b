/*
 * Drives the sync-detail list for opening data. setFilter narrows the rows to the period held in
 * the page cache. A click on the destcard_number link opens the matching target-book opening
 * financial card for editing. afterDoOperation opens follow-up views after a batch card change or
 * a sync request. The org, depreuse and period values are read from page cache keys inherited from
 * BookCardSyncBaseList, so they must already be cached when these handlers run.
 */
package kd.fi.fa.formplugin.booksync;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.booksync.BookSyncTypeEnum;

/**
 * @Description 期初数据处理-同步明细界面
 */
public class BookCardSyncInitList extends BookCardSyncBaseList {

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        String periodId = this.getPageCache().get(CACHE_FILTER_PERIOD);

        //按所选期间过滤期初数据
        if (StringUtils.isNotEmpty(periodId)) {
            // Only non-original rows that are not cleared and whose range covers the cached period
            // remain. With period id 5, a row with bizperiod 3, endperiod 5 and clearperiod 0
            // passes, while a row with bizperiod 5 or endperiod 4 fails. A null or empty cached
            // period leaves only the base filters.
            args.getCustomQFilters().add(new QFilter("originaldata", QCP.equals, false));
            args.getCustomQFilters().add(new QFilter("bizperiod", QCP.less_than, Long.parseLong(periodId)).and(new QFilter("endperiod", QCP.large_equals, Long.parseLong(periodId)))
                    .and(new QFilter("clearperiod", QCP.equals, 0L)));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow row = event.getCurrentRow();
        Object pkObject = row.getPrimaryKeyValue();
        if ("destcard_number".equals(fieldName)) {
            // Cancelling stops the default link handling, so only the card form opened below
            // appears.
            args.setCancel(true);
            BillShowParameter fsp = new BillShowParameter();
            fsp.setFormId("fa_initcard_fin");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            Object entryPrimaryKeyValue = row.getEntryPrimaryKeyValue();
            // Filtering by both the header id and the entry id picks the single destination entry
            // of the clicked row, giving its target org, its depreuse and the real card master id
            // of its target card.
            DynamicObject syncCardDyn = QueryServiceHelper.queryOne("fa_synccard_init",
                    "destcardentry.destorg, destcardentry.destdepreuse, destcardentry.destcard.realcardmasterid",
                    new QFilter[]{ new QFilter("id", QCP.equals, pkObject), new QFilter("destcardentry.id", QCP.equals, entryPrimaryKeyValue) });
            if (syncCardDyn == null) {
                throw new KDBizException(ResManager.loadKDString("主账簿财务卡片不存在或已被删除。", "BookCardSyncInitList_1", "fi-fa-formplugin"));
            }
            long realCardMasterId = syncCardDyn.getLong("destcardentry.destcard.realcardmasterid");
            long depreuseId = syncCardDyn.getLong("destcardentry.destdepreuse");
            long orgId = syncCardDyn.getLong("destcardentry.destorg");
            //查询财务卡片
            DynamicObject initFinCard = BusinessDataServiceHelper.loadSingleFromCache("fa_card_fin", "id",
                    new QFilter[]{ new QFilter("org", QCP.equals, orgId),
                            new QFilter("depreuse", QCP.equals, depreuseId),
                            new QFilter("realcardmasterid", QCP.equals, realCardMasterId),
                            new QFilter("bizperiod", QCP.equals, 0l) });

            // The lookup above takes the fa_card_fin record with bizperiod 0 for that org,
            // depreuse and real card master id, and loads only its id. When none matches, a
            // business error stops the click before any form opens.
            if (initFinCard == null) {
                throw new KDBizException(ResManager.loadKDString("目标账簿财务卡片不存在或已被删除。", "BookCardSyncInitList_2", "fi-fa-formplugin"));
            }

            // The found card's id becomes the key of the fa_initcard_fin form, which opens in edit
            // status in a new main tab.
            fsp.setPkId(initFinCard.getLong("id"));
            fsp.setPermissionItemId("47156aff000000ac");
            fsp.setStatus(OperationStatus.EDIT);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Batch modify opens the fa_initcard_fin list only on success. It passes the org ids,
        // deserialized from the Base64 cache and turned into strings, and the cached depreuse,
        // with the trackDownInitFin flag set.
        if ("cardbatchmodify".equals(operateKey) && args.getOperationResult().isSuccess()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fa_initcard_fin");
            String orgCache = this.getPageCache().get(CACHE_FILTER_ORG);
            List<Long> orgPks = (List<Long>) SerializationUtils.deSerializeFromBase64(orgCache);
            showParameter.getCustomParams().put("trackDownInitFin", "true");
            showParameter.getCustomParams().put("orgId", orgPks.stream().map(Object::toString).collect(Collectors.toList()));
            showParameter.getCustomParams().put("depreUseId", this.getPageCache().get(CACHE_FILTER_DEPREUSE));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("syncdata".equals(operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_booksync");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "booksync"));
            String hasOrg = this.getPageCache().get(CACHE_KEY_HASORG);
            // When the cache says there is no org, an empty org list goes out. Otherwise the raw
            // Base64 org cache string is passed unchanged, unlike the batch-modify path, which
            // deserializes it first.
            if ("false".equals(hasOrg)) {
                showParameter.setCustomParam("orgIds", "");
            } else {
                showParameter.setCustomParam("orgIds", this.getPageCache().get(CACHE_FILTER_ORG));
            }

            showParameter.setCustomParam("depreUseId", this.getPageCache().get(CACHE_FILTER_DEPREUSE));
            showParameter.setCustomParam("periodId", this.getPageCache().get(CACHE_FILTER_PERIOD));
            showParameter.setCustomParam("syncType", BookSyncTypeEnum.INIT);
            this.getView().showForm(showParameter);
        }
    }
}
