package kd.fi.fa.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaQFilter;
import kd.sdk.annotation.SdkDeprecated;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * 对象本地缓存
     */
    private final Map<String, Object> objLocalCache = new HashMap<>();

    long curTime = 0L;


    /**
     * Removes the field, book and physical rows linked to one deleted change row. The key picks
     * the column prefix: main_changebillentry reads the m_ columns, any other key reads the o_
     * columns.
     */
    private void deleteRow(String key, DynamicObject deleteEntry, IDataModel model) {
        String realCardName;
        String depreuseName;
        boolean isIncludeBook = "main_changebillentry".equals(key);
        if (isIncludeBook) {
            realCardName = "m_realcard";
            depreuseName = "m_depreuse";
        } else {
            realCardName = "o_realcard";
            depreuseName = "o_depreuse";
        }

        if (deleteEntry != null) {
            DynamicObject realCard = deleteEntry.getDynamicObject(realCardName);
            if (realCard != null) {
                DynamicObject depreuse = deleteEntry.getDynamicObject(depreuseName);
                long realCardId = realCard.getLong("id");
                long depreuseId = depreuse.getLong("id");
                //用于记录待删除字段分录行
                List<Integer> fieldEntryDeleteSeq = new ArrayList<>(2);
                boolean fieldEntrySurplusRealCard = false;
                DynamicObjectCollection fieldentries = model.getEntryEntity("fieldentry");
                if (fieldentries != null) {
                    for (DynamicObject fieldentry : fieldentries) {
                        DynamicObject curRealCard = fieldentry.getDynamicObject("realcard1");
                        DynamicObject curDepreuse = fieldentry.getDynamicObject("depreuse1");
                        // A field row without a depreciation use keeps id 0, so it matches only a
                        // deleted entry whose use id is also 0.
                        long curDepreuseId = 0L;
                        long curRealCardId = curRealCard.getLong("id");
                        if (curDepreuse != null) {
                            curDepreuseId = curDepreuse.getLong("id");
                        }
                        //先看realcardId是否相等，如果不相等，也没有继续获取depreuseId的必要
                        if (curRealCardId == realCardId) {
                            // A field row counts as a match only when both the card and the
                            // depreciation use agree. The same card under another use marks the
                            // card as still in use.
                            if (curDepreuseId == depreuseId) {
                                //当前的字段行需要删除
                                fieldEntryDeleteSeq.add(fieldentry.getInt("seq") - 1);
                            } else {
                                //字段分录还有除了本次需要删除的另外一行，会影响到实物分录的删除判断
                                fieldEntrySurplusRealCard = true;
                            }
                        }
                    }
                }
                //用于记录待删除的实物分录行，通常不存在相同的实物卡片和使用用途，使用变量而非集合
                DynamicObjectCollection realentryEntries = model.getEntryEntity("realentry");
                int realEntryDeleteSeq = -1;
                if (realentryEntries != null) {
                    for (DynamicObject fieldentry : realentryEntries) {
                        DynamicObject curRealCard = fieldentry.getDynamicObject("realcard");
                        long curRealCardId = curRealCard.getLong("id");
                        if (curRealCardId == realCardId) {
                            // If several physical rows hold the same card, the last one wins.
                            realEntryDeleteSeq = fieldentry.getInt("seq") - 1;
                        }
                    }
                }
                // The current realentry row is set before anything is deleted. It stays -1 when no
                // row holds the card.
                getModel().setEntryCurrentRowIndex("realentry", realEntryDeleteSeq);
                //只有账套分录的值是唯一的
                int finEntryDeleteSeq = -1;
                DynamicObjectCollection finEntries = model.getEntryEntity("finentry");
                if (finEntries != null) {
                    for (DynamicObject finEntry : finEntries) {
                        DynamicObject curDepreuse = finEntry.getDynamicObject("depreuse");
                        long curDepreuseId = curDepreuse.getLong("id");
                        if (curDepreuseId == depreuseId) {
                            // Only one finentry row per depreciation use is expected, so the last
                            // match is the one deleted.
                            finEntryDeleteSeq = finEntry.getInt("seq") - 1;
                        }
                    }
                }

                //删除关联的字段分录、账簿分录和实物分录行
                if (fieldEntryDeleteSeq.size() > 0) {
                    // All row indexes are collected before any deletion and removed in a single
                    // call, so deleting one field row cannot shift the indexes of the others.
                    model.deleteEntryRows("fieldentry", fieldEntryDeleteSeq.stream().mapToInt(Integer::valueOf).toArray());
                }
                if (finEntryDeleteSeq != -1) {
                    model.deleteEntryRow("finentry", finEntryDeleteSeq);
                }
                // The physical card row stays while fieldentry still holds the same card under
                // another depreciation use. It is removed only when every field row of that card
                // was deleted here.
                if (!fieldEntrySurplusRealCard && realEntryDeleteSeq != -1) {
                    model.deleteEntryRow("realentry", realEntryDeleteSeq);
                    getPageCache().remove("cacherealcardopration");
                }
            } else {
                // A deleted row with no physical card still clears the card-operation cache.
                getPageCache().remove("cacherealcardopration");
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
    }


    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Each branch reads only the first entry of the change set. The style branch below uses
        // all of them.
        ChangeData changeData = e.getChangeSet()[0];
        if ("changetype".equalsIgnoreCase(property)) {
            setDefaultChangeItem(changeData);
            setBizDateRange();
            // 是否显示“租入资产变更类型”
            setVisible4UsufructAssetsChg(false);
            // Changing the change type clears both change entries and re-enables the
            // adjust-depreciation columns.
            getModel().deleteEntryData("main_changebillentry");
            getModel().deleteEntryData("other_changebillentry");
            getView().setEnable(true, -1, "m_isadjustdepre");
            getView().setEnable(true, -1, "o_isadjustdepre");
        } else if ("m_realcard".equalsIgnoreCase(property)) {
            // 实物卡片的改变在此不做处理
        } else if ("org".equalsIgnoreCase(property)) {
            orgPropertyChanged(changeData);
            // 设置主账簿当前期间的缓存
            setMainBookCurPeriodCache();
        } else if ("changeitem".equalsIgnoreCase(property)) {
            // 创建类型为系统工作量法转预计总工作量法时，不需要“变更项目”校验
            DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
            // For the system workload-to-estimated-workload change type, the selected change items
            // are not validated.
            if (!FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
                validateChangeItems();
            }
            // Dynamic entry fields are hidden first, so changeItemAction starts from a hidden
            // state.
            initFiledStatus();
            changeItemAction(changeData);
        } else {
            log.info("未实现的属性改变： " + property);

            // A missing changeNo cache entry parses as false.
            boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
            List<DynamicObject> changeDataEntities = Arrays.stream(e.getChangeSet())
                    .map(RowDataEntity::getDataEntity)
                    .collect(Collectors.toList());

            // The prefix picks the grid: m_ properties style the main entry, o_ properties the
            // other entry.
            if (property.startsWith("m_")) {
                EntryGrid mainEntryGrid = getControl("main_changebillentry");
                FaChangeBillUtil.setEntryCellStyleChange(
                        changeNo,
                        false,
                        getModel(),
                        mainEntryGrid,
                        "changeitem",
                        "main_changebillentry",
                        "m_",
                        changeDataEntities,
                        property);
            }

            if (property.startsWith("o_")) {
                EntryGrid otherEntryGrid = getControl("other_changebillentry");
                FaChangeBillUtil.setEntryCellStyleChange(
                        changeNo,
                        false,
                        getModel(),
                        otherEntryGrid,
                        "changeitem",
                        "other_changebillentry",
                        "o_",
                        changeDataEntities,
                        property);
            }
        }
    }

    private Set<Object> getChangeItems() {
        DynamicObjectCollection changeItems = (DynamicObjectCollection) getModel().getValue("changeitem");
        // The set drops a change item selected twice.
        Set<Object> selectItems = new HashSet<>();
        for (DynamicObject dataBody : changeItems) {
            DynamicObject item = dataBody.getDynamicObject("fbasedataid");
            selectItems.add(item.getPkValue());
        }
        return selectItems;
    }

    private void validateChangeItems() {
        Set<Object> changeItems = getChangeItems();
        ChangeItemSelectValidator.validate(changeItems);
    }

    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The time is recorded for every callback, including ones that return nothing.
        curTime = System.currentTimeMillis();
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // A dialog closed without a selection returns null and changes nothing.
        if (returnData == null) {
            return;
        }
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardf7")
                || StringUtils.equalsIgnoreCase(evt.getActionId(), "callbackrealcardform")) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
                // The flag is set while the selected cards are inserted. It is removed afterwards
                // even when nothing was selected.
                getPageCache().put("cacherealcardf7flag", "1");
                if (returnDataList.size() > 0) {
                    List<Long> realCardPKSet = getReturnCardPKSet(returnDataList);
                    insertSelectRow(realCardPKSet, null);
                    boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
                    EntryGrid mainEntryGrid = getControl("main_changebillentry");
                    EntryGrid otherEntryGrid = getControl("other_changebillentry");
                    // Both grids are restyled as a whole after insertion, with no single changed
                    // property.
                    FaChangeBillUtil.setEntryCellStyleChange(
                            changeNo,
                            true,
                            getModel(),
                            mainEntryGrid,
                            "changeitem",
                            "main_changebillentry",
                            "m_",
                            null,
                            null);
                    FaChangeBillUtil.setEntryCellStyleChange(
                            changeNo,
                            true,
                            getModel(),
                            otherEntryGrid,
                            "changeitem",
                            "other_changebillentry",
                            "o_",
                            null,
                            null);
                }
                getPageCache().remove("cacherealcardf7flag");
            }
        } else {
            log.info("else方法");
        }
    }

    private List<Long> getReturnCardPKSet(ListSelectedRowCollection selectList) {
        List<Long> realCardIds = new ArrayList<>();
        for (ListSelectedRow row : selectList) {
            // Each selected primary key is cast to Long.
            realCardIds.add((Long) row.getPrimaryKeyValue());
        }
        return realCardIds;
    }

    private void showRealCard() {
        ListShowParameter para = ShowFormHelper.createShowListForm("fa_card_real_base", true);
        // This action id is one of the two handled in closedCallBack.
        para.setCloseCallBack(new CloseCallBack(this, "callbackrealcardform"));
        List<QFilter> filterList = getSelectFilter();
        if (filterList != null && filterList.size() > 0) {
            para.setListFilterParameter(new ListFilterParameter(filterList, null));
        }
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // 使用实物卡片的F7列表界面
        para.setFormId("fa_realcard_listf7");
        getView().showForm(para);
    }

    /**
     * 获取实物卡片选择过滤条件，主要过滤已存在明细、不同组织的实物卡片、变更部门未审核不能选择
     *
     * @return 过滤条件
     */
    private List<QFilter> getSelectFilter() {
        IDataModel model = getModel();
        List<QFilter> rangeFilterList = new ArrayList<>();
        // 1.已经选中过的不需要展示
        Set<Object> realCardIds = new HashSet<>();
        // Only cards already in the main entry are left out of the selection list.
        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", null);
        realCardIds.addAll(mRealCardIds);
        if (realCardIds.size() > 0) {
            rangeFilterList.add(new QFilter("id", QCP.not_in, realCardIds));
        }
        // 2.变更单以组织为维度.展示自己组织下的实物卡片
        long orgId = (long) model.getValue("org_id");
        rangeFilterList.add(new QFilter("org", QCP.equals, orgId));
        // 3.变更部门未审核的不能选择、转移处置中的也不能选择
        FaQFilter.realCardF7CommonFilter(rangeFilterList, orgId, "fa_change_dept");
        // 4.非租入资产变更类型的过滤已经被租赁系统置为归还状态的实物卡片
        String changeMapStr = getPageCache().get("change_map_cache");
        // 缓存中存储的是基础资料id
        Set<Object> cardChangeMapItems = (Set<Object>) SerializationUtils.deSerializeFromBase64(changeMapStr);
        Set<Object> changeItems = getChangeItems();
        // Lease-contract cards are filtered out only when a selected change item is in the cached
        // set.
        if (CollectionUtils.containsAny(changeItems, cardChangeMapItems)) {
            rangeFilterList.add(new QFilter("sourceflag", QCP.not_in, new String[] {"LEASECONTRACT", "INITLEASECONTRACT"}));
        }
        return rangeFilterList;
    }

    private Long getRealAccountDataChangeItemId() {
        // Looks up the id of the change item numbered realaccountdate on the fa_card_real topic.
        DynamicObject changeItem = QueryServiceHelper.queryOne("fa_change_item", "id",
                new QFilter[]{new QFilter("number", QCP.equals, "realaccountdate"),
                        new QFilter("topic", QCP.equals, "fa_card_real")}
        );
        return changeItem.getLong("id");
    }

    private void setInitValue() {
        Object isChangingMainOrg = getModel().getContextVariable("isChangingMainOrg");
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        // 非切换主账簿组织进行获取账簿
        if (isChangingMainOrg == null && parentView != null && parentView.toString().indexOf("FormView-fa_mainpage_grid") == 0) {
            List<Long> accountUnits = FaPermissionUtils.getAllBookAndPermissionOrgsV2(getView().getPageId(), "fa_change_dept");
            // 获取缺省的账簿组织
            Long org = FaPermissionUtils.getDefaultAcctOrg(accountUnits);
            getModel().setValue("org", org);
        }

        IDataModel model = getModel();
        // A new bill starts in status A with source type "2", and the applicant is set to the
        // creator.
        model.setValue("billstatus", BillStatus.A);
        model.setValue("sourcetype", "2");
        model.setValue("appliantid", model.getValue("creator"));
        DynamicObject org = (DynamicObject) model.getValue("org");
    }

    /**
     * 设置主账簿当前期间的缓存
     */
    private void setMainBookCurPeriodCache() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            return;
        }
        // Without an organization or an asset book, the method returns early and leaves any
        // earlier period cache in place.
        DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
        if (mainBook == null) {
            return;
        }
        Long curPeriodId = mainBook.getLong("curperiod");
        DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
        getPageCache().put("cache_mainbook_curperiod", SerializationUtils.serializeToBase64(curPeriod));
    }

    private void setDataRange() {
        // The last argument is true only when the form is opened to add a new bill.
        FaBizUtils.setDate(getView(), "changedate", getControl("changedate"), true, getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW));
    }

    /**
     * 初始化账簿缓存(主账簿及其他账簿)
     *
     * @param orgPk 组织Pk
     */
    private void setCacheAssetBook(long orgPk) {
        QFilter orgF = new QFilter("org", QCP.equals, orgPk);
        // Books whose depreciation use is for tax are left out of both caches.
        QFilter noTaxAbandon = new QFilter(Fa.dot("depreuse", "taxdepre"), QCP.equals, false);
        String selectFields = Fa.comma("id", "ismainbook", "depreuse", "depreuse.name", "status", "basecurrency", "curperiod", "depresystem", "org");
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter[]{orgF, noTaxAbandon});
        List<AssetBook> mAssetBooks = new ArrayList<>();
        List<AssetBook> oAssetBooks = new ArrayList<>();
        for (DynamicObject assetBook : assetBooks) {
            if (assetBook.getBoolean("ismainbook")) {
                //获取账簿上的折旧用途信息，缓存使用
                AssetBook mAssetBook = new AssetBook();
                mAssetBook.orgId = assetBook.getString("org");
                mAssetBook.assetBookId = assetBook.getString("id");
                mAssetBook.depreuse = assetBook.getString("depreuse");
                mAssetBook.depreuseName = assetBook.getString("depreuse.name");
                mAssetBook.basecurrent = assetBook.getString("basecurrency");
                mAssetBook.curPeriod = assetBook.getLong("curperiod");
                mAssetBook.depresystem = assetBook.getLong("depresystem");
                // A main book is never treated as abandoned. Another book counts as abandoned when
                // its status is "D".
                mAssetBook.isAbandon = false;
                mAssetBooks.add(mAssetBook);
            } else {
                AssetBook oAssetBook = new AssetBook();
                oAssetBook.orgId = assetBook.getString("org");
                oAssetBook.depreuse = assetBook.getString("depreuse");
                oAssetBook.assetBookId = assetBook.getString("id");
                oAssetBook.depreuseName = assetBook.getString("depreuse.name");
                oAssetBook.basecurrent = assetBook.getString("basecurrency");
                oAssetBook.curPeriod = assetBook.getLong("curperiod");
                oAssetBook.depresystem = assetBook.getLong("depresystem");
                oAssetBook.isAbandon = "D".equals(assetBook.getString("status"));
                oAssetBooks.add(oAssetBook);
            }
        }
        String mAssetBookStr = SerializationUtils.serializeToBase64(mAssetBooks);
        getPageCache().put("cachemainassetbook", mAssetBookStr);
        objLocalCache.put("cachemainassetbook", mAssetBooks);
        String otherDepreuseStr = SerializationUtils.serializeToBase64(oAssetBooks);
        getPageCache().put("cacheotherassetbook", otherDepreuseStr);
        objLocalCache.put("cacheotherassetbook", oAssetBooks);
        //设置页签的隐藏和提示内容
        setContainStatus(mAssetBooks, oAssetBooks);
    }

    /**
     * 设置页签的默认展示
     *
     * @param mAssetBooks 主账簿的缓存
     * @param oAssetBooks 其余账簿的缓存
     */
    private void setContainStatus(List<AssetBook> mAssetBooks, List<AssetBook> oAssetBooks) {
        //其他账簿折叠面板
        AdvContainer othercontainAp = getView().getControl("other_advconap_info");
        Label mainTips = getView().getControl("main_tips");
        Label otherTips = getView().getControl("other_tips");
        // By default the other-books panel shows if any other book is not abandoned.
        boolean showOtherEntry = oAssetBooks.stream().anyMatch((v) -> !v.isAbandon);
        boolean fromDataBase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        //从数据库加载的单据，按字段分录中除主账簿外是否还有其他折旧用途决定是否展示其他账簿
        if (mAssetBooks.size() > 0 && fromDataBase) {
            String mDepreUseStr = mAssetBooks.get(0).depreuse;
            // The cached depreuse string holds the use id.
            long mDepreUseId = Long.parseLong(mDepreUseStr);
            DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
            Set<Long> depreUseIds = new HashSet<>(fieldEntry.size());
            for (DynamicObject row : fieldEntry) {
                DynamicObject depreUse = row.getDynamicObject("depreuse1");
                if (depreUse == null) {
                    log.info(String.format("字段变更分录第%s行没有折旧用途", (row.getInt("seq") + 1)));
                    continue;
                }
                depreUseIds.add(depreUse.getLong("id"));
            }
            depreUseIds.remove(mDepreUseId);
            if (depreUseIds.isEmpty()) {
                showOtherEntry = false;
            } else {
                showOtherEntry = true;
            }
        }
        String mainTipStr = "";
        if (!showOtherEntry) {
            // 折叠其他账簿面板
            othercontainAp.setCollapse(true);
            // 隐藏其他账簿页签
            getView().setVisible(false, "other_advconap_info");
        } else {
            // 展开其他账簿面板
            othercontainAp.setCollapse(false);
            // 其他账簿提示的页签完全展示
            getView().setVisible(true, "other_advconap_info");
            String otherTipStr = "";
            // The tip labels are reset only when the other-books panel is shown.
            mainTips.setText(mainTipStr);
            otherTips.setText(otherTipStr);
        }
    }

    /**
     * 初始化字段状态，隐藏分录的动态字段
     */
    private void initFiledStatus() {
        IFormView formview = getView();
        List<String> dynamicKeys = getDynamicFields("main_changebillentry");
        setfieldVisible("main_changebillentry", Boolean.FALSE, dynamicKeys, formview);

        List<String> otherdynamicKeys = getDynamicFields("other_changebillentry");
        setfieldVisible("other_changebillentry", Boolean.FALSE, otherdynamicKeys, formview);
    }


    /**
     * 组织变更事件
     *
     * @param changeData 变更数据
     */
    private void orgPropertyChanged(ChangeData changeData) {
        if (changeData == null) {
            return;
        }
        DynamicObject org = (DynamicObject) changeData.getNewValue();
        if (org == null) {
            // With no organization, both book caches are set to null so no books from the previous
            // organization remain.
            getPageCache().put("cachemainassetbook", null);
            getPageCache().put("cacheotherassetbook", null);
        } else {
            setCacheAssetBook(org.getLong("id"));
        }
    }


}
