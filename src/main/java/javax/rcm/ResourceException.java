package javax.rcm;

/**
 * Thrown when a resource request can not be satisfied, and in a thread that is stopped for using
 * more of a resource than its domain grants.
 */
public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 4380937416367519785L;

    public ResourceException(String message) {
        super(message);
    }
}
