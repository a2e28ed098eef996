package javax.rcm;

import java.util.Properties;

/**
 * Attributes for a given managed resource type. Different managed attributes
 * can be registered and used with {@link Dispenser#getDispenser} method.
 */
public interface ResourceAttributes {

    /**
     * Configures current resource attributes with name-value pairs provided in
     * specified <code>props</code> collection.
     * 
     * @param props
     *            the name-value pairs
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application 
     */
    void configure(Properties props) throws SecurityException;

    /**
     * Gets name of the resource attributes.
     * 
     * @return name of the resource attributes
     */
    String getName();

    /**
     * Gets unit name of the resource attributes.
     * 
     * @return name of the resource attributes unit
     */
    public String getUnitName();

    /**
     * Gets granularity for the resource attributes.
     * 
     * @return granularity for the resource attributes.
     */
    long getGranularity();

    /**
     * Gets maximum measurement delay  for the resource attributes.
     * 
     * @return maximum measurement delay  for the resource attributes.
     */
    long getMaximumMeasurementDelay();

    /**
     * Gets the rate management period for the resource attributes.
     * 
     * @return rate management period for the resource attributes
     */
    long getRateManagementPeriod();

    /**
     * Returns <code>true</code> if managed resources of this type can be
     * reservable, <code>false</code> otherwise.
     * 
     * <p>
     * If <code>isUnbounded()</code> method returns <code>true</code>,
     * then <code>isReservable()</code> method must return <code>false</code>.
     * In other words - unbounded resources are not reservable.
     * </p>
     * 
     * @return <code>true</code> if managed resources of this type can be
     *         reservable, <code>false</code> otherwise
     */
    boolean isReservable();

    /**
     * Returns <code>true</code> if managed resources of this type can be
     * unbounded, and <code>false</code> otherwise.
     * 
     * <p>
     * Resource unboundedness is like a resource without any constraints. In
     * other words - it is resource which is available in unlimited quantities
     * for consumers which use it.
     * </p>
     * <p>
     * If <code>isUnbounded()</code> returns <code>true</code>, then <code>
     * getTotalQuantity()</code> method for attributes should always return
     * <code>-1L</code>.
     * </p>
     * 
     * @return <code>true</code> if managed resources of this type can be
     *  unbounded, and <code>false</code> otherwise
     */
    boolean isUnbounded();


    /**
     * Returns <code>true</code> if managed resources of this type can be
     * disposable, and <code>false</code> otherwise.
     * <p>
     * Once a given amount of a disposable resource is consumed by a consumer,
     * it cannot be used by any other consumer. Disposable resources must not
     * be unbounded.
     * </p>
     *
     * @return <code>true</code> if managed resources of this type can be
     * disposable and <code>false</code> otherwise
     */
    boolean isDisposable();

     /**
     * Gets total quantity value that can be accessed and consumed.
     * If resource is unbounded this method will return value of <code>-1</code>.
     *
     * @return the total quantity of resource, <code>-1</code> in case of
     * unbounded resources
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application
     */
    long getTotalQuantity() throws SecurityException;
    
    /**
     * Returns string representation of ResourceAttributes object.
     * 
     * @return string representation of ResourceAttributes object
     */
    @Override
    String toString();
    
    /**
     * This defines what counts as a duplicate. ResourceAttributesFactory keeps registered
     * attributes in a HashSet and rejects an object equal to one already there, so two objects
     * that should be separate resources must compare unequal.
     */
    @Override
    boolean equals(Object obj);
    
    /**
     * This must agree with equals. If two equal attributes hash differently, the HashSet check in
     * ResourceAttributesFactory misses the duplicate and both get registered. The value must also
     * stay fixed after registration, for example across configure calls, or later contains checks
     * on the set stop finding the object.
     */
    @Override
    int hashCode();
    
}
