/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private ErrorCode errorCode;
    private Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("UNKNOWN_ERR", message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }

    public Object[] getArgs() {
        return args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
