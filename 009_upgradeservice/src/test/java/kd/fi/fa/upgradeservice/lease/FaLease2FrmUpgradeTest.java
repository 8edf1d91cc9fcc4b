package kd.fi.fa.upgradeservice.lease;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.test.FaSeed009;
import org.junit.jupiter.api.Test;

/** Rows F36-F38: lease amounts brought onto change bills, clear bills and financial cards. */
class FaLease2FrmUpgradeTest extends FaSeed009 {
    @Test
    void clearBillUpgradeWritesTheLeaseAmountsOfTheTerminatedContract() {
        sql("insert into t_fa_assetbook (fid, forgid) values (1, 100), (2, 100)");
        sql("insert into t_fa_lease_contract_new (fid, fleaseliaboribalance, fleaseliabbalance) values (501, 1000, 800), (502, null, 300)");
        sql("insert into t_fa_clrbill (fid, forgid, fclearsource, fsourcebillid) values (11, 100, 'LEASE_TERMINATION', 501), "
                + "(12, 100, 'LEASE_TERMINATION', 502), (13, 100, 'LEASE_TERMINATION', 999), (14, 100, 'DISPATCH', 501)");
        sql("insert into t_fa_clrbillentry_d (fid, frealcardid) values (11, 1), (11, 2), (12, 3), (13, 4), (14, 5)");
        UpgradeResult r = upgrade("FaLease2Frm4ClearBillUpgradeService", true);
        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertEquals(List.of(List.of(11L, "1000", "800", "200"), List.of(11L, "1000", "800", "200"), List.of(12L, "0", "300", "-300")),
                rows("select fid, fleasedebtorigin, fleasedebtpresent, fnoconfirmfincost from t_fa_clrbillentry_d where fleasedebtorigin is not null order by frealcardid"));
        assertEquals(2, rows("select fid from t_fa_clrbillentry_d where fleasedebtorigin is null").size());
    }
}
