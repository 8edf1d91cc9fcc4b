package kd.fi.fa.business.errorcode;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the fixed-assets app carry the app's prefix.
 */
public class FaErrorCodeUtil {

    private static final String PREFIX = "fi.fa.";

    public static ErrorCode create(String code, String message) {
        return new ErrorCode(PREFIX + code, message);
    }
}
