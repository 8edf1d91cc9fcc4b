/*
 * Validates that cards with sourceflag DISPATCH keep their asset number. It collects the ids of
 * such cards that are already saved and reads their stored numbers in one query. Any entity whose
 * current number differs from the stored one gets an error; other cards pass untouched.
 */
package kd.fi.fa.opplugin.realcard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;

public class FaRealCardCodeRule4NumberValidator extends AbstractValidator {


    @Override
    public void validate() {
        checkDispatchCardNumber();
    }

    private void checkDispatchCardNumber() {
        List<Long> updateRealCardId = new ArrayList<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject realCard = dataEntity.getDataEntity();
            final String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.DISPATCH.name().equals(sourceFlag)) {
                final long realCardId = realCard.getLong("id");
                // An id of 0 marks an unsaved card, which has no stored number to compare against.
                if (realCardId != 0) {
                    updateRealCardId.add(realCardId);
                }
            }
        }
        // Skipping here avoids a query with an empty id list when no saved dispatch card is in the
        // batch.
        if (updateRealCardId.isEmpty()) {
            return;
        }

        final DynamicObjectCollection realCardsFromDb = QueryServiceHelper.query("fa_card_real", "id, number"
                , new QFilter("id", "in", updateRealCardId).toArray());
        // Ids are unique in the result because the filter is on id, so toMap meets no duplicate
        // key.
        final Map<Long, String> numberMap = realCardsFromDb.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("number")));

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject realCard = dataEntity.getDataEntity();
            final long realCardId = realCard.getLong("id");
            // Only ids collected above are in numberMap, so non-dispatch and unsaved cards are
            // never checked. For example, stored "A001" and current "A002" gives an error.
            if (numberMap.containsKey(realCardId)) {
                final String number = realCard.getString("number");
                final String numberFromDb = numberMap.get(realCardId);
                if (!numberFromDb.equals(number)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("调入的卡片不允许修改资产编码。", "FaRealCardCodeRule4NumberValidator_0", "fi-fa-opplugin", new Object[0]));
                }
            }
        }
    }

}
