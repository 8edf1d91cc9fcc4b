package kd.fi.fa.business.po;

/**
 * What locks a card for a book: the book and the entity of the business that holds the lock.
 */
public class FaCardBusCtrDetailPo {

    private Long assetBookId;
    private String sourceEntityType;

    public Long getAssetBookId() {
        return assetBookId;
    }

    public void setAssetBookId(Long assetBookId) {
        this.assetBookId = assetBookId;
    }

    public String getSourceEntityType() {
        return sourceEntityType;
    }

    public void setSourceEntityType(String sourceEntityType) {
        this.sourceEntityType = sourceEntityType;
    }
}
