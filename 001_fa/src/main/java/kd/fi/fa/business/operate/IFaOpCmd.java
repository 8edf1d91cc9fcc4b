package kd.fi.fa.business.operate;

/**
 * A bill command run on audit and unaudit.
 */
public interface IFaOpCmd {

    void doAudit();

    void doUnaudit();
}
