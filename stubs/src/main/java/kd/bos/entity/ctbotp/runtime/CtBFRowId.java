/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.ctbotp.runtime;

import java.util.Objects;

/** A row of a bill in some tenant and account. */
public class CtBFRowId {
    private final String tenantId;
    private final String accountId;
    private final String entityNumber;
    private final Long billId;

    public CtBFRowId(String tenantId, String accountId, String entityNumber, Long billId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getTenantId() { return tenantId; }
    public String getAccountId() { return accountId; }
    public String getEntityNumber() { return entityNumber; }
    public Long getBillId() { return billId; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CtBFRowId)) {
            return false;
        }
        CtBFRowId r = (CtBFRowId) o;
        return Objects.equals(tenantId, r.tenantId) && Objects.equals(accountId, r.accountId)
                && Objects.equals(entityNumber, r.entityNumber) && Objects.equals(billId, r.billId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId, entityNumber, billId);
    }
}
