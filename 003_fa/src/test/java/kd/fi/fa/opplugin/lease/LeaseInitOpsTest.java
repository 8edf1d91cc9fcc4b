/*
 * Checks the lease initialization operations on fa_lease_init: save, delete, end (initialization)
 * and reverse (deinitialization). seed() creates org 1, periods 2024/1 and 2024/3, a depreciation
 * system, the currency CNY and an exchange table. init(start) combines them into an unsaved record
 * with status B. Tests compare joined messages, or the main asset book that mainBook() reads back
 * for org 1.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.test.FaSeed003;

/** Save, delete, end and reverse lease initialization. */
class LeaseInitOpsTest extends FaSeed003 {
    static final String INIT = "fa_lease_init";
    DynamicObject org, p1, p3, policy, cny, rates;

    @BeforeEach
    void seed() {
        org = org(1L);
        p1 = period(2024, 1);
        p3 = period(2024, 3);
        policy = save("fa_depresystem", "number", "P1");
        cny = save("bd_currency", "number", "CNY");
        rates = save("bd_exratetable", "number", "ER");
    }

    DynamicObject init(DynamicObject start) {
        return obj(INIT, "org", org, "depresystem", policy, "basecurrency", cny, "exchangetable", rates,
                "periodtype", periodType(), "startperiod", start, "status", "B", "createtime", d("2024-01-05"));
    }

    /**
     * Reads org 1's single asset book with the fields the save test checks.
     */
    DynamicObject mainBook() {
        return BusinessDataServiceHelper.loadSingle("fa_assetbook", "number,status,enable,curperiod,depreuse,ismainbook",
                new QFilter[]{new QFilter("org", "=", 1L)});
    }

    @Test
    void saveCreatesMainBookOrRejectsMismatch() {
        // A default depreciation use numbered DU. The book made on save takes DU into its number,
        // ORG1DU.
        save("fa_depreuse", "number", "DU", "name", "main", "default", true);
        DynamicObject first = init(p3);
        OperationResult r = op("save", INIT, first);
        assertTrue(r.isSuccess(), msgs(r));
        DynamicObject book = mainBook();
        assertEquals("ORG1DU", book.getString("number"));
        assertEquals("B", book.getString("status"));
        assertEquals(p3.getPkValue(), book.getDynamicObject("curperiod").getPkValue());
        assertTrue(book.getBoolean("ismainbook"));
        // This record starts in 2024/1, before the book's 2024/3, and uses USD instead of CNY.
        // Both mismatch messages come back together.
        DynamicObject other = init(p1);
        other.set("basecurrency", save("bd_currency", "number", "USD"));
        assertEquals("租赁初始化主业务币种与主账簿政策不一致，保存失败。\n租赁初始化启用期间早于主账簿启用期间，保存失败。",
                msgs(op("save", INIT, other)));
        // Once any lease contract exists for the org, the first record can no longer be saved.
        save("fa_lease_contract", "org", org);
        assertEquals("存在租赁合同/初始化租赁合同不可修改。", msgs(op("save", INIT, load(INIT, first.getPkValue()))));
    }

    @Test
    void deleteRejectedWhileOrgHasContracts() {
        DynamicObject init = init(p1);
        save(init);
        // A contract of source type B also blocks delete, and the initialization record stays.
        save("fa_lease_contract", "org", org, "sourcetype", "B");
        assertEquals("存在租赁合同/初始化租赁合同不可删除。", msgs(op("delete", INIT, init)));
        assertNotNull(load(INIT, init.getPkValue()));
    }

    @Test
    void endInitializationNeedsAuditedInitialContracts() {
        DynamicObject init = init(p1);
        save(init);
        // An initial contract with status A (not audited) blocks ending. Status C lets it end, and
        // a second end is rejected.
        DynamicObject c = save("fa_lease_contract_init", "org", org, "sourcetype", "B", "status", "A");
        assertEquals("核算组织[org1]存在初始化租赁合同未审核，不可以结束初始化。", msgs(op("initialization", INIT, init)));
        c.set("status", "C");
        save(c);
        assertTrue(op("initialization", INIT, init).isSuccess());
        assertEquals("C", load(INIT, init.getPkValue()).getString("status"));
        assertEquals("核算组织[org1]已结束初始化，无需再次结束初始化。", msgs(op("initialization", INIT, init)));
    }

    @Test
    void reverseInitializationChecksMainBookPeriod() {
        DynamicObject init = init(p1);
        // The initialization has ended in 2024/1, but the main book is already in 2024/3, so
        // reversing fails.
        init.set("status", "C");
        save(init);
        book(org, depreUse(11L, "main"), p3, true);
        assertEquals("资产主账簿当前期间晚于租赁初始化启用期间，不能反初始化。", msgs(op("deinitialization", INIT, init)));
        // Moving the start period to 2024/3 on the passed object lets the reverse pass. Status
        // returns to B, and a repeat reverse is rejected.
        init.set("startperiod", p3);
        assertTrue(op("deinitialization", INIT, init).isSuccess());
        assertEquals("B", load(INIT, init.getPkValue()).getString("status"));
        assertEquals("核算组织[org1]未结束初始化，无需再次反初始化。", msgs(op("deinitialization", INIT, init)));
    }
}
