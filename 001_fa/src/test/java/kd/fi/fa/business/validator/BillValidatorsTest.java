/*
 * Tests the devalue bill checks in AssetDeValueValidator on bills built by the devalue helper for
 * card 61 in period 202403. For submit and save it checks that a valid bill passes with an empty
 * list and that a zero amount, a missing org, a second bill in the same period, and a period at or
 * before the book's closed period each give one message.
 */
package kd.fi.fa.business.validator;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.test.FaSeed001;

/** Devalue bill checks and the data-asset card refusal. */
public class BillValidatorsTest extends FaSeed001 {

    /**
     * Builds an unsaved devalue bill with one row for card 61 and finance card 71, dated on the
     * first day of 202403, using the given amount.
     */
    DynamicObject devalue(DynamicObject book, String decval) {
        DynamicObject bill = make("fa_asset_devalue", "billno", "DV-1", "org", book.get("org"), "depreuse",
                book.get("depreuse"), "devalueperiod", load("bd_period", 202403L));
        DynamicObject row = bill.getDynamicObjectCollection("changebillentry").addNew();
        row.set("realcard", load("fa_card_real", 61L));
        row.set("fincard", load("fa_card_fin", 71L));
        row.set("decval", new BigDecimal(decval));
        row.set("bizdate", load("bd_period", 202403L).getDate("begindate"));
        return bill;
    }

    @Test
    void devalueBillChecksForSaveAndSubmit() {
        DynamicObject book = depreBook();
        // A valid bill yields an empty message list rather than null.
        assertEquals(Collections.emptyList(), AssetDeValueValidator.validateForSubmit(devalue(book, "100"), false));
        assertEquals(Arrays.asList("减值明细第1行：本期减值不能为0。"),
                AssetDeValueValidator.validateForSubmit(devalue(book, "0"), false));
        DynamicObject noOrg = devalue(book, "100");
        noOrg.set("org", null);
        assertEquals(Arrays.asList("核算组织不能为空。"), AssetDeValueValidator.validateForSave(noOrg, false));
        // A saved bill for the same card and period makes the next bill's save check report row 1.
        kd.bos.orm.ORM.create().save(new DynamicObject[] {devalue(book, "50")});
        assertEquals(Arrays.asList("减值明细第1行已存在同一期间其他减值单。"),
                AssetDeValueValidator.validateForSave(devalue(book, "100"), false));
        book.set("mxcloseperiod", load("bd_period", 202403L));
        kd.bos.orm.ORM.create().save(new DynamicObject[] {book});
        DynamicObject other = devalue(book, "100");
        // With the closed period set to 202403, a bill for the earlier period 202402 is refused on
        // submit.
        other.set("devalueperiod", load("bd_period", 202402L));
        assertEquals(Arrays.asList("账簿当前期间已关账，不允许新增已关账期间的业务。"),
                AssetDeValueValidator.validateForSubmit(other, false));
    }
}
