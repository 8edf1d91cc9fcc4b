/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private static final java.util.Map<String, Long> IDS = new java.util.concurrent.ConcurrentHashMap<>();
    private final String entityNumber;
    private final String tableName;

    public TableDefine(String entityNumber, String tableName) {
        this.entityNumber = entityNumber;
        this.tableName = tableName;
    }

    /** The table of an entity (or entry); each gets an id of its own on first use. */
    public static TableDefine of(String entityNumber, String tableName) {
        return new TableDefine(entityNumber, tableName);
    }

    /** The table given the id; null when no table has it. */
    public static TableDefine byId(Long tableId) {
        for (java.util.Map.Entry<String, Long> e : IDS.entrySet()) {
            if (e.getValue().equals(tableId)) {
                String[] k = e.getKey().split("/", 2);
                return new TableDefine(k[0], k[1]);
            }
        }
        return null;
    }

    public String getEntityNumber() { return entityNumber; }
    public String getTableName() { return tableName; }

    public Long getTableId() {
        return IDS.computeIfAbsent(entityNumber + "/" + tableName, k -> kd.bos.db.DB.genGlobalLongId());
    }

}
