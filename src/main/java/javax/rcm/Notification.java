package javax.rcm;

/**
 * Interface that has to be inherited by every resource's notification.
 */
public interface Notification {

    /**
     * Notification that can be fired when a resource consumer has used some resources.
     * 
     * @param domain
     *            Domain on which the resource was consumed
     * @param previousUsage
     *            Usage before the consumption
     * @param currentUsage
     *            Usage after the consumption
     */
    void postConsume(ResourceDomain domain, long previousUsage, long currentUsage);
}
