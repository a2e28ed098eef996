package javax.rcm;

import com.oracle.weblogic.rcm.WLSHelper;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.rcm.resource.CpuTimeResourceAttributes;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.work.IDBasedConstraintEnforcement;

/**
 * A representation of an abstract domain within <tt>javax.rcm</tt> model. <p>
 * 
 * ResourceDomain is the key object of Java RCM management system. It represents the usage
 * of a resource by an associated set of consumers, forming a domain. ResourceDomain
 * object is the only entry point for resource requests from consumers.<p>
 * 
 * Each ResourceDomain is governed by associated {@link Dispenser} instance, which is
 * responsible for managing it's reservationand usage of the resource in the
 * context of other ResourceDomains. In other words, Dispenser provides the context
 * for the domain under which the domain operates. For example, if resource is
 * a reservable resource, the reservation allocated to a domain will depend on the reservations
 * allocated to <i>other</i> domains associated with the same resource.<p>
 * 
 * ResourceDomain objects are managed by the RCM system in following sense:
 * <ul>
 * <li> After a ResourceDomain object is created, it can be queried only with explicit
 * {@link javax.rcm.ResourcePermission} with 'query' allowed against resource name provided in
 * {@link ResourceAttributes}.
 * <li> Resource domain can be terminated only if it has no consumers bound to it. A domain
 * terminated will disable some of functionality (like adding consumers). Calling such methods in
 * a terminated domain will result in IllegalStateException to be thrown describing the failure.
 * <li> Once a ResourceDomain is terminated, its name is made available for reuse.
 * </ul>
 */


public class ResourceDomain {

    //Static data.
  private final static Set<String> domainNames = new HashSet<String>();

    

    //Parameterized class data.
    private long reservation = 0;
    /**
     * Changed only while the dispenser's usage lock is held, in _consume and relinquish. It cannot
     * drop below zero, because grants are non-negative and relinquish refuses more than the
     * current value.
     */
    private long usage = 0;
    /**
     * Null when the dispenser's rate management period is not positive. getUsageRate then throws
     * IllegalStateException.
     */
    private UsageRateRecord usageRateRecord = null;
    /**
     * Set only by terminate, under consumersLock. Nothing in this class clears it again.
     */
    private boolean isTerminated = false;
    
    //Instance data.
    private String name;
    private Dispenser dispenser = null;    
    /**
     * Copy-on-write lists let checkConstraints and invokeNotifications iterate over a snapshot.
     * Duplicates are kept: a constraint added twice is applied twice, and one remove call drops
     * only one occurrence.
     */
    protected Collection<Constraint> constraints = new CopyOnWriteArrayList<Constraint>();
    protected Collection<Notification> notifications = new CopyOnWriteArrayList<Notification>();
    protected Object constraintsLock = new Object();
    protected Object notificationsLock = new Object();
    /**
     * Held while consumers are bound and while the domain terminates. This means a consumer cannot
     * be bound after terminate has found the registry empty.
     */
    protected Lock consumersLock = new ReentrantLock();

    //Logging
    public static final DebugLogger DEBUG_LOGGER = DebugLogger.getDebugLogger("DebugRCM");
    
  /**
   * Domain names are unique across the JVM until the domain holding them is terminated. The
   * add-and-test runs under one lock, so when two creators use the same name at once, exactly one
   * of them fails.
   */
  private static void addDomainName(String name) throws IllegalArgumentException {
    synchronized (domainNames) {
      if (!domainNames.add(name)) {
        throw new IllegalArgumentException("Domain with name " + name + "was already created");
      }
    }
  }

    protected ResourceDomain(Dispenser dispenser, String name) throws IllegalArgumentException {
        assert dispenser != null;

        // The name is reserved before anything else. A duplicate name therefore fails before the
        // domain reaches the dispenser or a CPU management thread is started.
        addDomainName(name);

        this.name = name;

        this.dispenser = dispenser;
        // Once registered, this domain counts toward the dispenser's totals and its reservation
        // decisions.
        dispenser.addDomain(this);

        //Start thread management thread if this is a cpu management domain.
        if ("javax.rcm.resource.CpuTimeResourceAttributes".equals(_getResourceAttributes().getName())) {
            // CPU domains are recognized by the attributes name. Each such domain gets its own
            // management thread.
            CpuManager.startDomainCpuManagementThread(this);
        }

        // The period is handed to UsageRateRecord, which takes nanoseconds. Zero or a negative
        // period turns rate tracking off for this domain.
        long rateManagementPeriod = dispenser.getAttributes().getRateManagementPeriod();
        if (rateManagementPeriod > 0) {
            this.usageRateRecord = new UsageRateRecord(rateManagementPeriod);
        } else {
            this.usageRateRecord = null;
        }

    }

