package kd.fi.fa.business.dao;

import java.util.Map;
import java.util.Optional;

import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

/**
 * Dao of the financial cards (fa_card_fin), with the card versions that bills make per period.
 */
public interface IFaFinCardDao extends IFaBillDao {

    /**
     * Makes the version of the period: the current card of each real card (real card id or master
     * id) and depreciation use (0 = every use) keeps its id and gets the handler's values; when its
     * business period is earlier, the state before is first kept as a backup ending in periodId,
     * pointing at the backup real card of realCardIdMap (card id → backup id) when there is one.
     *
     * @return real card id passed in → (depreciation use id → current fin card id)
     */
    Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreUseId, Object[] realCardIds,
            IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap);

    /**
     * Reverts copyFinCards: applies the handler to the current cards; a backup ending in periodId
     * that equals the card again on the selector fields and the depreciation amounts is dropped.
     *
     * @return real card id passed in → (depreciation use id → current fin card id)
     */
    Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreUseId, Object[] realCardIds,
            IBizSetCardDataHandler handler, String[] selector);

    /**
     * Numbers of the initial real cards of the org that have no initial fin card in the book, or
     * only a temporarily saved one.
     */
    Optional<String> checkExistInitCardUnAudited(Object orgId, Object bookId);
}
