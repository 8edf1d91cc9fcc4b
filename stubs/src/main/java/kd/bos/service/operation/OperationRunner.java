/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs an operation of an entity the way the host does. The classes registered under
 * "op.<entity>.<operation>" (plugins.properties) are created anew for each run: plug-ins
 * (AbstractOperationServicePlugIn) get their events in order; validators registered there (AbstractValidator)
 * run as the operation's own checks; an EntityOperateService among them
 * adds fields and validators and does the operation's work instead of the built-in effect.
 * Order: initialize, onPreparePropertys, onAddValidators, every validator on every data entity
 * (entities with an error or fatal error drop out), beforeExecuteOperationTransaction,
 * beginOperationTransaction, the effect (save stores, with the tracker rows of its links; submit, audit, unaudit set billstatus B, C, A
 * and store; save and submit give a bill without a number its code-rule number; audit records auditor and audit
 * date; enable, disable set "enable" 1, 0; delete removes; other keys nothing), endOperationTransaction,
 * afterExecuteOperationTransaction, onReturnOperation. The part from beginOperationTransaction to
 * endOperationTransaction is one transaction: an exception there rolls back what it wrote (store and SQL) and
 * fails the operation, its message going into the result.
 */
public final class OperationRunner {
    private OperationRunner() {
    }

    public static DynamicObject[] load(String entityNumber, Object[] ids) {
        if (ids == null || ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /** The operations under way on this thread: entity name and the ids of the records they work on. */
    private static final ThreadLocal<java.util.Deque<Object[]>> RUNNING = ThreadLocal.withInitial(java.util.ArrayDeque::new);

    /** Whether an operation under way on this thread works on this record. */
    public static boolean operatesOn(String entityNumber, Object pk) {
        for (Object[] op : RUNNING.get()) {
            if (op[0].equals(entityNumber) && ((Set<?>) op[1]).contains(ORM.key(pk))) {
                return true;
            }
        }
        return false;
    }

    public static OperationResult run(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject o : dataEntities == null ? new DynamicObject[0] : dataEntities) {
            ids.add(o == null ? null : ORM.key(o.getPkValue()));
        }
        RUNNING.get().push(new Object[] {entityNumber, ids});
        try {
            return runOperation(operationKey, entityNumber, dataEntities, option);
        } finally {
            RUNNING.get().pop();
        }
    }

    private static OperationResult runOperation(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        DynamicObject[] all = dataEntities == null ? new DynamicObject[0] : dataEntities;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<EntityOperateService> services = new ArrayList<>();
        List<AbstractValidator> registered = new ArrayList<>();
        for (Object o : PlugInRegistry.create("op." + entityNumber + "." + operationKey)) {
            if (o instanceof AbstractValidator) {
                registered.add((AbstractValidator) o);
            } else if (o instanceof AbstractOperationServicePlugIn) {
                plugIns.add((AbstractOperationServicePlugIn) o);
            } else if (o instanceof EntityOperateService) {
                services.add((EntityOperateService) o);
            }
        }
        MainEntityType type = entityType(entityNumber);
        // the operation's type ("optype.<entity>.<operation>=save"), the key itself when none is registered
        List<String> typeNames = PlugInRegistry.getClassNames("optype." + entityNumber + "." + operationKey);
        String opType = typeNames.isEmpty() ? operationKey : typeNames.get(0);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.setOperateKey(operationKey);
            p.setOperateType(opType);
            p.setOption(opt);
            p.setOperationResult(result);
            p.setBillEntityType(type);
            p.initialize(new InitOperationArgs(operationKey));
        }
        List<String> fieldKeys = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>(registered);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onPreparePropertys(new PreparePropertysEventArgs(fieldKeys));
        }
        for (EntityOperateService s : services) {
            s.prepare(fieldKeys, validators);
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(validators, all);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onAddValidators(addArgs);
        }