    //==============================================
    //Static methods
    //==============================================

    /**
     * Creates, activates and returns new ResourceDomain instance. If a domain with such name was already created in this
     * JVM (and not yet terminated), IllegalArgumentException is thrown.<p> 
     * 
     * Newly created ResourceDomain is bound to the Dispenser registered for the given {@link ResourceAttributes}
     * instance and is registered as an MBean. See the description of the  {@link javax.rcm.Dispenser}
     * for more detailed description of Dispenser class and its function in the RCM model.
     * 
     * Only resources with {@link ResourcePermission} with 'control' set to true may create new ResourceDomain instances.
     * 
     * @param resourceAttributes - ResourceAttributes instance describing the attributes of resource that new domain will manage.
     * This parameter can not be null.
     * @param name - name of a new ResourceDomain instance.
     * @return Newly created and activated ResourceDomain instance. This return value can not be null.
     * @throws NullPointerException thrown if resourceAttributes parameter is null.
     * @throws IllegalArgumentException if name was already used and resource domain with such name is already active.
     * @throws IllegalStateException thrown if no Dispenser is registered for resourceAttributes.
     * @throws SecurityException if resource's ResourceAttributes name was not granted 'control' permission to the domain to be created. 
     * Note that NullPointerException is thrown before SecurityException is thrown.
     *  
     */
    public static ResourceDomain newDomain(ResourceAttributes resourceAttributes, String name) 
       throws SecurityException, IllegalArgumentException, NullPointerException {

        // Checked before the permission check, so a null argument yields NullPointerException
        // rather than SecurityException, as documented.
        if (resourceAttributes == null) {
            throw new NullPointerException("Resource attributes name can't be null");
        }
 		
        
        // The permission check precedes the dispenser lookup. A caller without 'control' gets
        // SecurityException even for attributes with no registered dispenser.
        SecurityUtil.checkControlPermission(resourceAttributes.getName());
        Dispenser dispenser = Dispenser.getDispenser(resourceAttributes);
        if (dispenser == null) {
            throw new IllegalStateException("Resource attributes: " + resourceAttributes + " not registered");
        }

        // Throws IllegalArgumentException for a name already in use. The MBean is registered only
        // after construction has succeeded.
        ResourceDomain newDomain = new ResourceDomain(dispenser, name);
        registerDomainMBean(newDomain);
        
        log("New domain for " + resourceAttributes + " created");

        return newDomain;
    }

    //=================================================
    //Instance methods
    //=================================================

    /**
     * Returns name of resource domain. 
     * @return name of the resource domain.
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * Returns total reservation for all domains governed by Dispenser instance holding the domain.
     * 
     * @return sum of reservations of all resource domains governed by Dispenser instance holding the domain.
     * @throws SecurityException if resource's ResourceAttributes name was not granted 'query' permission to the domain to be queried.
	 * @throws IllegalStateException if resource is not reservable.
     * @see Dispenser
     */
    public long getTotalReservation() throws SecurityException, IllegalStateException {
    	checkQueryPermission();
        if (!_getResourceAttributes().isReservable()) {
            throw new IllegalStateException("Resource is not reservable");
        }
        return dispenser.getTotalReservation();
    }


    /**
     * 
     * Returns total usage for all domains governed by Dispenser instance holding the domain.
     * 
     * @return sum of usages of all resource domains governed by Dispenser instance holding the domain.
     * @throws SecurityException if resource's ResourceAttributes name was not granted 'query' permission to the domain to be queried.
     * @see Dispenser
     */
    public long getTotalUsage() throws SecurityException {
    	checkQueryPermission();
        return _getTotalUsage();
    }

    /**
     * Package-private variant without the permission check. The public method checks first and
     * then delegates here; the other underscored methods follow the same pattern.
     */
    long _getTotalUsage() {
        return dispenser.getTotalUsage();
    }


