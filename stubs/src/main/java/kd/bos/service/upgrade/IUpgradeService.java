/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.service.upgrade;

/** An upgrade step the host calls around the SQL file of a version. */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
