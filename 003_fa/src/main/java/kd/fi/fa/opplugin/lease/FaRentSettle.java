/*
 * Runs rent settlement for one lease contract and one settlement period in a fixed order:
 * rentSettle calls beforeGenerate, generateSettleData, afterGenerate and insertSettleData. The
 * constructor sets the period and contract. rentSettleList is handed to the amortization scheme
 * from FaAmortizeSchemeFactory, then checked and saved by the later steps. An exception in any
 * step stops the steps after it, so nothing is saved when a check fails.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 租金结算
 * 
 */
public class FaRentSettle implements IFaRentSettle{
    private static final Log log = LogFactory.getLog(FaRentSettle.class);

    String settlePeriod = null;
    DynamicObject leaseContract = null;
    /**
     * The list is created empty and passed by reference to the scheme; rows are saved only after
     * afterGenerate has passed.
     */
    DynamicObjectCollection rentSettleList = new DynamicObjectCollection();

    public FaRentSettle(String settlePeriod, DynamicObject leaseContract) {
        this.settlePeriod = settlePeriod;
        this.leaseContract = leaseContract;
    }

    @Override
    public void beforeGenerate() {
        // A null contract is stopped before it reaches the factory.
        if (leaseContract == null) {
            throw new KDBizException(ResManager.loadKDString("合同数据为空，不能继续做结算，请检查。", "FaRentSettle_0",
                "fi-fa-opplugin", new Object[0]));
        }

    }

    @Override
    public void generateSettleData() {
        // 执行租金结算模板计算结算数据
        IFaAmortizeAlgorithm amortizeAlg =FaAmortizeSchemeFactory.getAmortizeScheme(settlePeriod, leaseContract, rentSettleList);
        // The scheme is chosen from the period and contract, and the calculation itself happens in
        // its generateSettleData.
        amortizeAlg.generateSettleData();
    }

    @Override
    public void afterGenerate() {
        if (rentSettleList == null) {
            throw new KDBizException(ResManager.loadKDString("生成的结算数据为空，请检查。", "FaRentSettle_1",
                "fi-fa-opplugin", new Object[0]));
        }
        // 获得负数实体值
        List<Object> isNegativeRentSettleList =
                rentSettleList.stream().filter(v -> isNegative(v)).collect(Collectors.toList());
        // isNegativeRentSettleList不为空则报错并打印日志
        if (isNegativeRentSettleList.size() > 0) {
            log.error("-leasecontractId,settledate,irr,rent,interst,principal,endleaseliab--出现负数打印-");
            StringBuilder sb = new StringBuilder();
            // Every row is logged, not only the negative ones, in the order of the header above:
            // contract id, date, irr, rent, interest, principal, end liability.
            for (DynamicObject leaseRentSettle : rentSettleList) {
                Long leasecontractid = leaseRentSettle.getLong("leasecontract_id");
                Date settledate = leaseRentSettle.getDate("settledate");
                String settledateStr = DateUtil.getShortDate().format(settledate);
                BigDecimal irr = leaseRentSettle.getBigDecimal("irr");
                BigDecimal rent = leaseRentSettle.getBigDecimal("rent");
                BigDecimal interst = leaseRentSettle.getBigDecimal("interest");
                BigDecimal principal = leaseRentSettle.getBigDecimal("principal");
                BigDecimal endleaseliab = leaseRentSettle.getBigDecimal("endleaseliab");
                sb.append("Id:").append(leasecontractid).append(",");
                sb.append(settledateStr).append(",");
                sb.append(irr).append(",");
                sb.append(rent).append(",");
                sb.append(interst).append(",");
                sb.append(principal).append(",");
                sb.append(endleaseliab).append("\n");
            }
            log.error(sb.toString());
            // Throwing here keeps insertSettleData from running, so no row of a batch with a bad
            // value is saved.
            throw new KDBizException(
                ResManager.loadKDString("租金、利息费用、本金、期末租赁负债存在负数情况，请检查。", "FaRentSettle_2",
                    "fi-fa-opplugin", new Object[0]));
        }
    }

    @Override
    public void insertSettleData() {
        // All rows are saved in a single call.
        SaveServiceHelper.save(rentSettleList.toArray(new DynamicObject[0]));
    }

    @Override
    public void rentSettle() {
        beforeGenerate();
        generateSettleData();
        afterGenerate();
        insertSettleData();
    }

    /**
     * 判断入参是否是负数(利息为零时也视为异常)
     *
     * @return 是否是负数
     */
    private boolean isNegative(DynamicObject leaseRentSettle) {
        // Rent and ending lease liability may be zero, but interest must be strictly positive. For
        // example, rent 0 with interest 0 is flagged, while rent 0, interest 5 and liability 0 is
        // not. Principal is not checked here.
        BigDecimal rent = leaseRentSettle.getBigDecimal("rent");
        if (rent.compareTo(BigDecimal.ZERO) < 0) {
            return true;
        }
        BigDecimal interst = leaseRentSettle.getBigDecimal("interest");
        if (interst.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        BigDecimal endleaseliab = leaseRentSettle.getBigDecimal("endleaseliab");
        if (endleaseliab.compareTo(BigDecimal.ZERO) < 0) {
            return true;
        }

        return false;
    }

}
