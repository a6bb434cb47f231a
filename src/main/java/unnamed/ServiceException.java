/*
 * The message constructors pass a null ErrorDetail to TeamworkIOException, and the cause-only
 * constructor forwards just the cause.
 */
package unnamed;

public class ServiceException extends TeamworkIOException {

    private static final long serialVersionUID2 = 123L;

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String string) {
        super(string, (ErrorDetail) null);
    }

    public ServiceException(String string, Throwable cause) {
        super(string, (ErrorDetail) null, cause);
    }
}