    /**
	 * Terminates the ResourceDomain instance and makes its name available
	 * for reuse.
	 * 
	 * @throws SecurityException if resource's ResourceAttributes name was not
	 *           granted 'control' permission to the domain to be terminated.
	 * @throws IllegalStateException if at least one consumer is bound to the domain.
	 * 
	 */
    public void terminate() throws SecurityException, IllegalStateException {
        checkControlPermission();

        // The registry check and the flag change happen under consumersLock, the same lock
        // _addConsumer holds. Either an add binds first and this throws, or the add sees
        // isTerminated and throws.
        consumersLock.lock();
        try {
           Collection<ResourceConsumer> consumers = ConsumersRegistry.getDomainConsumers(this);
           if (consumers.size() > 0) {
              throw new IllegalStateException("Trying to terminate domain with at least one consumer bound to it");
           }
            isTerminated = true;
            // The name becomes reusable at once. A new domain with the same name may be created
            // while this object still exists.
            synchronized (domainNames) {
                domainNames.remove(getName());
            }
        } finally {
            consumersLock.unlock();
        }
    }


	/**
	 * Returns status of resource domain. Returns true if domain was terminated.
	 * 
	 * @return true if domain was terminated, false if it was not.
	 */
    public boolean isTerminated() {
        return isTerminated;
    }

	/**
	 * Returns an array of ResourceConsumers for this domain.
	 * 
	 * @return an array of ResourceConsumers for this domain.
	 * 
	 * @throws SecurityException if resource's ResourceAttributes name was not
	 *           granted 'query' permission to the domain to be queried.
	 */
    public ResourceConsumer[] getResourceConsumers() throws SecurityException {
        checkQueryPermission();
        return _getResourceConsumers();

    }

    /**
     * Returns a new array, which is empty when nothing is bound.
     */
    ResourceConsumer[] _getResourceConsumers() throws SecurityException {
        Collection<ResourceConsumer> consumers = ConsumersRegistry.getDomainConsumers(this);
        return consumers.toArray(new ResourceConsumer[0]);
    }
    
	/**
	 * Adds ResourceConsumer to domain. If ResourceConsumer, represented by Object passed
	 * by getConsumer() method, is already bound to a domain, least recently added is replaced with new domain. In other words,
	 * if ResourceConsumer is bound to more than one ResourceDomain, it may remove itself
	 * from one and add to another domain.
	 * 
	 * @param resourceConsumer
	 *            ResourceConsumer object to be associated with this domain. This
	 *            parameter can not be null.
	 * @throws NullPointerException
	 *            - thrown if consumer paremeter is null
	 * @throws IllegalArgumentException
	 *            - thrown if resource is javax.rcm.resource.CpuTimeResourceAttributes 
	 *            and consumer is not a Thread instance. 
	 * @throws IllegalStateException
	 *            if domain was terminated. this exception is also thrown if new consumer
	 *            to be added to a domain and is currently bound to another
	 *            domain, and is the only consumer in the other domain, and usage in that
	 *            other domain is non-0, and that other domain's resource type is
	 *            disposable.
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain to be added.
	 * 
	 */
    public void addConsumer(ResourceConsumer resourceConsumer) throws IllegalArgumentException,
    IllegalStateException, SecurityException {

        if (resourceConsumer == null) {
            throw new NullPointerException("Trying to add resource consumer that is null");
        }
        // The null check precedes the permission check, so a null argument gives
        // NullPointerException even without 'control'.
        checkControlPermission();
        
        _addConsumer(resourceConsumer);
    }


    void _addConsumer(ResourceConsumer resourceConsumer) 
       throws IllegalArgumentException, IllegalStateException {

        // Repeated here because callers in the package reach this method without going through
        // addConsumer.
        if (resourceConsumer == null) {
            throw new NullPointerException("Trying to add resource consumer that is null");
        }

        consumersLock.lock();
        try {
            // Tested under consumersLock; see terminate for why.
            if (isTerminated) {
                throw new IllegalStateException("Domain is terminated");
            }
            
            Object consumer = resourceConsumer._getConsumer();
            
            //Threads added to a CPU time domain are suspended.
	        boolean isCpuTimeDomain = "javax.rcm.resource.CpuTimeResourceAttributes".equals(_getResourceAttributes().getName());
	        if (isCpuTimeDomain) {
                // In a CPU time domain, a consumer that is not a Thread is refused before anything
                // is suspended or bound.
                if (!(consumer instanceof Thread)) {
                	throw new IllegalArgumentException("Only thread as resource consumer is supported by " +
					"javax.rcm.resource.CpuTimeResourceAttributes resource. This consumer is of type " +
					consumer.getClass().getSimpleName());
                }
            }
	        ConsumersRegistry.addConsumerToDomain(consumer, this);
	        if (isCpuTimeDomain) {
            	// The thread is suspended after it is bound, while consumersLock is still held, so
            	// the domain's management thread sees it and resumes it, even when it added itself.
            	CpuManager.suspendThread((Thread)consumer);
            }
        } finally {
            consumersLock.unlock();
        }

    }


