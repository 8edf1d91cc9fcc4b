/*
 * Fills a form's "entryentity" grid with the asset cards the current user is using, each with the
 * audit date of the requisition that lists it. loadData queries the cards through getQfilters,
 * loads the requisitions for those card ids, and builds a card-id to date map. It then hands both
 * to setEntry, which clears the grid and writes all rows in one batch between beginInit and
 * endInit.
 */
package kd.fi.fa.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.ContextUtil;

/**
 * 加载当前用户使用中的资产卡片
 */
public class FapHomeUtil {

		/**
		 * Grid field keys; setEntry registers them in this order, and each addRow array must
		 * follow the same order.
		 */
		private static final String HOVER_ASSETNAME = "hov_assetname";
		private static final String HOVER_NUMBER = "hov_number";
		private static final String HOVER_MODEL = "hov_model";
		private static final String HOVER_TIME = "hov_time";
		private static final String ASSET_NAME = "assetname";
		private static final String ASSET_IMG = "assetimg";
		private static final String ASSET_ID = "realcardid";
		private static final String ASSET_STATUS = "cardstatus";
		private static final String ASSET_UNIT = "assetunit";
		private static final String ASSET_STOREPLACE= "storeplace";
	/**
	 * 获取数据
	 * 
	 * @param dataModel
	 */
	public static void loadData(IDataModel dataModel) {
		// 拼装筛选条件
		List<QFilter> qFilters = getQfilters();
	
		DynamicObjectCollection loadsCollection = QueryServiceHelper.query("fa_card_real",
				"id,assetunit,storeplace,number,assetname,model,picturefield,bizstatus", qFilters.toArray(new QFilter[0]));
		DynamicObject[] loads = loadsCollection.toArray(new DynamicObject[0]);
		List<Object> realcardIds = new LinkedList<>();
		Stream.of(loads).forEach(load -> realcardIds.add(load.get("id")));

		QFilter qCardId = new QFilter("entryentity.real_card", "in", realcardIds);

		// 查出 资产领用单
		Map<Object, DynamicObject> reqsMap = BusinessDataServiceHelper.loadFromCache("fa_asset_requisition",
				"auditdate,entryentity.real_card", new QFilter[] { qCardId });
		DynamicObject[] reqs = new DynamicObject[reqsMap.size()];
		int i = 0;
		for (Map.Entry<Object, DynamicObject> entryItem : reqsMap.entrySet()) {
			reqs[i++] = entryItem.getValue();
		}

		// 整理出对应卡片id和审核日期
		HashMap<Long, String> id_auditdates = new HashMap<>();
		// Dates are formatted with the current user's own date format setting.
		String formatStr = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		// A card listed on several requisitions keeps the date from whichever requisition the map
		// iteration visits last; a requisition without an audit date maps its cards to an empty
		// string.
		for (DynamicObject req : reqs) {
			DynamicObjectCollection entryentitys = req.getDynamicObjectCollection("entryentity");
			Date auditdate = req.getDate("auditdate");
			entryentitys.stream().forEach(entry -> {
				String dateString = "";
				if (auditdate != null) {
					dateString = sdf.format(auditdate);
				}
				id_auditdates.put((Long) entry.getDynamicObject("real_card").getPkValue(), dateString);
			});
		}

		setEntry(loads, id_auditdates, dataModel);
	}

	/**
	 * 从查询的数据中添加到 数据模型中
	 */
	public static void setEntry(DynamicObject[] loads, HashMap<Long, String> id_auditdates, IDataModel dataModel) {
		// Existing rows are deleted before the lock, so they stay deleted even if building the new
		// rows throws.
		dataModel.deleteEntryData("entryentity");
		// Requires the model to be an AbstractFormDataModel; any other IDataModel fails with a
		// ClassCastException here.
		final AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// 锁定视图
		model.beginInit();
		try {
		final TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField(HOVER_ASSETNAME, new Object[0]);
		vs.addField(HOVER_NUMBER, new Object[0]);
		vs.addField(HOVER_MODEL, new Object[0]);
		vs.addField(HOVER_TIME, new Object[0]);
		vs.addField(ASSET_NAME, new Object[0]);
		vs.addField(ASSET_IMG, new Object[0]);
		vs.addField(ASSET_ID, new Object[0]);
		vs.addField(ASSET_STATUS, new Object[0]);
		vs.addField(ASSET_UNIT, new Object[0]);
		vs.addField(ASSET_STOREPLACE, new Object[0]);
		final int length = loads.length;
		for (int i = 0; i < length; i++) {
			String picturefield = loads[i].getString("picturefield");
			// Cards without a picture get a default image under the domain context root; a root
			// ending in "/" is trimmed first so the joined path has a single slash.
			if (StringUtils.isEmpty(picturefield)) {
				String rootUrl = UrlService.getDomainContextUrl();
				// 去掉末尾的 "/"，避免拼接出双斜杠
				if (rootUrl.endsWith("/")) {
					rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
				}
				picturefield = rootUrl + "/images/pc/other/rrzc_mrtp.png";
			}

			// One card lacking an asset unit or store place aborts the whole load; no rows are
			// created because the batch insert comes after the loop.
			if ( loads[i].get("assetunit") == null
					|| loads[i].get("storeplace") == null) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("资产编码为“%s”的卡片找不到资产组织或存放地点。", "FapHomeUtil_0", "fi-fa-formplugin", new Object[0]),
						loads[i].getString("number")));
			}

			// The hover time is null for a card that no requisition lists.
			vs.addRow(new Object[] { loads[i].getString("assetname"),
					loads[i].get("number"),
					loads[i].getString("model"),
					id_auditdates.get((Long) loads[i].get("id")),
					loads[i].getString("assetname"),
					picturefield,
					loads[i].getString("id"), 
					loads[i].getString("bizstatus"),loads[i].get("assetunit"),loads[i].get("storeplace")
			});
		}
		// All rows are created in one batch call; the finally block still ends the init when this
		// or the loop throws.
		model.batchCreateNewEntryRow("entryentity", vs);
		} finally {
		// 释放视图
		model.endInit();
		}
	}

	/**
	 *
	 * @return 查询条件的构建
	 */
	private static List<QFilter> getQfilters() {
		// Restricts cards to those whose head user is the current user, that are neither backups
		// nor stored, not in DELETE business status, and in bill status C.
		List<QFilter> qFilters = new LinkedList<>();
		
		qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));
		qFilters.add(new QFilter("isbak", "=", false));
		qFilters.add(new QFilter("isstoraged", "=", false));
		qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
		qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
		return qFilters;
	}
}
