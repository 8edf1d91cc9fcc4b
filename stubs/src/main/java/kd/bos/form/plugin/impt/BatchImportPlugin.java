/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.plugin.impt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The import page of a bill: reads the files into the context's queues, bills are matched by key fields. */
public class BatchImportPlugin extends AbstractFormPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public ImportContext getContext() {
        return ctx;
    }

    /**
     * The host's import of files into a bill: the bill's import plug-in (registered as
     * "import.&lt;formid&gt;", else this plain one) reads the files into bills (resolveExcel). The bills
     * of a file go, in batches of its batch size when it forces batches (else all together), through a
     * page of the form in import mode: initImportData, then per bill beforeImportData, its values bound
     * to the stored bill its key fields find (else a new one) and afterImportData. The bills not
     * cancelled are saved, with the import's type (option "importtype", else "new") as the operation's
     * option variable; rejections and save errors go to the file's log at the bill's first row.
     */
    public static ImportContext importFiles(String formId, List<String> urls, Map<String, Object> option) {
        ImportContext ctx = new ImportContext(formId, urls, option);
        BatchImportPlugin reader = PlugInRegistry.create("import." + formId).stream().filter(BatchImportPlugin.class::isInstance)
                .map(BatchImportPlugin.class::cast).findFirst().orElseGet(BatchImportPlugin::new);
        reader.setContext(ctx);
        reader.resolveExcel();
        int size = reader.isForceBatch() ? reader.getBatchImportSize() : Integer.MAX_VALUE;
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> bills = new ArrayList<>();
            ctx.getDataQueue(url).drainTo(bills);
            bills.removeIf(b -> b.getData() == null || b.getData().isEmpty());
            for (int from = 0; from < bills.size(); from += size) {
                importBatch(reader, url, bills.subList(from, Math.min(bills.size(), from + size)));
            }
        }
        return ctx;
    }

    private static void importBatch(BatchImportPlugin reader, String url, List<ImportBillData> batch) {
        FormView view = FormView.openImport(reader.ctx.getBillFormId());
        List<Map<String, Object>> sources = new ArrayList<>();
        batch.forEach(b -> sources.add(b.getData()));
        Map<Integer, List<String>> rejected = view.initImport(sources).getCancelMessages();
        List<DynamicObject> bound = new ArrayList<>();
        List<ImportBillData> boundFrom = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            List<String> messages = rejected.containsKey(i) ? rejected.get(i) : new ArrayList<>();
            if (messages.isEmpty()) {
                try {
                    BeforeImportDataEventArgs e = view.importBill(sources.get(i), bind(view.getEntityId(), batch.get(i).getData(), reader.getDefaultKeyFields()));
                    if (e.isCancel()) {
                        messages.add(e.getCancelMessage() != null ? e.getCancelMessage() : String.valueOf(e.getCancelMessages()));
                    } else {
                        bound.add(view.getModel().getDataEntity());
                        boundFrom.add(batch.get(i));
                    }
                } catch (RuntimeException ex) {
                    messages.add(ex.getMessage());
                }
            }
            int row = batch.get(i).getStartIndex();
            messages.forEach(m -> reader.ctx.getLogger(url).log(row, m).fail());
        }
        if (!bound.isEmpty()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("importtype", String.valueOf(reader.ctx.getOption().getOrDefault("importtype", "new")));
            OperationResult result = OperationServiceHelper.executeOperate("save", view.getEntityId(), bound.toArray(new DynamicObject[0]), option);
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                reader.ctx.getLogger(url).log(boundFrom.get(Math.max(0, Math.min(info.getDataEntityIndex(), boundFrom.size() - 1))).getStartIndex(), info.getMessage()).fail();
            }
        }
    }

    /** What the host's binder makes of a bill's values: the stored bill its key fields find, else a new one, with the values set. */
    private static DynamicObject bind(String entity, JSONObject data, String keyFields) {
        List<QFilter> keys = new ArrayList<>();
        for (String key : keyFields.split(",")) {
            if (data.get(key.trim()) != null) {
                keys.add(new QFilter(key.trim(), "=", data.get(key.trim())));
            }
        }
        DynamicObject[] found = keys.isEmpty() ? new DynamicObject[0] : BusinessDataServiceHelper.load(entity, "", keys.toArray(new QFilter[0]));
        DynamicObject bill = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(entity);
        fill(bill, data);
        return bill;
    }

    /** Sets the values on the object: an entry's rows, a reference by the fields that find the referenced record (when its entity is known), the rest as given; the id stays the binder's. */
    private static void fill(DynamicObject target, JSONObject values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            IDataEntityProperty p = target.getDynamicObjectType().getProperty(v.getKey());
            if (v.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) v.getValue()) {
                    fill(target.getDynamicObjectCollection(v.getKey()).addNew(), (JSONObject) row);
                }
            } else if (v.getValue() instanceof JSONObject) {
                if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
                    List<QFilter> by = new ArrayList<>();
                    ((JSONObject) v.getValue()).forEach((k, value) -> by.add(new QFilter(k, "=", value)));
                    DynamicObject[] refs = BusinessDataServiceHelper.load(((DynamicComplexProperty) p).getComplexType().getName(), "", by.toArray(new QFilter[0]));
                    target.set(v.getKey(), refs.length > 0 ? refs[0] : null);
                }
            } else if (!"id".equals(v.getKey())) {
                target.set(v.getKey(), v.getValue());
            }
        }
    }

    /**
     * Reads every file of the context as the host's import template: row 0 "name # entity", row 2 the
     * field keys, row 3 their labels, the bills from row 4 on (a row whose head cells are empty goes
     * on with the bill above it).
     */
    protected void resolveExcel() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                new ExcelReader().read(in, new SheetHandler() {
                    private Map<Integer, String> names;
                    private ImportEntityMapping mapping;
                    private ParsedRow prev;
                    private JSONObject bill;
                    private int start;

                    @Override
                    public void handleRow(ParsedRow row) {
                        if (row.getRowNum() == 2) {
                            names = row.getData();
                        } else if (row.getRowNum() == 3) {
                            mapping = ImportEntityMapping.create(type, names, row.getData(), ctx.getOption());
                        } else if (row.getRowNum() > 3 && !row.isEmpty()) {
                            if (!mapping.isSameOne(prev, row.getData())) {
                                endDocument();
                                bill = new JSONObject();
                                start = row.getRowNum();
                            }
                            mapping.push(prev, row, bill).forEach(m -> ctx.getLogger(url).log(row.getRowNum(), m));
                            prev = row;
                        }
                    }

                    @Override
                    public void endDocument() {
                        if (bill != null) {
                            ctx.addBillData(url, new ImportBillData(bill, start, prev.getRowNum()));
                        }
                    }
                });
            } catch (Exception e) {
                ctx.getLogger(url).log(0, e);
            } finally {
                ctx.setResolveComplete(url);
            }
        }
    }

    /** The head fields of the bill that can match imported bills to stored ones. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(ctx.getBillFormId()).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
            }
        }
        return items;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }
}
