/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;

/** Table ids of the tracker (t_botp_billtracker), see TableDefine. */
public class ConvertDataService {
    public TableDefine loadTableDefine(String entityNumber, String tableName) {
        return TableDefine.of(entityNumber, tableName);
    }

    public TableDefine loadTableDefine(Long tableId) {
        return TableDefine.byId(tableId);
    }
}
