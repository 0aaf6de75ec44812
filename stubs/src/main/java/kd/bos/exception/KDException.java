// Stand-in of the platform: the base of the platform's unchecked exceptions.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) { super(message); }
}
