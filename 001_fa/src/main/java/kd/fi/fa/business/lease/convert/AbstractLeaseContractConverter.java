package kd.fi.fa.business.lease.convert;

import java.util.List;

/**
 * 租赁合同转换器：把来源数据转换为生成新租赁合同所需的数据
 */
public abstract class AbstractLeaseContractConverter {

    /**
     * @return 每张新合同一条数据，顺序即生成顺序
     */
    public abstract List<LeaseContractData> convert();
}