	/**
	 * Removes ResourceConsumer from this domain. This method returns false if
	 * consumer was not bound to this domain. Note that before removing a
	 * ResourceConsumer from domain, if getUsage() returns non-zero and resourceAttributes
	 * is of disposable type, IllegalStateException is thrown.
	 * 
	 * @param resourceConsumer
	 *            ResourceConsumer object to be removed from this domain. This
	 *            parameter can not be null.
	 * @throws NullPointerException
	 *            - thrown if consumer paremeter is null
	 * @throws IllegalStateException
	 *            - thrown if usage in this domain is non-0, and this domain's
	 *            resource type is disposable.
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain to be removed.
	 * @return true if consumer was bound to this domain, and has been
	 *         successfully removed, false otherwise.
	 */
    public boolean removeConsumer(ResourceConsumer resourceConsumer) 
       throws IllegalArgumentException, IllegalStateException, SecurityException {

        if (resourceConsumer == null) {
            throw new NullPointerException("Trying to remove resource consumer that is null");
        }
        checkControlPermission();

        return _removeConsumer(resourceConsumer);
    }


    boolean _removeConsumer(ResourceConsumer resourceConsumer) {

        if (resourceConsumer == null) {
            throw new NullPointerException("Trying to remove resource consumer that is null");
        }
        checkControlPermission();


        //Remove needs to acquire lock on distribution lock during entire operation
        synchronized (dispenser.getUsageLock()) {
            consumersLock.lock();
            try {

                // For a disposable resource, a domain that still holds usage cannot lose a
                // consumer; its usage has to be relinquished to zero first.
                if (_getResourceAttributes().isDisposable()) {
                	if (_getUsage() > 0) {
                		throw new IllegalStateException("Resource is disposable and usage is non-zero (" +
                			this.getUsage() + ")");
                	}
                }
                
                Object consumerThread = resourceConsumer._getConsumer();
                // Returns false when the consumer was not bound to this domain.
                return ConsumersRegistry.removeConsumerFromDomain(consumerThread, this);

            } finally {
                consumersLock.unlock();
            }
        }
    }

    /**
     * Returns current usage of this Resource Domain. Usages of different domains may have different semantics,
     * depending on the implementation of the managed resource.
     * 
     * @return Current usage value.
     * @throws SecurityException if resource's ResourceAttributes name was not granted 'query' permission to the domain to be queried.
     */
    public long getUsage() throws SecurityException {
    	checkQueryPermission();
        return _getUsage();
    }


    /**
     * Unsynchronized read. Callers that need a value consistent with a following update hold the
     * dispenser usage lock, as _consume and relinquish do.
     */
    protected long _getUsage() {
        return usage;
    }


    /**
	 * Returns an instance of {@link ResourceAttributes} that may queried for several
	 * attributes of the managed resource.
	 * 
	 * @return ResourceAttributes instance that may queried for several
	 *         attributes of the managed resource. The returned Resource
	 *         Attributes instance is immutable.
	 * @throws SecurityException
	 *             if the resource's ResourceAttributes name was not granted
	 *             'query' permission to the domain to be queried.
	 */
	public ResourceAttributes getResourceAttributes() throws SecurityException {
		checkQueryPermission();
        return _getResourceAttributes();
    }

	ResourceAttributes _getResourceAttributes() {
        return dispenser.getAttributes();
    }