        ExtendedDataEntity[] ext = new ExtendedDataEntity[all.length];
        for (int i = 0; i < all.length; i++) {
            ext[i] = new ExtendedDataEntity(all[i], i, 0);
        }
        Set<Integer> failed = new HashSet<>();
        List<AbstractValidator> ordered = new ArrayList<>(validators);
        ordered.sort(Comparator.comparing(AbstractValidator::getValidatePriority));
        try {
            validate(ordered, ext, entityNumber, operationKey, opt, result, failed);
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < all.length; i++) {
            if (!failed.contains(i)) {
                passed.add(all[i]);
            }
        }
        DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
        boolean ok = failed.isEmpty();
        if (objs.length > 0) {
            try {
                if ("save".equals(opType) || "submit".equals(opType)) {
                    newIds(objs);
                }
                // what each entity holds now, so audit/unaudit keep what commands stored meanwhile
                Map<DynamicObject, Map<String, String>> loaded = new IdentityHashMap<>();
                for (DynamicObject o : objs) {
                    loaded.put(o, snapshot(o));
                }
                // the bills the operation works on, by id (as the host lists them before the transaction)
                for (ExtendedDataEntity x : validExt(ext, failed)) {
                    result.getBillNos().put(x.getDataEntity().getPkValue(), String.valueOf(x.getBillNo()));
                }
                BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objs);
                before.setValidExtDataEntities(validExt(ext, failed));
                for (AbstractOperationServicePlugIn p : plugIns) {
                    p.beforeExecuteOperationTransaction(before);
                    if (before.isCancel()) {
                        break;
                    }
                }
                if (before.isCancel()) {
                    ok = false;
                    result.setMessage(before.getCancelMessage());
                    if (before.getCancelMessage() != null) {
                        result.addErrorInfo(new OperateErrorInfo("", before.getCancelMessage(), ErrorLevel.Error, null));
                    }
                    objs = new DynamicObject[0];
                } else {
                    objs = before.getDataEntities();
                    // the transaction: what it wrote is rolled back when it fails
                    try (TXHandle tx = TX.required()) {
                        try {
                            objs = transaction(operationKey, opType, entityNumber, objs, plugIns, services, loaded, result);
                        } catch (RuntimeException e) {
                            tx.markRollback();
                            throw e;
                        }
                        ok &= services.stream().allMatch(s -> s.getOperationResult().isSuccess());
                    }
                    for (DynamicObject o : objs) {
                        result.getSuccessPkIds().add(o.getPkValue());
                        if (o.containsProperty("billno")) {
                            result.getBillNos().put(o.getPkValue(), o.getString("billno"));
                        }
                    }
                    AfterOperationArgs after = new AfterOperationArgs(operationKey, objs);
                    for (AbstractOperationServicePlugIn p : plugIns) {
                        p.afterExecuteOperationTransaction(after);
                    }
                }
            } catch (RuntimeException e) {
                return fail(result, e);
            }
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(operationKey, objs);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.onReturnOperation(ret);
        }
        // errors the plug-ins report in the result (warnings aside) fail the operation too
        ok &= result.getAllErrorInfo().stream().allMatch(i -> ErrorLevel.Warning.name().equals(i.getLevel()));
        result.setSuccess(ok && result.isSuccess());
        return result;
    }

    /** beginOperationTransaction, the operation's effect and endOperationTransaction; gives the entities worked on. */
    private static DynamicObject[] transaction(String operationKey, String opType, String entityNumber, DynamicObject[] objs,
            List<AbstractOperationServicePlugIn> plugIns, List<EntityOperateService> services,
            Map<DynamicObject, Map<String, String>> loaded, OperationResult result) {
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, objs);
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.beginOperationTransaction(begin);
        }
        objs = begin.getDataEntities();
        // new entities count as stored only once the transaction has ended
        List<DynamicObject> fresh = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (!o.getDataEntityState().getFromDatabase()) {
                fresh.add(o);
            }
        }
        if (!begin.isCancelOperation()) {
            if (services.isEmpty()) {
                effect(opType, entityNumber, objs, loaded);
            } else {
                for (EntityOperateService s : services) {
                    s.execute(objs);
                    // what the service reports (failure, errors) is the operation's result
                    result.getAllErrorInfo().addAll(s.getOperationResult().getAllErrorInfo());
                }
            }
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, objs);
        fresh.forEach(o -> o.getDataEntityState().setFromDatabase(false));
        for (AbstractOperationServicePlugIn p : plugIns) {
            p.endOperationTransaction(end);
        }
        fresh.forEach(o -> o.getDataEntityState().setFromDatabase(o.getPkValue() != null
                && ORM.create().load(entityNumber, o.getPkValue()) != null));
        return objs;
    }

    private static void validate(List<AbstractValidator> validators, ExtendedDataEntity[] ext, String entityNumber,
            String operationKey, OperateOption opt, OperationResult result, Set<Integer> failed) {
        for (AbstractValidator v : validators) {
            v.setEntityKey(entityNumber);
            v.setOperateKey(operationKey);
            v.setOption(opt);
            v.setDataEntities(ext);
            v.setValidateContext(new ValidateContext(operationKey, entityType(entityNumber), result.getValidateResult()));
            v.initializeConfiguration();
            v.validate();
            if (!v.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(v.getValidateResult());
            }
            for (ValidationErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
                if (!ErrorLevel.Warning.name().equals(info.getLevel())) {
                    failed.add(info.getDataEntityIndex());
                }
            }
        }
    }

    /** New bills get their id before the transaction, as the host gives it. */
    private static void newIds(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Object pk = o.getPkValue();
            if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
                o.set("id", DB.genGlobalLongId());
            }
        }
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.getSuccessPkIds().clear();
        String msg = e.getMessage() == null ? e.toString() : e.getMessage();
        result.setMessage(msg);
        result.addErrorInfo(new OperateErrorInfo("", msg, ErrorLevel.FatalError, null));
        return result;
    }

    private static MainEntityType entityType(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<ExtendedDataEntity> validExt(ExtendedDataEntity[] ext, Set<Integer> failed) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < ext.length; i++) {
            if (!failed.contains(i)) {
                list.add(ext[i]);
            }
        }
        return list;
    }

    /** The operation's own effect. */
    private static void effect(String operationKey, String entityNumber, DynamicObject[] objs, Map<DynamicObject, Map<String, String>> loaded) {
        if (objs.length == 0) {
            return;
        }
        switch (operationKey) {
            case "save":
                codeRuleNumbers(entityNumber, objs);
                SaveServiceHelper.save(objs);
                kd.bos.servicehelper.botp.BFTrackerServiceHelper.saveTracker(entityNumber, objs);
                break;
            case "submit":
                codeRuleNumbers(entityNumber, objs);
                status(objs, BillStatus.B);
                break;
            case "audit":
                keepStored(objs, BillStatus.C, loaded);
                break;
            case "unaudit":
                keepStored(objs, BillStatus.A, loaded);
                break;
            case "enable":
            case "disable":
                for (DynamicObject o : objs) {
                    o.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                SaveServiceHelper.save(objs);
                break;
            case "delete":
                Object[] ids = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", ids)});
                break;
            default:
                break;
        }
    }

    /** A bill saved without a number gets one from its entity's code rule (the bill number field, "number" of base data). */
    private static void codeRuleNumbers(String entityNumber, DynamicObject[] objs) {
        MainEntityType type = entityType(entityNumber);
        String field = type instanceof kd.bos.entity.BillEntityType ? ((kd.bos.entity.BillEntityType) type).getBillNo() : "number";
        for (DynamicObject o : objs) {
            if (o.getString(field) != null && !o.getString(field).trim().isEmpty()) {
                continue;
            }
            Object org = o.containsProperty("org") ? o.get("org") : null;
            org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            kd.bos.coderule.api.CodeRuleInfo rule = kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getCodeRule(entityNumber, o,
                    org == null ? null : String.valueOf(org));
            if (rule != null) {
                o.set(field, kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(rule, o));
            }
        }
    }

    private static void status(DynamicObject[] objs, BillStatus status) {
        for (DynamicObject o : objs) {
            // base data keep their status in "status", bills in "billstatus"
            o.set(o.containsProperty("status") && !o.containsProperty("billstatus") ? "status" : "billstatus", status.name());
        }
        SaveServiceHelper.save(objs);
    }

    private static Map<String, String> snapshot(DynamicObject o) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            m.put(e.getKey(), print(e.getValue()));
        }
        return m;
    }

    /** A value as text: entry rows with their own values, references by entity and id. */
    private static String print(Object v) {
        if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                sb.append(snapshot(row)).append(';');
            }
            return sb.append(']').toString();
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getDynamicObjectType().getName() + "#" + ((DynamicObject) v).getPkValue() : String.valueOf(v);
    }

    /** The current user, as stored (bos_user). */
    private static DynamicObject auditor() {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        DynamicObject user = ORM.create().load("bos_user", userId);
        if (user == null) {
            user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
            user.set("id", userId);
        }
        return user;
    }

    /**
     * Audit and unaudit write only the fields the operation changed (as the host writes changed fields):
     * what a command stored on its own copy of the bill meanwhile stays.
     */
    private static void keepStored(DynamicObject[] objs, BillStatus status, Map<DynamicObject, Map<String, String>> loaded) {
        List<DynamicObject> merged = new ArrayList<>();
        for (DynamicObject o : objs) {
            Map<String, String> was = loaded.get(o);
            DynamicObject stored = was == null ? null : kd.bos.orm.ORM.create().load(o.getDynamicObjectType().getName(), o.getPkValue());
            boolean baseData = o.containsProperty("status") && !o.containsProperty("billstatus");
            o.set(baseData ? "status" : "billstatus", status.name());
            if (status == BillStatus.C && !baseData) {
                // the audit also records who audited the bill and when
                o.set("auditor", auditor());
                o.set("auditdate", new java.util.Date());
            }
            if (stored == null) {
                merged.add(o);
                continue;
            }
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                if (!print(e.getValue()).equals(was.get(e.getKey())) || !stored.getValues().containsKey(e.getKey())) {
                    stored.set(e.getKey(), e.getValue());
                }
            }
            merged.add(stored);
        }
        SaveServiceHelper.save(merged.toArray(new DynamicObject[0]));
    }
}
