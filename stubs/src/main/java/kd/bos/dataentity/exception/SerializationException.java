/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.exception;

public class SerializationException extends RuntimeException {
    public SerializationException(String message) {
        super(message);
    }
}
