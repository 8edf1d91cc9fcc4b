package kd.fi.fa.business.po;

import java.util.Date;
import java.util.TimeZone;

/**
 * A period of the date search tree: its id and its begin and end dates (a bare end date counts
 * as the whole day).
 */
public class FaFindPeriodTreeNode {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Long periodId;
    private final Date beginDate;
    private final Date endDate;

    public FaFindPeriodTreeNode(Long periodId, Date beginDate, Date endDate) {
        this.periodId = periodId;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    /** Negative when the date is before this period, positive when after it, 0 inside it. */
    public int compareWithDate(Date date) {
        if (date.before(beginDate)) {
            return -1;
        }
        // an end date without a time of day counts as the whole day; one with a time (23:59:59) is the last instant
        long endTime = endDate.getTime();
        long end = (endTime + TimeZone.getDefault().getOffset(endTime)) % DAY_MILLIS == 0 ? endTime + DAY_MILLIS - 1 : endTime;
        if (date.getTime() > end) {
            return 1;
        }
        return 0;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
