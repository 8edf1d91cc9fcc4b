/*
 * Moves an asset book's current period one step, forward on close and back on unclose. Close first
 * checks the current period's business through BizChecker and throws KDBizException when a check
 * fails. Unclose refuses at the book's start period. Both load the book with the same field list,
 * look up the neighbouring period and save the book with the new period id.
 */
package kd.fi.fa.business.periodclose;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.closebook.BizChecker;
import kd.fi.fa.business.errorcode.PeriodCloseErrorCode;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 结账 / 反结账：把资产账簿的当前期间推进到下一期间，或退回到上一期间
 */
public class PeriodCloseFacade {

    /**
     * Single field list for both directions: org, depreuse, curperiod and ismainbook feed the
     * checker and the move, startperiod the unclose guard, and name its error message.
     */
    private static final String BOOK_FIELDS = Fa.comma("id", "name", "org", "depreuse", "curperiod", "startperiod", "status", "ismainbook");

    /**
     * 结账：当前期间内的财务卡片都已审核时，账簿进入下一期间
     */
    public void periodClose(Object bookId) {
        DynamicObject book = loadBook(bookId);
        DynamicObject curPeriod = book.getDynamicObject("curperiod");
        BizChecker checker = new BizChecker(book.get(Fa.id("org")), bookId, book.get(Fa.id("depreuse")),
                curPeriod.getPkValue(), curPeriod.getDate("begindate"), curPeriod.getDate("enddate"), book.getBoolean("ismainbook"));
        // Either card check returning item1 true raises the same unaudited-business error,
        // labelled with financial cards.
        if (checker.checkFCard().item1 || checker.checkAssetCard().item1) {
            throw new KDBizException(PeriodCloseErrorCode.HAS_UNAUDIT_BIZ, ResManager.loadKDString("财务卡片", "PeriodCloseFacade_0", "fi-fa-business"));
        }
        // Runs only after both card checks pass, so unaudited cards are reported before missing
        // workload.
        if (checker.checkWorkLoad().item1) {
            throw new KDBizException(PeriodCloseErrorCode.NO_WORKLOAD);
        }
        movePeriod(book, 1);
    }

    /**
     * 反结账：账簿退回上一期间，启用期间不能反结账
     */
    public void periodUnClose(Object bookId) {
        DynamicObject book = loadBook(bookId);
        // Compares period ids. The start period is the floor, so unclosing there throws with the
        // book name and nothing is saved.
        if (book.getLong(Fa.id("curperiod")) == book.getLong(Fa.id("startperiod"))) {
            throw new KDBizException(PeriodCloseErrorCode.AT_ENABLE_PERIOD, book.getString("name"));
        }
        movePeriod(book, -1);
    }

    private DynamicObject loadBook(Object bookId) {
        return BusinessDataServiceHelper.loadSingle(bookId, "fa_assetbook", BOOK_FIELDS);
    }

    private void movePeriod(DynamicObject book, int dir) {
        // dir is +1 for the next period and -1 for the previous one. When no neighbour is found,
        // PERIOD_ERROR is thrown and the book is left unsaved.
        DynamicObject period = FaBizUtils.queryNeighborPeriod(book.getLong(Fa.id("curperiod")), dir);
        if (period == null) {
            throw new KDBizException(PeriodCloseErrorCode.PERIOD_ERROR);
        }
        // Only the current period id changes before the save, which writes the book loaded with
        // BOOK_FIELDS.
        book.set(Fa.id("curperiod"), period.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{book});
    }
}