    /**

	 * This method attempts to set reservation to value provided by
	 * parameter. Whether the reservation can be granted is decided by the
	 * Dispenser governing this domain.
	 * Note that attempting to set a reservation of a terminated domain that is not
	 * lower than the current one will result in IllegalStateException to be thrown,
	 * whereas decreasing it may be allowed.
	 * 
	 * 
	 * @param reservation
	 *            Value of reservation to be set. The reservation must be
	 *            non-negative and less than or equal to total possible reservation
	 *            for reservable resource.
	 * 
	 * @throws IllegalStateException
	 *            If ResourceAttributes passed to create ResourceDomain was not reservable.
	 * 
	 * @throws IllegalArgumentException
	 *            If reservation is negative
	 * @throws ResourceException
	 *            If the newly acquired reservation can not be granted.
	 * @throws SecurityException
	 *             if the resource's ResourceAttributes name was not granted
	 *             'control' permission to the domain to be controlled.
	 * 
	 */
    public void setReservation(long reservation) throws SecurityException, 
    IllegalArgumentException, IllegalStateException, ResourceException {

        checkControlPermission();

        // Checks run in this order: permission, reservable, then sign. A negative value on a
        // non-reservable resource therefore reports IllegalStateException.
        if (!dispenser.getAttributes().isReservable()) {
            throw new IllegalStateException(
            "Resource "+dispenser.getAttributes().getName()+" is not reservable");
        }
        if (reservation < 0) {
            throw new IllegalArgumentException(
				"Reservation can't be negative ("+reservation+")");
        }
        
        synchronized (dispenser.getReservationLock()) {
        	// A terminated domain may only lower its reservation, and an equal value is refused as
        	// well. With a current reservation of 10, setting 10 throws, while setting 5 is passed
        	// on to the dispenser.
        	if (isTerminated && (reservation >= _getReservation())) {
        		throw new IllegalStateException("Trying to increase reservation for terminated domain");
        	}
        	
            // Decided under the dispenser's reservation lock, so this decision and the stored
            // value cannot interleave with another domain's request. On refusal the old
            // reservation stays in place.
            if (dispenser.canReserve(this, reservation)) {
                this.reservation = reservation;
            }
            else {
                throw new ResourceException("Reservation request (" + reservation + ") can not be satisfied");
            }
        }

    }


    /**
	 * Returns cumulative reservation cumulative for the domain.
	 *
	 * @throws IllegalStateException
	 *            If ResourceAttributes passed to create ResourceDomain was not reservable.
	 * @throws SecurityException
	 *             if resource's ResourceAttributes name was not granted
	 *             'query' permission to the domain to be queried.
	 * @return cumulative reservation for this domain. 
	 */
    public long getReservation() throws SecurityException, IllegalStateException {

    	checkQueryPermission();

        if (!_getResourceAttributes().isReservable()) {
            throw new IllegalStateException(
            "Resource is not reservable");
        }
        return _getReservation();
    }


    long _getReservation() {
        return reservation;
    }


    /**
	 * Adds constraint to a ResourceDomain.
	 * 
	 * @param constraint
	 *            to add to domain.
	 *            
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain.
	 * @throws NullPointerException
	 *            If constraint parameter is null.
	 * @throws IllegalStateException
	 *            If domain was terminated.
	 */
    public void addConstraint(Constraint constraint) throws IllegalStateException,
    SecurityException, NullPointerException {

        checkControlPermission();
        if (constraint == null) {
        	throw new NullPointerException("Trying to add null constraint");
        }

        // The terminated test is made outside constraintsLock.
        if (isTerminated()) {
        	throw new IllegalStateException("Trying to add constraint to terminated resource domain");
        }
        
        // The lock keeps the set fixed while checkConstraints walks it.
        synchronized (constraintsLock) {
            constraints.add(constraint);
        }
    }



    /**
	 * Removes constraint from a ResourceDomain. If a constraint did not exist,
	 * does nothing.
	 * 
	 * @param constraint
	 *            to remove from domain.
	 * @throws IllegalStateException
	 *            If domain was terminated.
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain.
	 * @throws NullPointerException
	 *            If constraint parameter is null.
	 *            
	 */
    public void removeConstraint(Constraint constraint) 
       throws IllegalStateException, SecurityException, NullPointerException {

        checkControlPermission();
        if (constraint == null) {
        	throw new NullPointerException("Trying to remove null constraint");
        }

        if (isTerminated()) {
        	throw new IllegalStateException("Trying to remove constraint from terminated resource domain");
        }

        synchronized (constraintsLock) {
            constraints.remove(constraint);
        }
    }


    /**
	 * Adds Notification to a ResourceDomain.
	 * 
	 * @param notification
	 *            to add to domain. 
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain.
	 * @throws NullPointerException
	 *            If notification parameter is null.
	 * @throws IllegalStateException If domain was terminated.
	 */
    public void addNotification(Notification notification) 
       throws IllegalStateException, SecurityException, NullPointerException {

        checkControlPermission();
        if (notification == null) {
        	throw new NullPointerException("Trying to add null notification");
        }

        if (isTerminated()) {
        	throw new IllegalStateException("Trying to add notification to terminated resource domain");
        }

        // The lock keeps the set fixed while invokeNotifications schedules tasks.
        synchronized (notificationsLock) {
            notifications.add(notification);
        }
    }


