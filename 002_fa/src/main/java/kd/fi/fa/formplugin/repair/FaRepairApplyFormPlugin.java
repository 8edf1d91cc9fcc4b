/*
 * Drives the repair application bill form. On a new bill it fills the applier, department and
 * company, and can pre-fill card entry rows from real card ids the caller passes in. As fields
 * change, it keeps each row's card values and repair amount in step. Card values come from two
 * sources: head use department, unit and asset amount from the real card, and the value figures
 * from the fin card for the main book's depreciation use. getMainBook resolves that book from the
 * asset org and is shared by the create path and the realcard change handler. Both pickers, for
 * card and for department, are narrowed by filters built from the current applier and org.
 */
package kd.fi.fa.formplugin.repair;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.Format;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaUserUtil;

public class FaRepairApplyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Serves as both the clickable control key and the close-callback action id, so the department
	 * picker's result is routed back to closedCallBack under the same key.
	 */
	private static final String changedept = "changedept";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(changedept);
		// Registering on the realcard field is what makes beforeF7Select run before its card
		// picker opens.
		BasedataEdit cardEdit = this.getControl("realcard");
		cardEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (changedept.equals(key)) {
			// Opens the admin org list as a picker, narrowed to the applier's own departments by
			// setDeptFilter before it is shown.
			ListShowParameter show = ShowFormHelper.createShowListForm("bos_adminorg", false, 2, true);
			show.setShowFilter(true);
			setDeptFilter(show);
			show.setShowQuickFilter(true);
			show.setCloseCallBack(new CloseCallBack(this, changedept));
			this.getView().showForm(show);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//设置申请人头像
		DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
		// The stored picture value is turned into a usable URL by ImageUtil before it is bound to
		// the image control.
		String userPicture = applier.getString("picturefield");
		String imageTruePath = ImageUtil.getImageTruePath(userPicture);
		Image pictureControl = this.getControl("picturefield");
		pictureControl.setUrl(imageTruePath);

		String billStatus = (String) this.getModel().getValue("billstatus");
		// The formatted amount label is only filled for bills in status C, and only when a
		// currency is set.
		if (BillStatus.C.name().equals(billStatus)) {
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			if (currency != null) {
				String sign = currency.getString("sign");
				int currencyAmtprecision = currency.getInt("amtprecision");

				Label amount = this.getControl("amountap");
				BigDecimal eBallAmount = (BigDecimal) this.getModel().getValue("eballamount");
				BigDecimal parseEBallAmount = FaCurrencyUtil.parseByCurAmtPrecision(currency, eBallAmount);

				FormatObject fobj = InteServiceHelper.getUserFormat(ContextUtil.getUserId());
				fobj.getCurrencyFormat().setCurrencySymbols(sign);
				// The currency's amount precision becomes the minimum fraction digits, so with
				// precision 2 a value of 1234.5 is shown with two decimals, e.g. 1234.50, plus the
				// currency sign and the user's own grouping.
				fobj.getCurrencyFormat().setMinimumFractionDigits(currencyAmtprecision);
				Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
				String str = format.format(parseEBallAmount);
				amount.setText(str);
			}
		}
		// Bills in status D hide the save and submit buttons.
		if (BillStatus.D.name().equals(billStatus)) {
			this.getView().setVisible(false, "bar_save");
			this.getView().setVisible(false, "bar_submit");
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (changedept.equals(actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (returnData != null) {
				// Only the first selected row is used. Setting applierdept runs the applierdept
				// branch of propertyChanged, which recomputes applierorg.
				this.getModel().setValue("applierdept", returnData.get(0).getPrimaryKeyValue());
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The user id is resolved by the model to the user object, which the next lines read back
		// to find the department.
		this.getModel().setValue("applier", ContextUtil.getUserId());
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		DynamicObject applier = ((DynamicObject) this.getModel().getValue("applier"));
		DynamicObject dept = FaUserUtil.getFirstDeptment(applier);
		// Without a main department no company, department or card rows are set for the new bill.
		if (dept == null) {
			getView().showMessage(ResManager.loadKDString("该用户没有主部门，无法进行维修报账申请。",
					"FaRepairApplyFormPlugin_0", "fi-fa-formplugin"));
			return;
		}
		long deptId = dept.getLong("id");
		setCompany(deptId);
		this.getModel().setValue("applierdept", dept.getPkValue());

		// Card pre-fill only happens when an asset unit id is passed, because the main book and
		// the card picker both depend on org.
		String assetUnitId = (String) showParameter.getCustomParam("assetunitid");
		if (StringUtils.isNotEmpty(assetUnitId)) {
			this.getModel().setValue("org", Long.valueOf(Long.parseLong(assetUnitId)));

			Object realCardId = showParameter.getCustomParam("realcardid");
			if (realCardId != null) {
				// 根据传入的卡片初始化分录
				initEntry(realCardId.toString(), assetUnitId);
			}
		}
	}

	private void initEntry(String realCardId, String assetunitid) {
		// A value containing a comma is read as a JSON array of ids, such as "[101,102]".
		// Otherwise it is a single numeric id, such as "101", filled into row 0.
		if (!realCardId.contains(",")) {

			IDataModel model = this.getModel();
			Long realcardId = Long.parseLong(realCardId);
			String fin_field = Fa.comma("headusedept", "unit", "assetamount");
			DynamicObject realcard = QueryServiceHelper
					.queryOne("fa_card_real", fin_field, new QFilter[] { new QFilter("id", "=", realcardId) });

			// One row is created and then addressed by index 0, so every field below lands on that
			// new row.
			model.batchCreateNewEntryRow("entryentity", 1);
			model.setValue("realcard", realCardId, 0);
			model.setValue("headusedept", Long.valueOf(realcard.getLong("headusedept")), 0);
			model.setValue("unit", Long.valueOf(realcard.getLong("unit")), 0);
			model.setValue("assetamount", realcard.get("assetamount"), 0);

			DynamicObject mainBook = this.getMainBook(Long.parseLong(assetunitid));
			if (mainBook != null) {
				// The bill currency is the main book's base currency.
				model.setValue("currency", mainBook.get("basecurrency"));

				DynamicObject newPeriodFinCard = getNewPeriodFinCard(mainBook, realcardId);
				if (newPeriodFinCard != null) {
					model.setValue("originalval", newPeriodFinCard.get("originalval"), 0);
					model.setValue("networth", newPeriodFinCard.get("networth"), 0);
					model.setValue("netamount", newPeriodFinCard.get("netamount"), 0);
					model.setValue("preusingamount", newPeriodFinCard.get("preusingamount"), 0);
					model.setValue("depredamount", newPeriodFinCard.get("depredamount"), 0);
					model.setValue("accumdepre", newPeriodFinCard.get("accumdepre"), 0);
					model.setValue("decval", newPeriodFinCard.get("decval"), 0);
					model.setValue("preresidualval", newPeriodFinCard.get("preresidualval"), 0);
				}
			} else {
				String msg = ResManager.loadKDString("该资产组织对应的核算组织未找到主账簿。", "FaRepairApplyFormPlugin_2",
						"fi-fa-formplugin");
				this.getView().showMessage(msg);
			}
		} else {
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// The ids are parsed from JSON, queried in one batch, and their fin cards fetched in
			// one batch too, rather than once per card.
			Long[] realCardIds = JSON.parseObject(realCardId, Long[].class);
			String fin_field = Fa.comma("headusedept", "unit", "assetamount", "id");
			DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", fin_field,
					new QFilter[] { new QFilter("id", "in", realCardIds) });

			DynamicObject mainBook = this.getMainBook(Long.parseLong(assetunitid));
			if (mainBook == null) {
				String msg = ResManager.loadKDString("该资产组织对应的核算组织未找到主账簿。", "FaRepairApplyFormPlugin_2",
						"fi-fa-formplugin");
				this.getView().showMessage(msg);
				return;
			}
			model.setValue("currency", mainBook.get("basecurrency"));

			// The map is keyed by realcardmasterid, which is matched against each real card id
			// when rows are built.
			Map<Long, DynamicObject> latestFinCardsMap = getLatestFinCardsMap(realCardIds,
					mainBook.getLong("depreuse"));

			// Rows are written in one batch while the model is in init mode, with all values
			// supplied by the setter from the queries above.
			model.beginInit();
			// Field order here fixes the column order of every addRow array below; the two must
			// stay aligned.
			TableValueSetter setter = new TableValueSetter(new String[0]);
			setter.addField("realcard", new Object[0]);
			setter.addField("headusedept", new Object[0]);
			setter.addField("unit", new Object[0]);
			setter.addField("assetamount", new Object[0]);
			setter.addField("originalval", new Object[0]);
			setter.addField("networth", new Object[0]);
			setter.addField("netamount", new Object[0]);
			setter.addField("preusingamount", new Object[0]);
			setter.addField("depredamount", new Object[0]);
			setter.addField("accumdepre", new Object[0]);
			setter.addField("decval", new Object[0]);
			setter.addField("preresidualval", new Object[0]);
			for (DynamicObject realCard : realCards) {
				DynamicObject newPeriodFinCard = latestFinCardsMap.get(realCard.getLong("id"));
				if (newPeriodFinCard != null) {
					setter.addRow(new Object[] { realCard.getLong("id"), realCard.getLong("headusedept"),
							realCard.getLong("unit"), realCard.get("assetamount"), newPeriodFinCard.get("originalval"),
							newPeriodFinCard.get("networth"), newPeriodFinCard.get("netamount"),
							newPeriodFinCard.get("preusingamount"), newPeriodFinCard.get("depredamount"),
							newPeriodFinCard.get("accumdepre"), newPeriodFinCard.get("decval"),
							newPeriodFinCard.get("preresidualval") });
				} else {
					// A card with no matching fin card gets only its first four columns; the value
					// columns are left empty.
					setter.addRow(new Object[] { realCard.getLong("id"), realCard.getLong("headusedept"),
							realCard.getLong("unit"), realCard.get("assetamount") });
				}

			}
			model.batchCreateNewEntryRow("entryentity", setter);
			model.endInit();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String changeName = e.getProperty().getName();
		// Only the first change in the set is read. Its row index is used for all entry fields
		// below.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		int rowIndex = changeData.getRowIndex();

		if ("applierdept".equals(changeName) && newValue != null) {
			long deptId = ((DynamicObject) newValue).getLong("id");
			setCompany(deptId);
		}

		if ("realcard".equals(changeName) && newValue != null) {
			DynamicObject realcard = (DynamicObject) newValue;
			IDataModel model = this.getModel();

			// Head use department, unit and asset amount are copied from the chosen card into the
			// same row.
			model.setValue("headusedept", Long.valueOf(realcard.getLong(Fa.id("headusedept"))), rowIndex);
			model.setValue("unit", Long.valueOf(realcard.getLong(Fa.id("unit"))), rowIndex);
			model.setValue("assetamount", realcard.get("assetamount"), rowIndex);

			DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("org");
			DynamicObject mainBook = this.getMainBook(assetOrg.getLong("id"));
			if (mainBook != null) {
				// The card's masterid is used to match the fin card's realcardmasterid. No values
				// are copied when the org has no main book or no fin card matches.
				DynamicObject newPeriodFinCard = getNewPeriodFinCard(mainBook, realcard.getLong("masterid"));
				if (newPeriodFinCard != null) {
					model.setValue("originalval", newPeriodFinCard.get("originalval"), rowIndex);
					model.setValue("networth", newPeriodFinCard.get("networth"), rowIndex);
					model.setValue("netamount", newPeriodFinCard.get("netamount"), rowIndex);
					model.setValue("preusingamount", newPeriodFinCard.get("preusingamount"), rowIndex);
					model.setValue("depredamount", newPeriodFinCard.get("depredamount"), rowIndex);
					model.setValue("accumdepre", newPeriodFinCard.get("accumdepre"), rowIndex);
					model.setValue("decval", newPeriodFinCard.get("decval"), rowIndex);
					model.setValue("preresidualval", newPeriodFinCard.get("preresidualval"), rowIndex);
				}
			}
		}

		if ("eburdenamount".equals(changeName)) {
			BigDecimal cBurdenAmount = (BigDecimal) this.getModel().getValue("cburdenamount", rowIndex);
			// repairamount is the sum of the two burden amounts. For example, setting
			// eburdenamount to 300 with cburdenamount 200 gives 500.
			this.getModel().setValue("repairamount", cBurdenAmount.add((BigDecimal) newValue), rowIndex);
		}

		if ("cburdenamount".equals(changeName)) {
			BigDecimal eBurdenAmount = (BigDecimal) this.getModel().getValue("eburdenamount", rowIndex);
			this.getModel().setValue("repairamount", eBurdenAmount.add((BigDecimal) newValue), rowIndex);
		}
	}

	/**
	 * Resolves the company above a department and stores it as applierorg. When none is found, it
	 * shows a message and closes the form.
	 */
	private void setCompany(Long deptId) {
		Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
		if (depParent != null && !depParent.isEmpty()) {
			this.getModel().setValue("applierorg", depParent.get("id"));
		} else {
			getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行维修报账申请。",
					"FaRepairApplyFormPlugin_1", "fi-fa-formplugin"));
			// Clearing the changed flag before close keeps the close from treating the half-filled
			// bill as having unsaved edits.
			getModel().setDataChanged(false);
			getView().close();
		}
	}

	private void setDeptFilter(ListShowParameter show) {
		DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
		if (applier != null) {
			DynamicObjectCollection orgentry = applier.getDynamicObjectCollection("entryentity");
			// Collects the department id from each org entry row of the applier.
			List<Long> dptIds = orgentry.stream().map((v) -> {
				return v.getLong("dpt.id");
			}).collect(Collectors.toList());
			// An applier with no department rows leaves the picker unfiltered.
			if (dptIds.isEmpty()) {
				return;
			}
			QFilter qFilter = new QFilter("id", "in", dptIds);
			ListFilterParameter filterParameter = show.getListFilterParameter();
			filterParameter.setFilter(qFilter);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("realcard".equals(name)) {
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();
			// Base card filters: status C, business status not deleted, not stored and not a
			// backup.
			qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
			qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
			qFilters.add(new QFilter("isstoraged", "=", Boolean.valueOf(false)));
			qFilters.add(new QFilter("isbak", "=", Boolean.valueOf(false)));

			DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
			if (applier == null) {
				// An always-false filter makes the picker show no cards.
				qFilters.add(QFilter.of("1 != 1"));// 无申请人时不返回任何卡片
				return;
			}
			long applierId = applier.getLong("id");

			DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("org");
			long assetOrgId = assetOrg.getLong("id");
			qFilters.add(new QFilter("assetunit", "=", Long.valueOf(assetOrgId)));

			QFilter userFilter = new QFilter("headuseperson", "=", Long.valueOf(applierId));
			// The role decides the scope. Role 0 limits the picker to cards used by the applier;
			// role 1 adds no limit; any other role allows the managed asset ids or cards used by
			// the applier.
			int manageRole = FaManageAssetsUtils.getRoleType(assetOrgId, (Long) applier.get("id"));
			if (0 == manageRole) {
				qFilters.add(userFilter);
			} else if (1 == manageRole) {
				// do nothing
			} else {
				List<Object> cardIds = FaManageAssetsUtils.getLatestManageAssetIds(assetOrgId,
						ContextUtil.getUserId());
				qFilters.add(new QFilter("id", "in", cardIds).or(userFilter));
			}

			// 排除当前分录中已选的卡片
			DynamicObjectCollection cardEntries = this.getModel().getEntryEntity("entryentity");
			// Cards already chosen on this bill are excluded; null entries from rows without a
			// card are dropped.
			Set<Object> exitIds = cardEntries.stream().map((v) -> v.get(Fa.dot("realcard", "id")))
					.filter(Objects::nonNull).collect(Collectors.toSet());

			// 排除其他单据维修中的卡片
			DynamicObjectCollection exitRepairBills = QueryServiceHelper.query("fa_apply_repair",
					"entryentity.realcard realcard",
					new QFilter[] {
							// 同组织下状态为 A 或 B 的单据
							new QFilter("org", "=", assetOrg.getPkValue()), new QFilter("billstatus", "=", BillStatus.B)
									.or("billstatus", "=", BillStatus.A),
							// 不是当前单据
							new QFilter("billno", "!=", this.getModel().getValue("billno")) });
			// Cards on other bills of the same org in status A or B are also excluded. The current
			// bill is left out of that query by its billno.
			Set<Long> exitRepairRealIds = exitRepairBills.stream().map((v) -> v.getLong("realcard"))
					.collect(Collectors.toSet());
			exitIds.addAll(exitRepairRealIds);

			// The not-in filter is added only when there is something to exclude.
			if (!exitIds.isEmpty()) {
				qFilters.add(new QFilter("id", "not in", exitIds));
			}
		}
	}

	/**
	 * Returns the one fin card for the real card's master id and the book's depreciation use whose
	 * endperiod equals the fixed constant, or null when none matches.
	 */
	private DynamicObject getNewPeriodFinCard(DynamicObject mainBook, Long realCardId) {
		long depreUseId = mainBook.getLong("depreuse");
		String selectFields = Fa.comma("id", "originalval", "networth", "netamount", "preusingamount", "depredamount",
				"accumdepre", "decval", "preresidualval");
		DynamicObject curFincard = QueryServiceHelper.queryOne("fa_card_fin", selectFields,
				new QFilter[] { new QFilter("realcardmasterid", "=", realCardId),
						new QFilter("depreuse", "=", Long.valueOf(depreUseId)),
						new QFilter("endperiod", "=", Long.valueOf(99999999999L)), });
		return curFincard;
	}

	/**
	 * Batch form of getNewPeriodFinCard. If two fin cards share a master id, the later one in the
	 * result wins.
	 */
	private Map<Long, DynamicObject> getLatestFinCardsMap(Long[] realCardIds, Long depreUseId) {
		String selectFields = Fa.comma("id", "originalval", "networth", "netamount", "preusingamount", "depredamount",
				"accumdepre", "decval", "preresidualval", "realcardmasterid");
		DynamicObjectCollection curFincards = QueryServiceHelper.query("fa_card_fin", selectFields,
				new QFilter[] { new QFilter("realcardmasterid", "in", realCardIds),
						new QFilter("depreuse", "=", depreUseId),
						new QFilter("endperiod", "=", Long.valueOf(99999999999L)), });
		Map<Long, DynamicObject> realId2FincardMap = new HashMap<Long, DynamicObject>(curFincards.size());
		for (DynamicObject finCard : curFincards) {
			realId2FincardMap.put(finCard.getLong("realcardmasterid"), finCard);
		}
		return realId2FincardMap;
	}

	/**
	 * 根据资产组织取其核算组织的主账簿。
	 * 
	 * @param assetUnitId 资产组织
	 */
	private DynamicObject getMainBook(Long assetUnitId) {
		// Stays 0L when no related org is found, and is passed to the book lookup as such.
		Long orgId = 0L;

		OrgRelationParam param = new OrgRelationParam();
		param.setFromViewType("10");
		param.setToViewType("09");
		param.setOrgId(assetUnitId);
		param.setIncludeSelf(true);
		param.setDirectViewType("fromorg");
		List<Long> orgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
		if (!orgIds.isEmpty()) {
			// Only the first related org id is used to look up the main book.
			orgId = orgIds.get(0);
		}

		return FaUtils.getMainBookByOrg(orgId);
	}

}
