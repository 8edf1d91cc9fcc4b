/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PlugInRegistry;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Control;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A form page in memory. {@link #open} creates the plug-ins registered as "form.&lt;formid&gt;" (and a report's query plug-in, "report.&lt;formid&gt;"),
 * gives them the view and its model, and fires the opening events; afterwards {@link #click},
 * {@link #itemClick}, the model's setValue, {@link #invokeOperation} and the other drivers fire
 * what the client would. Everything the plug-ins ask the page to show is kept in public lists
 * and maps. A control is created on first use: of the type registered as
 * "control.&lt;formid&gt;.&lt;key&gt;" (or put in {@link #CONTROL_TYPES}), else an entry grid for an
 * entry, a control guessed from the usual key names (labels, images, tabs, list, report...), a
 * decimal edit for a decimal, a date edit for a date, and a basedata edit otherwise.
 */
public class FormView implements IFormView {
    /** Control classes by "formid.key" or by key, for controls the data cannot tell. */
    public static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();
    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "audit", "unaudit", "delete", "enable", "disable");
    private static final AtomicLong PAGES = new AtomicLong();
    /** Control types guessed from the usual key names. */
    private static final Map<String, Function<String, Control>> GUESSES = new LinkedHashMap<>();

    static {
        GUESSES.put("billlistap", BillList::new);
        GUESSES.put("reportlistap", ReportList::new);
        GUESSES.put("reportfilterap", ReportFilter::new);
        GUESSES.put("filtercontainerap", k -> new FilterContainer());
        GUESSES.put(".*filtergrid.*", FilterGrid::new);
        GUESSES.put(".*(entry|entity).*|detail", CardEntry::new);
        GUESSES.put("(lab|l_).*|.*(label|tips).*", Label::new);
        GUESSES.put("img.*|head|.*(image|picture).*", Image::new);
        GUESSES.put(".*tab_?|.*tabap|tb_.*", Tab::new);
        GUESSES.put(".*treeview.*", TreeView::new);
        GUESSES.put(".*progressbar.*", ProgressBar::new);
        GUESSES.put(".*advcon.*", AdvContainer::new);
        GUESSES.put(".*transfercontainer.*", TransferContainer::new);
        GUESSES.put(".*date", DateEdit::new);
    }

    protected FormShowParameter showParameter;
    protected BillModel model;
    protected IFormView parentView;
    protected final List<Object> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<Class<?>, Object> services = new HashMap<>();

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> notifications = new ArrayList<>();
    public final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    public final List<OperationResult> operationResults = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    public final List<Object[]> clientActions = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public Object returnData;
    public boolean closed;

    // ---- opening ----

    public static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return open(p, null);
    }

    /** Opens a bill of the form by primary key. */
    public static FormView open(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return open(p, null);
    }

    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    /** Custom parameter under which {@link #openImport} marks the page's model as importing. */
    public static final String IMPORT_PARAM = "__import__";

    /** Opens a new bill of the form as the host's import does: its model is importing before the data is created. */
    public static FormView openImport(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam(IMPORT_PARAM, true);
        return open(p, null);
    }

    /** Opens the form of the parameter as a child of the parent view (which may be null). */
    public static FormView open(FormShowParameter p, IFormView parent) {
        List<Object> created = PlugInRegistry.create("form." + p.getFormId());
        created.addAll(PlugInRegistry.create("report." + p.getFormId()));
        FormView view = p instanceof ReportShowParameter || created.stream().anyMatch(o -> o instanceof AbstractReportListDataPlugin) ? new ReportView()
                : p instanceof MobileListShowParameter ? new MobileListView()
                : p instanceof ListShowParameter ? new ListView()
                : p instanceof MobileFormShowParameter ? new MobileFormView()
                : new BillView();
        view.parentView = parent;
        view.plugins.addAll(created);
        view.initialize(p);
        return view;
    }

    /** Sets the view up for the parameter and fires the opening events on its plug-ins. */
    public void initialize(FormShowParameter p) {
        this.showParameter = p;
        if (p.getPageId() == null) {
            p.setPageId(p.getFormId() + "-" + PAGES.incrementAndGet());
        }
        if (parentView != null) {
            p.setParentPageId(parentView.getPageId());
            p.setParentFormId(parentView.getFormId());
        }
        if (plugins.isEmpty()) {
            plugins.addAll(PlugInRegistry.create("form." + p.getFormId()));
            if (this instanceof ReportView) {
                plugins.addAll(PlugInRegistry.create("report." + p.getFormId()));
            }
        }
        SessionManager.getCurrent().addView(this);
        model = new BillModel(getEntityId());
        model.setPageId(p.getPageId());
        model.setFromImport(p.getCustomParams().containsKey(IMPORT_PARAM));
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            plugin.setView(this);
            model.addDataModelChangeListener(plugin);
        }
        EventObject e = new EventObject(this);
        getFormPlugins().forEach(AbstractFormPlugin::initialize);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, p);
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelFormShowParameter() != null) {
                shownForms.add(pre.getCancelFormShowParameter());
            }
            closed = true;
            return;
        }
        GetEntityTypeEventArgs ge = new GetEntityTypeEventArgs(this, EntityMetadataCache.getDataEntityType(getEntityId()));
        getFormPlugins().forEach(plugin -> plugin.getEntityType(ge));
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId()
                : p instanceof MobileBillShowParameter ? ((MobileBillShowParameter) p).getPkId() : null;
        DynamicObject loaded = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (loaded != null) {
            model.createNewData(loaded);
        } else {
            model.createNewData(ge.getNewEntityType() == null ? BusinessDataServiceHelper.newDynamicObject(getEntityId()) : new DynamicObject(ge.getNewEntityType()));
            if (model.getDataEntity().getPkValue() == null) {
                model.getDataEntity().set("id", 0L); // a new bill's primary key is 0 until it is saved
            }
        }
        // the plug-ins register their listeners on a page that holds its data
        getFormPlugins().forEach(plugin -> plugin.registerListener(e));
        getFormPlugins().forEach(plugin -> {
            if (loaded != null) {
                plugin.afterLoadData(e);
            } else {
                plugin.afterCreateNewData(e);
            }
        });
        model.setDataChanged(false);
        if (closed) {
            return; // a page closed while its data was made is not bound
        }
        getFormPlugins().forEach(plugin -> plugin.beforeBindData(e));
        getFormPlugins().forEach(plugin -> plugin.afterBindData(e));
        if (controls.get("filtercontainerap") instanceof FilterContainer || this instanceof kd.bos.list.IListView) {
            filterContainerInit(getControl("filtercontainerap"));
        }
    }

    /**
     * The page's filter panel is set up: its common filter columns (the fields registered as
     * "filter.&lt;formid&gt;"; a field of a reference offers the referenced records) go to its init listeners.
     */
    protected FilterContainerInitEvent filterContainerInit(FilterContainer container) {
        FilterContainerInitEvent e = new FilterContainerInitEvent(container);
        for (String field : PlugInRegistry.getClassNames("filter." + getFormId())) {
            IDataEntityProperty ref = EntityMetadataCache.getDataEntityType(getEntityId()).getProperty(field.split("\\.")[0]);
            CommonFilterColumn column = ref instanceof DynamicComplexProperty ? new CommonBaseDataFilterColumn() : new CommonFilterColumn();
            column.setFieldName(field);
            if (ref instanceof DynamicComplexProperty && ((DynamicComplexProperty) ref).getComplexType() != null) {
                for (DynamicObject o : BusinessDataServiceHelper.load(((DynamicComplexProperty) ref).getComplexType().getName(), "id,name", null)) {
                    column.getComboItems().add(new ComboItem(new LocaleString(o.getString("name")), String.valueOf(o.getPkValue())));
                }
            }
            e.getCommonFilterColumns().add(column);
        }
        new ArrayList<>(container.getFilterContainerInitListeners()).forEach(l -> l.filterContainerInit(e));
        return e;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    public List<AbstractFormPlugin> getFormPlugins() {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (Object o : plugins) {
            if (o instanceof AbstractFormPlugin) {
                list.add((AbstractFormPlugin) o);
            }
        }
        return list;
    }

    // ---- what the view is ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    /** The form's entity: the one registered as "entity.<formid>" (e.g. a mobile form of a bill), else the form id. */
    @Override
    public String getEntityId() {
        List<String> entity = PlugInRegistry.getClassNames("entity." + showParameter.getFormId());
        return entity.isEmpty() ? showParameter.getFormId() : entity.get(0);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && showParameter.getParentPageId() != null) {
            parentView = SessionManager.getCurrent().getView(showParameter.getParentPageId());
        }
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public OperationStatus getStatus() {
        return showParameter.getStatus();
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) services.computeIfAbsent(type, t -> new PageCache(getPageId()));
        }
        if (type == IClientViewProxy.class) {
            return (T) services.computeIfAbsent(type, t -> new ClientViewProxy());
        }
        return (T) services.get(type);
    }

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    // ---- controls ----

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control c = createControl(k);
            c.setKey(key);
            c.setView(this);
            return c;
        });
    }

    protected Control createControl(String key) {
        Class<? extends Control> type = CONTROL_TYPES.getOrDefault(getFormId() + "." + key, CONTROL_TYPES.get(key));
        List<String> names = PlugInRegistry.getClassNames("control." + getFormId() + "." + key);
        try {
            if (type == null && !names.isEmpty()) {
                type = Class.forName(names.get(0)).asSubclass(Control.class);
            }
            if (type != null) {
                try {
                    return type.getConstructor(String.class).newInstance(key);
                } catch (NoSuchMethodException e) {
                    return type.getDeclaredConstructor().newInstance();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + key + " of " + getFormId(), e);
        }
        Object value = model == null ? null : model.getDataEntity().get(key);
        if (value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                || model != null && model.getDataEntity().getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            return new kd.bos.form.field.MulBasedataEdit(key);
        }
        if (value instanceof DynamicObjectCollection) {
            return new CardEntry(key);
        }
        for (Map.Entry<String, Function<String, Control>> guess : GUESSES.entrySet()) {
            if (key.matches(guess.getKey())) {
                return guess.getValue().apply(key);
            }
        }
        if (value instanceof java.math.BigDecimal || model != null && model.getDataEntity().getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.DecimalProp) {
            return new kd.bos.form.field.DecimalEdit(key);
        }
        return value instanceof Date ? new DateEdit(key) : new BasedataEdit(key);
    }

    @Override
    public Control getRootControl() {
        return getControl(getFormId());
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The page is rebuilt from the model on every read: nothing to redraw. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    // ---- messages ----

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirms.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showMessage(message, detail, null);
        confirms.add(listener);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(parameter.getFormId() + "-" + PAGES.incrementAndGet());
        }
        parameter.setParentPageId(getPageId());
        parameter.setParentFormId(getFormId());
        shownForms.add(parameter);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        clientActions.add(new Object[] {"sendFormAction", view.getPageId()});
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the page; the parent's plug-in named in the close callback hears it with the returned data, then the page is released. */
    @Override
    public void close() {
        closed = true;
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && getParentView() instanceof FormView) {
            ((FormView) getParentView()).closedCallBack(callBack, returnData);
        }
        EventObject e = new EventObject(this);
        getFormPlugins().forEach(plugin -> plugin.pageRelease(e));
    }

    // ---- drivers: what the client does ----

    /** The user closes the page (or confirms a picker): beforeClosed may cancel, else the page closes. */
    public boolean closeByUser() {
        kd.bos.form.events.BeforeClosedEvent e = new kd.bos.form.events.BeforeClosedEvent(this);
        getFormPlugins().forEach(plugin -> plugin.beforeClosed(e));
        if (e.isCancel()) {
            return false;
        }
        close();
        return true;
    }


    /** A child form shown with this callback closed and returned the data. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            if (callBack.getPlugin() == plugin || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    /** The user answers the last confirmation. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener l = confirms.get(confirms.size() - 1);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            if (l.getPlugin() == null || l.getPlugin() == plugin) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /** A click on a control: beforeClick (cancellable) then click on its listeners. */
    public void click(String key) {
        Control c = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            EventObject e = new EventObject(c);
            List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
            if (c instanceof kd.bos.form.field.TextEdit) {
                listeners.addAll(((kd.bos.form.field.TextEdit) c).getButtonClickListeners());
            }
            for (ClickListener l : listeners) {
                l.click(e);
            }
        }
    }

    /** A click on a toolbar item: itemClick on every item listener, then the item's operation, if any. */
    public void itemClick(String itemKey, String operationKey) {
        Set<ItemClickListener> done = new LinkedHashSet<>();
        for (Control c : new ArrayList<>(controls.values())) {
            for (ItemClickListener l : new ArrayList<>(c.getItemClickListeners())) {
                if (done.add(l)) {
                    l.itemClick(new ItemClickEvent(c, itemKey, operationKey));
                }
            }
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    public void itemClick(String itemKey) {
        itemClick(itemKey, ""); // an item without an operation has an empty operation key
    }

    /** A click on a hyperlink cell of a grid. */
    public void hyperLinkClick(String gridKey, String fieldName, int row) {
        AbstractGrid grid = getControl(gridKey);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** A click on a cell of a grid. */
    public void cellClick(String gridKey, String fieldKey, int row, boolean doubleClick) {
        AbstractGrid grid = getControl(gridKey);
        CellClickEvent e = new CellClickEvent(grid, fieldKey, row);
        for (CellClickListener l : new ArrayList<>(grid.getCellClickListeners())) {
            if (doubleClick) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
    }

    /** A click on a row of an entry. */
    public void entryRowClick(String entryKey, int row) {
        EntryGrid grid = getControl(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(e);
        }
    }

    /** A tab page of a tab control is selected. */
    public void tabSelected(String tabKey, String pageKey) {
        Tab tab = getControl(tabKey);
        tab.activeTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(tab, pageKey);
        for (TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** An event the client raises for a control (e.g. a keyboard shortcut). */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        getFormPlugins().forEach(plugin -> plugin.customEvent(e));
    }

    /** Opening the picker of a reference field: the listeners' filters come back in the event. */
    public BeforeF7SelectEvent beforeF7Select(String fieldKey, int row) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(fieldKey), row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        return e;
    }

    /** An import into this form: initImportData with every bill's source values. */
    public kd.bos.entity.datamodel.events.InitImportDataEventArgs initImport(List<Map<String, Object>> bills) {
        // an import also runs the plug-ins registered for imports into the form ("import.<formid>")
        for (Object o : PlugInRegistry.create("import." + getFormId())) {
            if (o instanceof AbstractFormPlugin && plugins.stream().noneMatch(p -> p.getClass() == o.getClass())) {
                ((AbstractFormPlugin) o).setView(this);
                model.addDataModelChangeListener((AbstractFormPlugin) o);
                plugins.add(o);
            }
        }
        kd.bos.entity.datamodel.events.InitImportDataEventArgs e = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(model, bills);
        getFormPlugins().forEach(plugin -> plugin.initImportData(e));
        return e;
    }

    /**
     * One imported bill: beforeImportData on its source values (which may cancel), then the model
     * takes the bound data entity (what the host's binder made of the values; new data when null)
     * and afterImportData runs.
     */
    public kd.bos.entity.datamodel.events.BeforeImportDataEventArgs importBill(Map<String, Object> source, DynamicObject bound) {
        model.createNewData();
        kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(model, source, null);
        getFormPlugins().forEach(plugin -> plugin.beforeImportData(e));
        if (!e.isCancel()) {
            if (bound != null) {
                model.createNewData(bound);
            }
            kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(model, source, null);
            getFormPlugins().forEach(plugin -> plugin.afterImportData(after));
            e.getCancelMessages().putAll(after.getCancelMessages());
            e.setCancel(after.isCancel());
        }
        return e;
    }

    /** The page's light analysis asks its data provider (registered as "qing.&lt;formid&gt;") for the page's fields. */
    public QingMeta qingMeta() {
        return qingProvider().getMeta(getPageId());
    }

    /** The page's light analysis asks its data provider for a page of rows, from row startRow (counted from 1). */
    public QingData qingData(int startRow, int limit) {
        return qingProvider().getData(getPageId(), startRow, limit);
    }

    private IQingDataProvider qingProvider() {
        return (IQingDataProvider) PlugInRegistry.create("qing." + getFormId()).get(0);
    }

    protected ListSelectedRowCollection getSelectedData() {
        return null;
    }

    /**
     * Runs a form operation: beforeDoOperation (cancellable), the entity operation for save,
     * submit, audit, unaudit, delete and for keys with registered operation plug-ins (on the
     * model's data entity, or on the selected rows of a list), then afterDoOperation. A saved
     * bill is read back from the store.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = "new".equals(operateKey) ? new New(this, option)
                : Set.of("submit", "audit", "unaudit", "enable", "disable").contains(operateKey) ? new kd.bos.entity.operate.StatusConvert(this, operateKey, option)
                : new FormOperate(this, operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedData());
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result;
        if (ENTITY_OPERATIONS.contains(operateKey) || !PlugInRegistry.getClassNames("op." + getEntityId() + "." + operateKey).isEmpty()) {
            result = runEntityOperation(operateKey, option);
        } else {
            result = new OperationResult();
            result.setSuccess(true);
        }
        operationResults.add(result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : getFormPlugins()) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected OperationResult runEntityOperation(String operateKey, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), new DynamicObject[] {data}, option);
        if (result.isSuccess() && !"delete".equals(operateKey) && data.getPkValue() != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.getPkValue(), getEntityId());
            if (stored != null) {
                model.createNewData(stored);
                showParameter.setStatus(OperationStatus.EDIT);
            }
        }
        return result;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Records what plug-ins send to the client through the proxy. */
    private class ClientViewProxy implements IClientViewProxy {
        @Override
        public void addAction(String name, Object param) {
            clientActions.add(new Object[] {name, param});
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            clientActions.add(new Object[] {key, method, args});
        }

        @Override
        public void preInvokeControlMethod(String key, String method, Object... args) {
            invokeControlMethod(key, method, args);
        }
    }
}