    /**
	 * Removes Notification from a ResourceDomain. If a Notification did not
	 * exist, does nothing.
	 * 
	 * @param notification
	 *            to remove from domain.
	 * @throws SecurityException
	 *            if resource's ResourceAttributes name was not granted
	 *            'control' permission to the domain.
	 * @throws IllegalStateException if domain was terminated.
	 * @throws NullPointerException
	 *            If notification parameter is null.
	 */

	public void removeNotification(Notification notification)
      throws IllegalStateException, SecurityException, NullPointerException {

        checkControlPermission();
        if (notification == null) {
        	throw new NullPointerException("Trying to remove null notification");
        }

        if (isTerminated()) {
        	throw new IllegalStateException("Trying to remove notification from terminated resource domain");
        }

        synchronized (notificationsLock) {
            notifications.remove(notification);
        }
    }


	/**
	 * Attempts to consume the specified quantity of the resource on behalf of
	 * the consumer. Note that quantity will always be rounded up to smallest
	 * multiple of the resource granularity. Also note that one of the
	 * implications of this rule is that return value may be quantity value even
	 * if quantity was not previous multiple of the granularity.
	 * 
	 * @param quantity
	 *            The amount of the resource the consumer wants to consume. The
	 *            quantity must be non-negative.
	 * @param allowPartialGrant
	 *            If true partial grant is allowed.
	 * 
	 * @return The amount granted to consumer, rounded up to smallest multiple
	 *         of the resource granularity and down to remaining amount of the
	 *         resource.
	 * 
	 * @throws IllegalArgumentException
	 *             If one of the parameters is illegal, (e.g. negative quantity)
	 * @throws IllegalStateException
	 *             If resource is of disposable type and returned value is not exactly what was requested.
	 *
	 * @throws SecurityException
	 *             if resource's ResourceAttributes name was not granted
	 *             'consume' permission to the domain.
	 */
   public long consume(long quantity, boolean allowPartialGrant)
      throws IllegalArgumentException, IllegalStateException, SecurityException {

       checkConsumePermission();
       return _consume(quantity, allowPartialGrant);
    }

   
   long _consume(long quantity, boolean allowPartialGrant) {

       checkConsumerBoundToDomain();
 
       boolean DEBUG_ENABLED = DEBUG_ENABLED();
       if (DEBUG_ENABLED) {
    	   log("RD ["+getName()+"], trying to consume: "+quantity+" (current usage = " + _getUsage() + ")");
       }

       // The sign check precedes rounding, so zero is accepted and passed to the dispenser for
       // rounding.
       if (quantity < 0) {
          throw new IllegalArgumentException("Trying to consume negative amount of resource");
       }

       //Round up quantity for granularity.
       quantity = dispenser.roundUpToGranularity(quantity);

       long actualGrant = 0;	  
       
       
       // The constraint check, the dispenser grant and the usage update all run under one usage
       // lock. Two consumers of the same dispenser therefore cannot both pass a constraint based
       // on the same current usage.
       synchronized(dispenser.getUsageLock()) {

           //Check constraints. If granted volume is less than requested volume,
           //grant only granted volume, unless partial grants are denied, in which
           //case grant zero.
           long constraintedQuantity = checkConstraints(quantity);
           if (DEBUG_ENABLED) {
        	   log("RD ["+getName()+"], quantity after constraints and rate checks: " + constraintedQuantity);
           }
           // Without partial grants the result is all or nothing: a request for 100 that
           // constraints cut to 60 grants 0. With partial grants, the dispenser is asked for 60
           // and may grant less.
           if ((constraintedQuantity < quantity) && !allowPartialGrant) {
        	   actualGrant = 0;
           }
           else {
        	   actualGrant = dispenser.consume(this, constraintedQuantity, allowPartialGrant);
           }
           
           assert (actualGrant >= 0);
    	   // Every call is recorded, zero grants included, so the rate sum counts only what was
    	   // actually granted.
    	   if (usageRateRecord != null) {
    		   usageRateRecord.recordConsumption(actualGrant);
    	   }
           
           long previousUsage = _getUsage();
    	   usage += actualGrant;
    	   if (DEBUG_ENABLED) {
               log("Usage changes [RD:"+getName() + "]: " + previousUsage + " -> " + _getUsage());
           }
           // Notifications fire on every call, even when nothing was granted and both usage values
           // are equal.
           invokeNotifications(previousUsage, usage);
       }

       return actualGrant;
    }

