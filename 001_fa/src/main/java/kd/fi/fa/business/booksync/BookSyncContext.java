/*
 * Holds the per-organisation state of one sync run, shared by the sync service and its batch
 * tasks.
 */
package kd.fi.fa.business.booksync;

import kd.bos.dataentity.entity.DynamicObject;

public class BookSyncContext {

	private BookSyncTypeEnum syncType;

	private Long orgId;

	private String orgName;

	/**
	 * Set by the sync service from the default depreciation use after construction, and used for
	 * the outer function mutex.
	 */
	private Long mainDepreuseId;

	/**
	 * The target depreciation use; the sync service passes its destDepreuse here and locks on it
	 * for the inner function mutex.
	 */
	private Long depreuseId;

	/**
	 * Filled from the book status check before the sync runs, and null until then.
	 */
	private Long destBookId;

	private Long periodId;

	private DynamicObject convertRule;

	public BookSyncContext(BookSyncTypeEnum syncType, Long orgId, Long depreuseId, Long periodId) {
		this.syncType = syncType;
		this.orgId = orgId;
		this.depreuseId = depreuseId;
		this.periodId = periodId;
	}

	public BookSyncTypeEnum getSyncType() {
		return syncType;
	}

	public Long getMainDepreuseId() {
		return mainDepreuseId;
	}

	public void setMainDepreuseId(Long mainDepreuseId) {
		this.mainDepreuseId = mainDepreuseId;
	}

	public Long getDestBookId() {
		return destBookId;
	}

	public void setDestBookId(Long destBookId) {
		this.destBookId = destBookId;
	}

	public void setConvertRule(DynamicObject convertRule) {
		this.convertRule = convertRule;
	}

	public DynamicObject getConvertRule() {
		return convertRule;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgName() {
		return orgName;
	}

	public Long getDepreuseId() {
		return depreuseId;
	}

	public Long getPeriodId() {
		return periodId;
	}

}
