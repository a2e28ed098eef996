package javax.rcm;

/**
 * Resource consuming entity used to resolve targets of resource lending and
 * borrowing transactions on resource domains. Resource consumers can be
 * accounted on <code>ResourceDomain</code>.
 * 
 * <p>
 * Methods of <code>ResourceConsumer</code> throw security exceptions if
 * appropriate permissions are not granted to an invoker application.
 * {@link #newConsumer} requires control permission, while
 * {@link #getConsumer() getConsumer}, {@link #currentConsumers()
 * currentConsumers}, {@link #currentDomains() currentDomains} and
 * {@link #currentDomain(ResourceAttributes) currentDomain} require query
 * permission.
 * </p>
 */
public final class ResourceConsumer {

    /**
     * Underlying wrapped consumer object.
     */
    private final Object consumer;

    /**
     * private <code>ResourceConsumer</code> constructor.
     * 
     * @param consumer
     *            underlying resource consumer
     */
    private ResourceConsumer(Object consumer) {
        // Asserts run only with -ea. Both factory paths already pass a non-null object:
        // _newConsumer rejects null, and _currentConsumers passes the current thread.
        assert consumer != null;
        this.consumer = consumer;
    }

    /**
     * Method create a new <code>ResourceConsumer</code>.
     * <em>Implementation of this method does not verify whether <code>consumer
     * </code> is a real resource consuming entity (live thread) etc.</em>
     * 
     * @param consumer
     *            underlying consuming entity
     * @throws UnsupportedOperationException
     *             if <code>consumer</code> is <code>null</code>
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application            
     */
    public static ResourceConsumer newConsumer(Object consumer)
            throws UnsupportedOperationException, SecurityException {
        // Control permission on "*" is required. Creating the wrapper does not bind it to any
        // domain.
        SecurityUtil.checkControlPermission("*");
        return _newConsumer(consumer);
    }

    /**
     * Method that create a new <code>ResourceConsumer</code>. It is implemented
     * to enable package local calls without performing security permissions
     * check.
     * 
     * @param consumer
     *            underlying consuming entity
     * @throws UnsupportedOperationException
     *             if <code>consumer</code> is <code>null</code>
     */
    static ResourceConsumer _newConsumer(Object consumer)
            throws UnsupportedOperationException {

        // Only null is rejected. Any other object is accepted, despite the message naming Thread.
        if (consumer == null)
            throw new UnsupportedOperationException("null (JVM)"
                    + " is not a valid consumer (this implementation of "
                    + "JSR 284 supports only java.lang."
                    + "Thread instances as consumers)");

        // Every call makes a new wrapper. Wrappers of the same object are equal but not identical,
        // so compare them with equals.
        return new ResourceConsumer(consumer);
    }

    /**
     * Gets underlying consumer wrapped by a specified
     * <code>ResourceConsumer</code> object. This way one can get an underlying
     * object referring to resource consumer.
     * 
     * @return the underlying consumer wrapped by the
     *         <code>ResourceConsumer</code>
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application            
     */
    public Object getConsumer() throws SecurityException {
        SecurityUtil.checkQueryPermission("*");
        return _getConsumer();
    }

    /**
     * Returns the consumer. This method is provided with no security check. It
     * is only for package local usage.
     */
    Object _getConsumer() {
        // This returns the wrapped object itself, not a copy.
        return consumer;
    }

    /**
     * Get all domains that underlying consumer is currently accounted to.
     * 
     * @return the domains that consumer is accounted to
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application            
     */
    public ResourceDomain[] currentDomains() throws SecurityException {
        SecurityUtil.checkQueryPermission("*");
        // The lookup is keyed by the wrapped object, so every wrapper of the same thread sees the
        // same domains.
        return ConsumersRegistry.getConsumerDomains(consumer);
    }

    /**
     * Get currently accounted domain (for a related resource attributes) for
     * currently represented consumer.
     * 
     * @param attributes
     *            attributes of a resource that consumer is accounted to.
     * @throws NullPointerException
     *             if specified <code>attributes</code> value is <code>null</code>
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application
     */
    public ResourceDomain currentDomain(ResourceAttributes attributes)
            throws SecurityException, NullPointerException {
        // The null check comes before the permission check, so null gives NullPointerException
        // even without permission. Permission is then checked per resource name.
        if (attributes == null)
            throw new NullPointerException("Resource attributes argument is "
                    + "null");

        SecurityUtil.checkQueryPermission(attributes.getName());
        return _currentDomain(attributes);
    }

    /**
     * Returns the domain the consumer is currently accounted to for the
     * resource defined by specified <code>attributes</code> argument, without
     * security check.
     * 
     * @param attributes
     *            attributes of a resource that consumer is accounted to.
     * @return the domain the consumer is currently accounted to
     */
    ResourceDomain _currentDomain(ResourceAttributes attributes) {
        // The lookup goes by getName(), so distinct attributes with equal names resolve to the
        // same entry.
        return ConsumersRegistry.getConsumerDomain(consumer, attributes
                .getName());
    }

    /**
     * Returns the <code>ResourceConsumer</code>s for the current environment
     * calling this method - a single consumer wrapping the current thread.
     * 
     * @return the consumers for the underlying environment calling this method
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application            
     */
    public static ResourceConsumer[] currentConsumers() throws SecurityException {
        SecurityUtil.checkQueryPermission("*");
        return _currentConsumers();
    }

    /**
     * Returns current consumers - no security check. For local usage only!
     */
    static ResourceConsumer[] _currentConsumers() {
        
        Thread currentThread = Thread.currentThread();
        // The array always holds exactly one new wrapper around the calling thread.
        return new ResourceConsumer[] { new ResourceConsumer(currentThread) };
    }

    /**
     * Compares this <code>ResourceConsumer</code> to the specified object.
     * 
     * @param o
     *            the object to compare with.
     * @return <code>true</code> if the objects are the same, <code>false</code>
     *         otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (!(o instanceof ResourceConsumer))
            return false;

        ResourceConsumer otherConsumer = (ResourceConsumer) o;

        // consumer is never null here. For a Thread, equality is identity, since Thread does not
        // override equals.
        return otherConsumer.consumer.equals(consumer);
    }

    /**
     * Gets hashCode for this consumer.
     * 
     * @return this consumer's hashCode
     */
    @Override
    public int hashCode() {
        // This matches equals by hashing the wrapped object, so equal wrappers land in the same
        // hash bucket.
        return this.consumer.hashCode();
    }

}