    private void checkConsumerBoundToDomain() {
    	if (_getResourceAttributes() instanceof CpuTimeResourceAttributes) {
    		//No binding check is performed.
    		return;
    	}
    }


    /**
	 * Relinquishes resource volume. Caller is responsible for payng close
	 * attention to rounding of a relinquished quantity and value returned.<p>
	 * 
	 * Note that disposable resources allow to decrease usage so as to free up
	 * more resource for other domains, and reservable resource allow to reduce
	 * reservation (by calling {@link #setReservation}) to free up more resouce
	 * for other domains.
	 * 
	 * @param quantity
	 *            the max amount of the resource to relinquish. Must be non-negative,
	 *            must be multiple of granularity provided with
	 *            {@link ResourceAttributes} instance and cannot exceed current
	 *            usage. Also resourceAttributes instance must be disposable.
	 * 
	 * @return the amount that has been relinquished. it will be quantity.
	 *         
	 * @throws IllegalArgumentException if quantity requested to relinquish is negative or is not rounded up to granularity.
	 * @throws IllegalStateException if quantity requested to relinquish is greater than current usage) 
	 *         or  resourceAttributes resource is not disposable.
	 * @throws SecurityException if resource's ResourceAttributes name was not
	 *             granted 'consume' permission to the domain.
	 * 
	 */
    public long relinquish(long quantity) 
       throws IllegalArgumentException, IllegalStateException, SecurityException {

       checkConsumePermission();
       
       if (quantity < 0) {
          throw new IllegalArgumentException("Trying to relinquish negative amount of resource");
       }
       if (!_getResourceAttributes().isDisposable()) {
          throw new IllegalStateException("Trying to relinquish non-disposable resource");
       }
       long granularity = _getResourceAttributes().getGranularity();
       // The quantity must be an exact multiple of the granularity: with granularity 4, a quantity
       // of 8 is accepted and 6 throws. Zero passes and still fires notifications.
       if ((quantity % granularity) != 0) {
          throw new IllegalArgumentException("Trying to qelinquish quantity (" + quantity + ") " +
			 "that is not rounded to granularity (" + granularity + ")");
       }
       
       synchronized(dispenser.getUsageLock()) {
           // Checked under the usage lock, so a concurrent consume or relinquish cannot change
           // usage between this check and the subtraction.
           if (_getUsage() < quantity) {
              throw new IllegalStateException("Trying to relinquish more than currently in use");
           }

           // The dispenser is told first. If it throws, this domain's usage is left unchanged.
           dispenser.relinquish(quantity);
           long oldUsage = usage;
           usage -= quantity;
           invokeNotifications(oldUsage, usage);
       }

       return quantity;
    }

