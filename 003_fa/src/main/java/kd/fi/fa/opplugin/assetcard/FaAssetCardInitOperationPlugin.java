/*
 * Operation plugin for initialization asset cards. When adding validators, it rejects a save if
 * the card's org has an fa_assetbook with status "C", and it adds the clear-apply and product-line
 * validators. Before the save transaction, it sets status fields on every card; cards that come
 * from the lease contract init bill are instead linked to their contract. At the start of the
 * transaction, cards without a masterid take their own id. At the end of the transaction,
 * financial cards are copied for all saved asset card ids.
 */
package kd.fi.fa.opplugin.assetcard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.opplugin.FaRealCheckClearApplyValidator;
import kd.fi.fa.opplugin.realcard.FaRealCardSaveOp;
import kd.fi.fa.opplugin.validator.FaProductLineValidator;
import kd.fi.fa.utils.FaOpUtils;

/**
 * 初始化实物卡片
 */
public class FaAssetCardInitOperationPlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(FaAssetCardInitOperationPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads org_id, so the org must be loaded.
        fieldKeys.add("org");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // masterid is filled after the parent's handling of the transaction start.
        setMasterId(e);
    }

    /**
     * 操作事务结束时复制财务卡片
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Object> realIds = new HashSet<>(dataEntities.length);
        for (DynamicObject assetCard : dataEntities) {
            Object realCardId = assetCard.get("id");
            // Cards without an id are skipped; the set drops duplicates.
            if (realCardId != null)
                realIds.add(realCardId);
        }
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        // Copies financial cards for the collected asset card ids, with zeros and nulls passed for
        // the other arguments.
        fCardDao.copyFinCards(0L, 0L, realIds.toArray(), null, null, null);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationName = e.getOperationKey();
        // Only this operation key changes the cards; any other key leaves them as they are.
        if ("assetcardinitsave".equals(operationName)) {
            DynamicObject[] assetCards = e.getDataEntities();
            Set<DynamicObject> leaseCards = new HashSet<>(assetCards.length);
            for (DynamicObject dataEntity : assetCards) {
                dataEntity.set("billstatus", BillStatus.C.toString());
                dataEntity.set("bizstatus", BizStatusEnum.READY);
                dataEntity.set("initialcard", Boolean.TRUE);
                Object srcBillEntityName = dataEntity.get("srcbillentityname");
                // Cards from fa_lease_contract_init keep their source flag and are linked to their
                // lease contract in one batch call after the loop.
                if(!"fa_lease_contract_init".equals(srcBillEntityName)){
                    dataEntity.set("sourceflag", SourceFlagEnum.INITIAL); //初始化单
                }else{
                    leaseCards.add(dataEntity);
                }
            }
            if(!leaseCards.isEmpty()){
                FaRealCardSaveOp.addLeaseContractLinkRealCard(leaseCards, "fa_asset_card");
            }
        }
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 保存：账簿已经结束初始化时不能操作
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取 表单数据
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                String operateName = this.getOperateKey();
                // The result is cached per org id string, so each org is queried once per validate
                // call. For example, five cards in two orgs lead to two exists queries.
                Map<String, Boolean> org2HasEndInitBook = new HashMap<>();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject realCardObj = extendedDataEntity.getDataEntity();

                    // Only the save key has a case, so other operation keys add no error here.
                    switch (operateName) {
                        // 保存
                        case "assetcardinitsave":
                        
                        	String orgIdStr = realCardObj.getString("org_id");
                        	Long orgId = realCardObj.getLong("org_id");
                            
                            Boolean hasEndInitBook = org2HasEndInitBook.get(orgIdStr);		// 按组织缓存查询结果
                            if(hasEndInitBook == null) {
                            	QFilter filterOrg = new QFilter("org.id", "=", orgId);	// org
                        		QFilter filterEnable = new QFilter("status", "=", "C");	// C：enable
                        		boolean isHasEndInitBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[] { filterOrg, filterEnable });
                        		org2HasEndInitBook.put(orgIdStr, isHasEndInitBook);
                        		hasEndInitBook = isHasEndInitBook;
                            }

                            // An org with such a book blocks every card of that org in the batch.
                            if (hasEndInitBook) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("账簿已结束初始化，不能操作。",
                                        "FaAssetCardInitOperationPlugin_0", "fi-fa-opplugin"));
                                continue;
                            }
                    }
                }
            }
        });
        
        // Runs in addition to the book check above, on the same operation.
        e.addValidator(new FaRealCheckClearApplyValidator(this.billEntityType));
        
        e.addValidator(new FaProductLineValidator());
    }
    
	/**
	 * A card whose masterid is 0 takes its own id as masterid; a card that already has a masterid
	 * keeps it.
	 */
	protected void setMasterId(BeginOperationTransactionArgs e) {
		List<DynamicObject> cards = FaOpUtils.getDataEntities(e);
		for (DynamicObject card : cards) {
			long master = card.getLong("masterid");
			if (master == 0L) {
				card.set("masterid", card.getLong("id"));
			}
		}
	}

}
