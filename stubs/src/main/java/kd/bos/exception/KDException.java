// Stand-in for the platform class kd.bos.exception.KDException: an unchecked platform error.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
