/*
 * Before an operation's transaction starts, this plugin collects the real asset cards referenced
 * by each bill and passes them to FaBizCtrUtils.batchUpdateBizCtrForBill, along with the sources
 * to release and the source that takes over. Control runs only for bill entities that have a
 * CLEARAPPLY_EXCLUSIVE business-control setting. beginOperationTransaction reads that setting and
 * the row/field mapping, then calls updateBizCtrForBillService once per bill. For save and submit
 * it also calls it first on the stored copy of the bill. updateBizCtrForBillService chooses the
 * from and to sources by operation key.
 */
package kd.fi.fa.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busyrecord.AbstractBusyRecordServicePlugin;
import kd.fi.fa.business.utils.FaBizCtrSource;
import kd.fi.fa.business.utils.FaBizCtrUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class AbstractBizCtrOperationServicePlugIn  extends AbstractBusyRecordServicePlugin{

	private static final String USEPURPOSE_CLEARAPPLY = "CLEARAPPLY_EXCLUSIVE";

	private static final Log logger = LogFactory.getLog(AbstractBizCtrOperationServicePlugIn.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// When the inherited isTaxDepre flag is set, neither the superclass work nor any business
		// control runs.
		if(isTaxDepre){
			return;
		}
        super.beginOperationTransaction(e);

		//校验业务控制
		MainEntityType entityType = billEntityType;
		String curBillentityname = entityType.getName();

		//1、查询校验业务控制单据是否存在
		QFilter[] filters = { new QFilter("billentityname", "=", curBillentityname),
                new QFilter("usepurpose", "=", USEPURPOSE_CLEARAPPLY) };
		// Control is enabled only by a fa_card_bizctr_billset record for this entity whose use
		// purpose is CLEARAPPLY_EXCLUSIVE. Without one, the method returns after the superclass
		// has already run.
		DynamicObject oneBizctrBill = BusinessDataServiceHelper.loadSingleFromCache("fa_card_bizctr_billset",
				filters);
		boolean isExistsEntity = true;
		if (oneBizctrBill == null) {
			isExistsEntity = false;
		}
		//2、单据不存在业务控制配置则不走业务控制
		if (isExistsEntity == false) {
			return;
		}
		//3、查询单据元数据实物卡片就对应关系表
		QFilter[] filters2 = { new QFilter("billentityname", "=", curBillentityname) };
		DynamicObject metaBillRealcardR = BusinessDataServiceHelper.loadSingleFromCache("fa_meta_bill_realcard_r",
				filters2);
		// Once control is configured the mapping is mandatory, so a missing mapping aborts the
		// whole operation with KDBizException.
		if (metaBillRealcardR == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单据标识“%s”没有配置单据元数据实物基础资料对应关系。",
                            "AbstractBizCtrOperationServicePlugIn_0", "fi-fa-opplugin", new Object[0]), curBillentityname));
		}
		//4、获取单据元数据实物卡片就对应关系主表信息
		String realEntityName = metaBillRealcardR.getString("realentity");
		String realFieldName = metaBillRealcardR.getString("realfield");
		String operationKey = e.getOperationKey();
		
		//数据提交、保存的时候DataEntity之前的一些更新操作
		Map<String,DynamicObject> billId2Bill = null;
		if(operationKey.equalsIgnoreCase("save")
				|| operationKey.equalsIgnoreCase("submit")) {
			DynamicObject[] bills = e.getDataEntities();
			// For save or submit with no bills there is nothing to reload or update, so the method
			// returns.
			if(bills == null || e.getDataEntities().length == 0) return;
			billId2Bill = new HashMap<String,DynamicObject>(FaUtils.getInitialCapacity43(bills.length));
			Object[] pkArray = Stream.of(bills).map(v -> v.getPkValue()).toArray();
			// Loading by the same primary keys returns the versions stored before this save. A
			// bill not yet stored gets no map entry, so only its in-memory pass runs.
			DynamicObject[] oldBills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(curBillentityname));
			for(DynamicObject oldBill : oldBills) {
				// The key is the primary key followed by "." as a string, so the lookup in the
				// loop must build it the same way.
				billId2Bill.put(oldBill.getPkValue() +".", oldBill);
			}

		}
		
		for (DynamicObject bill : e.getDataEntities()) {
			// For a clear apply bill at audit, the bill is skipped when checkOrgBookCurPeriodEqual
			// returns a message or when its clear date is after the main book's enddate. Skipping
			// affects only that bill; the others are still processed.
			if ("fa_clearapplybill".equals(curBillentityname)) {
				long orgId = bill.getLong(Fa.id("org"));
				if (operationKey.equalsIgnoreCase("audit")) {

					Date clearDate = bill.getDate("cleardate");

					String msg = FaBizUtils.checkOrgBookCurPeriodEqual(orgId, true);
					if (!StringUtils.isEmpty(msg)) {
						logger.warn("清理生清单审核生成清理单：{}", msg);
						continue;
					}

					// 清理申请的清理日期无法跨期
					DynamicObject mainBook = FaBizUtils
							.getAsstBookByOrg(bill.getLong(Fa.dot(new String[]{"org", "id"})));

					Date enddate = mainBook.getDate("enddate"); // 结账日期
					if (clearDate.after(enddate)) {
						continue;
					}

				}

			}
			

			//再次处理事务性数据
			if ((operationKey.equalsIgnoreCase("save")
					|| operationKey.equalsIgnoreCase("submit"))
					&& billId2Bill != null && billId2Bill.size() != 0) {
				// For save or submit, the stored copy goes first with isFromDB true, releasing its
				// cards from this bill before the in-memory rows claim theirs. For example, a card
				// removed from the rows is released and not claimed again.
				DynamicObject oldBill = billId2Bill.get(bill.getPkValue()+".");
				if(oldBill != null) updateBizCtrForBillService(curBillentityname, oldBill, true, operationKey, realEntityName, realFieldName);
			}
			
			// Every bill that is not skipped gets this pass from its in-memory data.
			updateBizCtrForBillService(curBillentityname, bill, false, operationKey, realEntityName, realFieldName);
		}
	}
	
	

	/**
	 * Builds the set of card masterids referenced by the bill and one from-source/to-source pair,
	 * then issues a single batch update. The primary key is cast to Long.
	 */
	private void updateBizCtrForBillService(String curBillentityname, DynamicObject bill, boolean isFromDB,
			String operationKey, String realEntityName, String realFieldName) {

		// 获取当前单据DataEntity主键值ID
		Long curSourceId = (Long) bill.getPkValue();

		// 实物资产卡片ID
		Set<Long> rMasterIdSet = new HashSet<Long>(999);
		
		// For fa_mergebill, cards from out rows are always collected, while cards from in rows are
		// added only when the bill type is "1".
		if ("fa_mergebill".equals(curBillentityname)) {
			for (DynamicObject parentEntry : bill.getDynamicObjectCollection("inentryentity")) {
				
				if("1".equals(bill.getString("type"))) {
					DynamicObject realCard = parentEntry.getDynamicObject("inrealcard");
					if (null != realCard) {
						rMasterIdSet.add(realCard.getLong("masterid"));
					}
				}
				
				for (DynamicObject childEntry : parentEntry
						.getDynamicObjectCollection("outentryentity")) {
					DynamicObject realCard = childEntry.getDynamicObject("outrealcard");
					if (null != realCard) {
						rMasterIdSet.add(realCard.getLong("masterid"));
					}
				}
			}
		} else {
			for (DynamicObject everyRow : bill.getDynamicObjectCollection(realEntityName)) {
				DynamicObject realCard = everyRow.getDynamicObject(realFieldName);
				if (null != realCard) {
					rMasterIdSet.add(realCard.getLong("masterid"));
				}
			}
		}
		


		// fromSourceList解除源单列表
		List<FaBizCtrSource> fromSourceList = new ArrayList<FaBizCtrSource>(1);
		// toSourceId
		Long toSourceId = curSourceId;
		// toSourceEntityName
		String toSourceEntityName = curBillentityname;

		// 判断是否是保存
		boolean isForSaveData = operationKey.equalsIgnoreCase("save")
				|| operationKey.equalsIgnoreCase("submit");

		// Cases: stored copy at save or submit moves from this bill to (0, NOENTITYNAME).
		// In-memory save or submit moves from (0, NOENTITYNAME) to this bill. Audit or delete
		// moves from this bill to (0, NOENTITYNAME). Unaudit moves from (0, NOENTITYNAME) to this
		// bill. For any other key the from list stays empty and the to-source is this bill.
		if (isFromDB && isForSaveData) {
			// 如果是保存数据,从数据库取出来的
			fromSourceList.add(new FaBizCtrSource(curSourceId, curBillentityname));
			toSourceId = 0L;
			toSourceEntityName = "NOENTITYNAME";
		} else if (!isFromDB && isForSaveData) {
			// 如果是保存数据，从实时数据取出来的,来源单据ID为0
			fromSourceList.add(new FaBizCtrSource(0L, "NOENTITYNAME"));
		} else if (operationKey.equalsIgnoreCase("audit")
				|| operationKey.equalsIgnoreCase("delete")) {
			// 如果是审核、删除操作
			fromSourceList.add(new FaBizCtrSource(curSourceId, curBillentityname));
			toSourceId = 0L;
			toSourceEntityName = "NOENTITYNAME";
		} else if (operationKey.equalsIgnoreCase("unaudit")) {
			// 如果是反审核操作
			FaBizCtrSource faBizCtrSource = new FaBizCtrSource(0L, "NOENTITYNAME");
			// A clear apply bill that has not generated a clear bill uses itself as the
			// from-source on unaudit, so from and to are the same bill.
			if ("fa_clearapplybill".equals(curBillentityname)) {
				boolean isgenclearbill = bill.getBoolean("isgenclearbill");
				if (!isgenclearbill) {
					faBizCtrSource = new FaBizCtrSource(curSourceId, curBillentityname);
				}
			}
			fromSourceList.add(faBizCtrSource);
		} 
		
		FaBizCtrUtils.batchUpdateBizCtrForBill(rMasterIdSet, fromSourceList, toSourceId, toSourceEntityName);
	}

}
