package javax.rcm;

/**
 * Interface that has to be inherited by every resource domain's constraint.
 */
public interface Constraint {

    /**
     * Called before a consumption in the domain, to limit it.
     * 
     * @param domain
     *            Domain in which the resource is about to be consumed
     * @param previousUsage
     *            Usage before the consumption
     * @param proposedUsage
     *            Usage the consumption would lead to
     * @return the usage this constraint allows
     */
    long preConsume(ResourceDomain domain, long previousUsage, long proposedUsage);
}
