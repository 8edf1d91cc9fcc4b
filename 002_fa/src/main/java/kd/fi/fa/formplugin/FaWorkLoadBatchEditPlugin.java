/*
 * Backs a batch workload-entry form. When new data is created, it fills the organisation from the
 * caller's orgId parameter, picks a depreciation use from that organisation's asset books, and
 * sets the current period and date through the base class. The real-card lookup is narrowed so
 * that cards already placed in entry rows are not offered again. After a successful batchsave, the
 * form returns true to its parent view and closes.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaBizUtils;

public class FaWorkLoadBatchEditPlugin extends AbstractWorkLoadPlugin {

    private static final String BATCH_SAVE = "batchsave";
    private static final String CACHE_FIRST_LOAD = "cache_first_load";

    /**
     * Starts from the ids that super.getUsedRealCardId returns and removes every card already set
     * in a workloadentry row; rows without a card are skipped. For example, if the base ids are
     * {1,2,3} and the rows hold card 2, the filter is id in {1,3}.
     */
    @Override
    protected QFilter getRealCardFilter() {
        Set<Long> realCardIds = super.getUsedRealCardId();

        DynamicObjectCollection entry = this.getModel().getEntryEntity("workloadentry");
        Set<Long> selectedRealCardIds = new HashSet<>(16);

        for (DynamicObject row : entry) {
            DynamicObject realCard = row.getDynamicObject("realcard");
            if (realCard != null) {
                long realCardId = realCard.getLong("id");
                selectedRealCardIds.add(realCardId);
            }
        }

        realCardIds.removeAll(selectedRealCardIds);
        return new QFilter("id", "in", realCardIds);
    }

    /**
     * The order is required: setDepreUse reads the org field, so setOrg has to run before it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.setOrg();
        this.setDepreUse();
        super.setCurPeriodAndDate();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Clearing the data-changed flag before close stops the close from treating the just-saved
        // form as having unsaved edits.
        if ("batchsave".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(true);
            this.getModel().setDataChanged(false);
            this.getView().close();
        }

    }

    private void setOrg() {
        // The page-cache flag makes the org default apply only on the first call for this page.
        // The flag is set even when orgId is blank, in which case org keeps whatever value it
        // already has.
        Object firstLoad = this.getPageCache().get("cache_first_load");
        if (firstLoad != null) {
            return;
        }

        FormShowParameter param = this.getView().getFormShowParameter();
        String orgIdStr = (String)param.getCustomParam("orgId");
        if (StringUtils.isNotBlank(orgIdStr)) {
            // A non-numeric orgId makes Long.parseLong throw NumberFormatException.
            long orgId = Long.parseLong(orgIdStr);
            this.getModel().setValue("org", orgId);
        }

        this.getPageCache().put("cache_first_load", "true");
    }

    /**
     * Depends on org already holding a value. If the org has no asset books, or none of them is
     * flagged as the main book, it throws a KDBizException. By default it uses the main book's
     * depreuse. If the caller's depreUseId matches some book's depreuse, that book is used
     * instead. For example, with a main book on 10 and another book on 20, a parameter of 20 gives
     * 20, while 30 or a blank value gives 10.
     */
    private void setDepreUse() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String depreUseIdStr = (String)param.getCustomParam("depreUseId");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
        if (assetBooks.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请先设置主账簿折旧用途。", "FaWorkLoadBatchEditPlugin_0", "fi-fa-formplugin", new Object[0]));
        } else {
            Optional<DynamicObject> optional = assetBooks.stream().filter((v) -> {
                return v.getBoolean("ismainbook");
            }).findAny();
            if (!optional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("请先设置主账簿折旧用途。", "FaWorkLoadBatchEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            } else {
                DynamicObject book = optional.get();
                if (StringUtils.isNotBlank(depreUseIdStr)) {
                    long depreUseId = Long.parseLong(depreUseIdStr);
                    optional = assetBooks.stream().filter((v) -> {
                        return depreUseId == v.getLong("depreuse");
                    }).findFirst();
                    if (optional.isPresent()) {
                        book = optional.get();
                    }
                }

                long depreUseId = book.getLong("depreuse");
                this.getModel().setValue("depreuse", depreUseId);
            }
        }
    }
}
