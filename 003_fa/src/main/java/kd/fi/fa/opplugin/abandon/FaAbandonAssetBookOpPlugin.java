/*
 * Performs the abandon operation on asset books. The operation first loads the fields that the
 * validator reads and the update writes. It then registers FaAbandonAssetBookValidator. Inside the
 * operation transaction, it marks each remaining book as abandoned, stamps the time and the user,
 * and saves the book.
 */
package kd.fi.fa.opplugin.abandon;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.FunctionMutexHelper;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 废弃辅助账簿
 */
public class FaAbandonAssetBookOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads depreuse, curperiod and startperiod, and the transaction writes
        // status, abandontime and abandonuser, so all of them must be loaded onto the entities
        // here.
        fieldKeys.add("depreuse");
        fieldKeys.add("status");
        fieldKeys.add("curperiod");
        fieldKeys.add("startperiod");
        fieldKeys.add("abandontime");
        fieldKeys.add("abandonuser");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FaAbandonAssetBookValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] assistBooks = e.getDataEntities();
        IFaAssetBookDao assetBookDao = FaAssetBookDaoFactory.getInstance();

        for (DynamicObject assistBook : assistBooks) {
            // The change and the save for each book run inside the callback handed to
            // FunctionMutexHelper.lockWithBook together with that book.
            FunctionMutexHelper.lockWithBook("fa_assetbook", assistBook, () -> {
                // 状态置为已废弃
                assistBook.set("status", "D");

                assistBook.set("abandontime", new Date());
                assistBook.set(Fa.id("abandonuser"), ContextUtil.getUserId());

                // Each book is saved with its own updateOne call as it is processed, not in one
                // batch after the loop.
                assetBookDao.updateOne(assistBook);
            });
        }
    }
}
