package kd.fi.fa.business.po;

import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;

/**
 * One operation log entry: the org, depreciation use, book and period it ran on (names or ids,
 * kept as text), how many cards, where it came from, its parameters and its type.
 */
public class FaOperationLogInsertPo {

    private final String org;
    private final String depreUse;
    private final String assetBook;
    private final String period;
    private final int cardCount;
    private final String source;
    private final String params;
    private final FaOperationOpTypeEnum opType;

    public FaOperationLogInsertPo(Object org, Object depreUse, Object assetBook, Object period, int cardCount,
            String source, String params, FaOperationOpTypeEnum opType) {
        this.org = String.valueOf(org);
        this.depreUse = String.valueOf(depreUse);
        this.assetBook = String.valueOf(assetBook);
        this.period = String.valueOf(period);
        this.cardCount = cardCount;
        this.source = source;
        this.params = params;
        this.opType = opType;
    }

    public String getOrg() {
        return org;
    }

    public String getDepreUse() {
        return depreUse;
    }

    public String getAssetBook() {
        return assetBook;
    }

    public String getPeriod() {
        return period;
    }

    public int getCardCount() {
        return cardCount;
    }

    public String getSource() {
        return source;
    }

    public String getParams() {
        return params;
    }

    public FaOperationOpTypeEnum getOpType() {
        return opType;
    }
}
