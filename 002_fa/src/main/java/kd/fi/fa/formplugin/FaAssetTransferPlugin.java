/*
 * Drives the asset transfer bill form, on which the current user hands physical asset cards to a
 * receiver. On a new bill, afterCreateNewData reads the card ids, asset unit, storage place and
 * card status from the opening parameters. It fills the sender, department and company, and closes
 * the form if any check fails. It then builds entry rows through initEntity. The F7 listeners
 * registered in registerListener limit the card, receiver and receiver-department pickers, and
 * propertyChanged keeps each entry row's department and amount in step with its card.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.utils.fap.FaManageAssetsUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaAddHeadPicture;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * 资产移交页面
 */
public class FaAssetTransferPlugin extends AbstractFormPlugin {

	/**
	 * Registers three picker filters: cards by role and by cards already entered, receivers
	 * without the sender, and receiver departments by the card's organisation.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 为实物卡片控件注册过滤条件
		BasedataEdit realcard = this.getControl("realcard");
		realcard.addBeforeF7SelectListener(evt -> {
			// 获取前端param
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			// 获取QFilters
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			// This filter is only added for ordinary users, for local managers as an alternative
			// to their managed cards, or when no asset unit is chosen yet.
			QFilter quser = new QFilter("headuseperson", "=", ContextUtil.getUserId());
			QFilter qbd = new QFilter("sourceflag", "!=", SourceFlagEnum.DATAASSET.name());
			// 排除数据资产卡片
			filters.add(qbd);
			DynamicObject assetOrg = (DynamicObject) this.getModel().getValue("assetorg");
			if (assetOrg != null) {
				// 资产单元id
				long assetOrgId = assetOrg.getLong("id");
				QFilter qAssetOrg = new QFilter("assetunit", "=", assetOrgId);
				filters.add(qAssetOrg);
				// The role decides the extra filter. For 0, only the user's own cards are shown.
				// For 1, no filter is added, so the whole unit is visible. For 2, the managed card
				// ids are shown together with the user's own cards.
				int manageRole = FaManageAssetsUtils.getRoleType(assetOrgId, ContextUtil.getUserId());
				if (0 == manageRole) { // 普通人员，只能看到自己的实物卡片
					filters.add(quser);
				} else if (1 == manageRole) { // 全局管理者，看单元下所有资产
				} else if (2 == manageRole) { // 局部管理员，看管理范围内资产
					List<Object> cardIds = FaManageAssetsUtils.getLatestManageAssetIds(assetOrgId,
							ContextUtil.getUserId());
					// The OR lets a local manager still pick cards they personally use even when
					// those cards fall outside their managed list.
					filters.add(new QFilter("id", "in", cardIds).or(quser));
				}
			} else {
				filters.add(quser);
			}
			// 对比分录表中已经录入的记录，过滤已经录入的实物卡片，包含新增修改场景
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("assettransferentry");
			Set<Object> cardIdSet = entryEntity.stream().map(v -> v.get("realcard.id")).filter(v -> v != null)
					.collect(Collectors.toSet());
			// The exclusion is attached to the first filter in the list rather than added as a new
			// entry. Cards picked in any row, saved or not, are left out.
			filters.get(0).and(new QFilter("id", "not in", cardIdSet));
		});
		BasedataEdit outAssetUnit = this.getControl("receiver");
		// The method name says out asset unit, but the listener is bound to the receiver field.
		outAssetUnit.addBeforeF7SelectListener(this::beforeOutAssetUnitF7Select);
		BasedataEdit receiverDeptF7 = this.getControl("receiver_dpt");
		receiverDeptF7.addBeforeF7SelectListener(evt -> {
			DynamicObject realCardDyo;
			FormShowParameter showParameter = getView().getFormShowParameter();
			String realcardId = (String) showParameter.getCustomParam("realcardid");// 获取实物卡片id
			// 获取单据实物录入新增
			if (StringUtils.isNotEmpty(realcardId) && !realcardId.contains(",")) {
				realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realcardId);
			} else {// 列表页获取
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("assettransferentry");
				if (entryEntity.isEmpty()) {
					// With no entry rows or no card in the first row, the picker opens unfiltered.
					return;
				}
				DynamicObject obj = entryEntity.get(0);
				realCardDyo = obj.getDynamicObject("realcard");
				if (null == realCardDyo) {
					return;
				}
			}
			DynamicObject cardOrg = realCardDyo.getDynamicObject("org");
			DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetorg");
			FaF7DeptUtils.beforeDeptSelect(evt, cardOrg, assetUnit);
		});
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String realcardId = (String) showParameter.getCustomParam("realcardid");// 获取实物卡片id
		String assetunitId = (String) showParameter.getCustomParam("assetunitid");// 获取资产单元id
		String storeplaceid = (String) showParameter.getCustomParam("storeplaceid");// 获取存放地点id
		String cardStatus = (String) showParameter.getCustomParam("cardstatus");// 获取卡片状态
		// A null status also fails here, because equalsIgnoreCase returns false for null.
		// setDataChanged(false) stops the close from asking to save.
		if (!"READY".equalsIgnoreCase(cardStatus)) {
			this.getView().showMessage(ResManager.loadKDString("\u5b9e\u7269\u5361\u7247\u4e0d\u662f\u5c31\u7eea\u72b6\u6001\uff0c\u65e0\u6cd5\u8fdb\u884c\u79fb\u4ea4\u64cd\u4f5c\u3002", "FaAssetTransferPlugin_0", "fi-fa-formplugin", new Object[0]));
			this.getModel().setDataChanged(false);
			this.getView().close();
			return;
		}
		Long userId = ContextUtil.getUserId(); // 当前用户
		// Setting the user id makes the sender field hold the user's record, so the picture and
		// primary key can be read from it next.
		this.getModel().setValue("sender", userId);
		// 获取用户人员头像信息并展示
		DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
		String pictureField = sender.getString("picturefield");
		String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
		Image userImage = this.getControl("picturefield");
		userImage.setUrl(imageFullUrl);
		// 获取用户部门名称并赋值
		Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(userId);
		// A department id of 0 means the user has no department, and the form closes before any
		// other field is set.
		if ((long) dpt.get("dpt") == 0) {
			this.getView().showMessage(
					ResManager.loadKDString("\u8be5\u7528\u6237\u6ca1\u6709\u90e8\u95e8\uff0c\u65e0\u6cd5\u8fdb\u884c\u8d44\u4ea7\u79fb\u4ea4\u3002", "FaAssetTransferPlugin_1", "fi-fa-formplugin", new Object[0]));
			this.getView().close();
			return;
		}
		this.getModel().setValue("dptnames", dpt.get("dpt"));
		// 获取用户公司并赋值
		Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(dpt.get("dpt"));
		// The company is looked up from the department. A null or empty result closes the form,
		// and org is only set when a company is found.
		if (null == depParent || depParent.isEmpty()) {
			this.getView()
					.showMessage(ResManager.loadKDString("\u8be5\u7528\u6237\u6ca1\u6709\u516c\u53f8\uff0c\u65e0\u6cd5\u8fdb\u884c\u8d44\u4ea7\u79fb\u4ea4\u3002", "FaAssetTransferPlugin_2", "fi-fa-formplugin", new Object[0]));
			this.getView().close();
			return;
		}
		this.getModel().setValue("org", depParent.get("id"));
		// 赋值资产单元id
		this.getModel().setValue("assetorg", assetunitId);
		// 赋值存放地点
		this.getModel().setValue("storeplace", storeplaceid);
		// 接收人部门赋值
		DynamicObject receiver = (DynamicObject) this.getModel().getValue("receiver");
		// The receiver department is only filled when a receiver already has a value at creation
		// time.
		if (receiver != null) {
			Map<String, Object> receiver_dpt = FaAddHeadPicture.getDptNameByUserId((Long) receiver.getPkValue());
			this.getModel().setValue("receiver_dpt", receiver_dpt.get("dpt"));
		}
		// 初始化分录表
		initEntity(realcardId);
	}

	/**
	 * 初始化分录表，批量时使用setter进行初始化
	 */
	private void initEntity(String realcardId) {
		// 获取实物卡片id判断是否为批量移交进行分类初始化
		if (StringUtils.isNotEmpty(realcardId) && !realcardId.contains(",")) {
			// Single-card path: one row is created, and the card is loaded once to copy its using
			// department and amount into row 0.
			IDataModel dataModel = this.getModel();
			dataModel.batchCreateNewEntryRow("assettransferentry", 1);
			DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realcardId);
			Object useDept = realCardDyo.get("headusedept");
			dataModel.setValue("realcard", realcardId, 0);
			dataModel.setValue("usedept", useDept, 0);
			dataModel.setValue("amount", realCardDyo.getBigDecimal("assetamount"), 0);
		} else {// 多选分录批量初始化
			// Multi-card path: the parameter is parsed as a JSON array of longs, for example
			// "[101,102]". The cards are queried in one call and one row is built per card
			// returned.
			Long[] ids = JSON.parseObject(realcardId, Long[].class);
			// 获取实物卡片
			QFilter idFilter = new QFilter("id", "in", ids);
			DynamicObjectCollection realCardDyos = QueryServiceHelper.query("fa_card_real",
					"id,headusedept,assetamount", idFilter.toArray());
			AbstractFormDataModel model = (AbstractFormDataModel) getModel();
			// beginInit and endInit bracket the batch row creation. The values passed to addRow
			// must follow the addField order: card, department, amount.
			model.beginInit();
			TableValueSetter setter = new TableValueSetter();
			setter.addField("realcard");
			setter.addField("usedept");
			setter.addField("amount");
			for (DynamicObject realCard : realCardDyos) {
				setter.addRow(realCard.get("id"), realCard.get("headusedept"), realCard.get("assetamount"));
			}
			model.batchCreateNewEntryRow("assettransferentry", setter);
			model.endInit();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();// 获取当前字段名称
		switch (propName) {
		case "receiver":// 发生接收人变更
			// The department is only filled while it is empty, so a department the user chose is
			// not overwritten. Changing the receiver later does not refresh it.
			if (!ObjectUtils.isEmpty(this.getModel().getValue("receiver"))
					&& ObjectUtils.isEmpty(this.getModel().getValue("receiver_dpt"))) {
				DynamicObject receiver = (DynamicObject) this.getModel().getValue("receiver");
				if (receiver != null) {
					Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long) receiver.getPkValue());
					this.getModel().setValue("receiver_dpt", dpt.get("dpt"));
				}
			}
			break;
		case "realcard":// 发生分录卡片字段变更
			// Only the first change in the set is handled, and its row index picks the entry row
			// to update.
			ChangeData changeData = e.getChangeSet()[0];
			int rowIndex = changeData.getRowIndex();
			DynamicObject realCard = (DynamicObject) this.getModel().getValue("realcard",
					rowIndex);
			// Clearing a card also clears that row's department and amount, so no stale values
			// remain.
			if (null == realCard) {
				this.getModel().setValue("usedept", null, rowIndex);
				this.getModel().setValue("amount", null, rowIndex);
			} else {
				DynamicObject headusedept = realCard.getDynamicObject("headusedept");
				this.getModel().setValue("usedept", headusedept, rowIndex);
				this.getModel().setValue("amount", realCard.getBigDecimal("assetamount"),
						rowIndex);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// This runs for both new and saved bills and assumes the sender is set. The picture and
		// department are refreshed from the stored sender, not the current user.
		super.beforeBindData(e);
		// 获取用户人员头像信息并展示
		DynamicObject sender = (DynamicObject) this.getModel().getValue("sender");
		String pictureField = sender.getString("picturefield");
		String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
		Image userImage = this.getControl("picturefield");
		userImage.setUrl(imageFullUrl);
		// 获取用户部门名称并赋值
		Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long) sender.getPkValue());
		this.getModel().setValue("dptnames", dpt.get("dpt"));
		// 设置金额字段不可编辑
		this.getView().setEnable(Boolean.FALSE, -1, "amount");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 打开数据时不进行数据变更提示
		this.getView().getModel().setDataChanged(false);
		// 获取页面控件
		IFormView view = this.getView();
		// 获取单据数据
		DynamicObject bill = view.getModel().getDataEntity();
		String status = bill.getString("billstatus");
		// For bills with status D, the two toolbar buttons are hidden.
		if (status.equals(BillStatus.D.toString())) {
			view.setVisible(Boolean.FALSE, new String[] { "sava" });
			view.setVisible(Boolean.FALSE, new String[] { "submit" });
		}
	}

	// 接收人选择时排除移交人自己
	public void beforeOutAssetUnitF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		// Excludes the sender's own primary key, so a user cannot transfer assets to themselves.
		qFilters.add(new QFilter("id", "not in", ((DynamicObject) model.getValue("sender")).getPkValue()));
	}
}
