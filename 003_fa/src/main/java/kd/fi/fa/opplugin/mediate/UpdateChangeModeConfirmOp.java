/*
 * Writes the change mode chosen on the submitted entity into fchangemodeid for every
 * t_fa_rpt_mediate row whose fid is in a caller-supplied id set. The ids arrive as a
 * Base64-serialized Set<Long> in the operation variable "ids". The update runs inside the
 * operation transaction on the "fa" route.
 */
package kd.fi.fa.opplugin.mediate;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class UpdateChangeModeConfirmOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // changemode is loaded here because beginOperationTransaction reads its id.
        fieldKeys.add("changemode");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        String ids = variables.get("ids");
        Set<Long> idSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(ids);
        // Only the first entity's change mode is used, so every listed row gets the same value.
        DynamicObject dataEntity = e.getDataEntities()[0];
        long changeModeId = dataEntity.getDynamicObject("changemode").getLong("id");
        SqlBuilder sqlBuilder = new SqlBuilder(); // update t_fa_rpt_mediate set fchangemodeid where fid in (ids)
        sqlBuilder.append("UPDATE t_fa_rpt_mediate SET ");
        sqlBuilder.append("fchangemodeid=?", new Object[]{changeModeId});
        sqlBuilder.append(" where ");
        // appendIn builds the fid IN condition from the elements of the deserialized set.
        sqlBuilder.appendIn("fid ", idSet.toArray());
        DB.execute(DBRoute.of("fa"), sqlBuilder);
    }
}