    public String toString() {
        // super.toString gives the identity-based default, so two domains on the same resource
        // print differently.
        return "Resource domain ["+super.toString()+"] - " + dispenser.getAttributes().getName();
    }

    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }

        if (!(other instanceof ResourceDomain)) {
            return false;
        }

		//We base equalit on reference comparison
        if (other != this) {
            // Equality is identity, and hashCode keeps the identity hash to match.
            return false;
        }
        else {
            return true;
        }
    }

    public int hashCode() {
        return super.hashCode();
    }

	/**
	 * Returns the usage of this domain summed over the rate management period
	 * of its resource attributes.
	 * 
	 * @return usage recorded over the rate management period.
	 * @throws IllegalStateException if resourceAttributes instance in this
	 *            resource domain does not define a positive rate management period.
	 * @see ResourceAttributes#getRateManagementPeriod
	 * 
	 * @throws SecurityException
	 *             if resource's ResourceAttributes name was not granted
	 *             'query' permission to the domain to be queried.
	 */
    public long getUsageRate() throws SecurityException, IllegalStateException {

    	checkQueryPermission();

    	// Null whenever the rate management period was not positive at construction.
    	if (usageRateRecord == null) {
        	throw new IllegalStateException("Usage rate not monitored");
        }
        return usageRateRecord.getUsageOverPeriod();
    }
    

    public long getTotalUsageRate() throws SecurityException, IllegalStateException {
    	checkQueryPermission();
    	// There is no rate check here; the dispenser answers for all of its domains.
    	return dispenser.getTotalUsageRate();
    }

    //==============================================
    //Helper methods
    //==============================================

	/**
	 * Check the registered Constraint in the domain and returns 
	 * granted quantity within the limits of all constraints. Note that more than one thread can
	 * be invoking this method at the same time.
	 *
	 * @param quantity value that was requested.
	 * @return quantity limited by all the constraints in application domain.
	 */
    protected long checkConstraints(long quantity) {
    	
        // getUsage runs with this library's own permissions, so consuming needs no 'query'
        // permission of the caller.
        long currentUsage = AccessController.doPrivileged((PrivilegedAction<Long>) this::getUsage);
        long proposedUsage = currentUsage + quantity;
        long constraintedUsage = proposedUsage;

		//Lock prevents changing set of constraints during check. 
        synchronized (constraintsLock) {
        	for (Constraint constraint : constraints) {
                // Each constraint returns the usage it allows, and the smallest answer wins. With
                // current usage 50 and a request for 30, proposed usage is 80. Constraints
                // returning 70 and 90 give 70, so 20 is granted.
                long currentConstraintedUsage = constraint.preConsume(this, currentUsage, proposedUsage);
                if (currentConstraintedUsage < constraintedUsage) {
                    constraintedUsage = currentConstraintedUsage;
                }
            }


            //Constraints can not push usage below the current usage.
            if (constraintedUsage < currentUsage) {
                constraintedUsage = currentUsage;
            }
        }
        // A constraint answering below current usage, say 40 against 50, is clamped to 50. The
        // quantity is then 0, never negative.
        long constraintedQuantity = constraintedUsage - currentUsage;

        if (DEBUG_ENABLED()) {
        	log("Constrainted quantity: "+constraintedQuantity);
        }

        return constraintedQuantity;
    }

	/**
	 * Schedules Notifications on registered listeners. Note that more than one thread can
	 * be invoking this method at the same time.
	 *
	 * @param previousUsage
	 * @param currentUsage
	 */
    protected void invokeNotifications(long previousUsage, long currentUsage) {

        boolean DEBUG_ENABLED = DEBUG_ENABLED();
        // Scheduled work is keyed by each notification's hash code.
        IDBasedConstraintEnforcement orderedWorkHandler = IDBasedConstraintEnforcement.getInstance();
		
        // The lock covers only the scheduling. postConsume itself is called inside each scheduled
        // task.
        synchronized (notificationsLock) {
        	for (Notification notification : notifications) {
	    		// The task captures previousUsage and currentUsage as they are now, so later
	    		// changes to usage do not alter what a notification receives. The call is handed
	    		// to the global system work manager rather than made here.
	    		orderedWorkHandler.schedule(WLSHelper.getGlobalSystemWorkManager(), () -> {
					if (notification != null) {
						if (DEBUG_ENABLED) {
							log("Current thread's CIC in notification for rd.consume/relinquish [" +
							getName() + "] is : " + ComponentInvocationContextManager.getInstance()
									.getCurrentComponentInvocationContext().getPartitionName());
	                    }    
						notification.postConsume(this, previousUsage, currentUsage);
					}
				}, notification.hashCode());
			}
        }
	}

	/**
	 * Throws SecurityException if Control Permission for this resource's
	 * ResourceAttributes name was not granted to the current Thread.
	 */
	private void checkControlPermission() {
		String resourceName = this._getResourceAttributes().getName();
		SecurityUtil.checkControlPermission(resourceName);
	}

	/**
	 * Throws SecurityException if Query Permission for this resource's
	 * ResourceAttributes name was not granted to the current Thread.
	 */
	private void checkQueryPermission() {
		String resourceName = this._getResourceAttributes().getName();
		SecurityUtil.checkQueryPermission(resourceName);               
	}

	/**
	 * Throws SecurityException if Consume Permission for this resource's
	 * ResourceAttributes name was not granted to the current Thread.
	 */
	private void checkConsumePermission() {
		String resourceName = this._getResourceAttributes().getName();
		SecurityUtil.checkConsumePermission(resourceName);               
	}

	private static void registerDomainMBean(ResourceDomain domain) {
        javax.rcm.management.ResourceDomain domainMBean = new javax.rcm.management.ResourceDomain(domain);
        domainMBean.registerMBean();
	}

	//******************************************************************
	//  Logging methods
	//******************************************************************
	private static void log(String message) {
		DEBUG_LOGGER.println(message);
	}

   private static boolean DEBUG_ENABLED() {
      return (DEBUG_LOGGER.isDebugEnabled());
   }
	
    
}
