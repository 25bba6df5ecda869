// Stand-in for the platform's class: a business error with its message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", "%s"), message);
    }
}
