/*
 * A business exception built from a message, or from a cause whose message becomes the text, with
 * the cause's toString used when that message is null.
 */
package kd.fi.fa.common.exception;

import kd.bos.exception.KDBizException;

public class FaException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public FaException(String message) {
        super(message);
    }

    public FaException(Throwable cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        initCause(cause);
    }
}
