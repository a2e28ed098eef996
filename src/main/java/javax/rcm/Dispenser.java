package javax.rcm;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Represents a dispenser of given amount of resource.
 * 
 * Dispenser creates a privileged and default domains for given amount of resource. It is
 * responsible for managing reservations, consumption and relinquishing of resources.
 * 
 */
public class Dispenser {

    /**
     * Messages go to this named logger at FINE level.
     */
    private static final Logger LOGGER = Logger.getLogger("ri.debug");

    /**
     * Maps resource attributes to thier dispenser instances.
     */
    private static Map<ResourceAttributes, Dispenser> registeredDispensers = new HashMap<ResourceAttributes, Dispenser>();

    /**
     * Resource attributes instance of this dispenser.
     */
    private ResourceAttributes attributes;

    /**
     * Collection of domains given by this dispenser.
     */
    private Collection<WeakReference<ResourceDomain>> domains = new LinkedList<WeakReference<ResourceDomain>>();

    /**
     * Currently consumed amount of associated with this dispenser.
     */
    private long totalUsage = 0;

    /**
     * Privileged domain associated with this dispenser.
     */
    private ResourceDomain privilegedDomain;

    /**
     * Default domain associated with this dispenser.
     */
    private ResourceDomain defaultDomain;

    /**
     * Keeps track of resource usage rate.
     */
    private UsageRateRecord totalUsageRateRecord;

    /**
     * Lock order is usageLock, then usageReservationLock, then domainsLock. consume and
     * getQuantityAvailableForDomain take them in that order, and getTotalReservation takes the
     * last two in order.
     */
    private Object domainsLock = new Object();

    private Object usageLock = new Object();

    private Object usageReservationLock = new Object();

    // TODO Waiting queue for consumption after reserve is not present

    /**
     * Creates a dispeser for given resource attributes. Sets up default and privileged domains,
     * using these attributes.
     * 
     * @param attributes
     *            Resource attributes of associated resource.
     */
    Dispenser(ResourceAttributes attributes) {
        // Set first: both setup calls below read attributes.
        this.attributes = attributes;

        createStandardDomains();

        setupRateManagement();
    }

    private void setupRateManagement() {
        long rateManagementPeriod = attributes.getRateManagementPeriod();
        // Rate is tracked only for a positive period. Otherwise totalUsageRateRecord stays null
        // and getTotalUsageRate throws.
        if (rateManagementPeriod > 0) {
            totalUsageRateRecord = new UsageRateRecord(rateManagementPeriod);
        } else {
            totalUsageRateRecord = null;
        }
    }

    /**
     * Method for internal use. Used for creating default and privileged domains.
     */
    private void createStandardDomains() {
        // Setup privileged domain - has no constraints
        privilegedDomain = new ResourceDomain(this, "privileged domain for "
                + getAttributes().getName());
        // The privileged domain has no constraint; every consumption is only logged.
        privilegedDomain.addNotification(new Notification() {

            public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {

                LOGGER.fine((currentUsage - previousUsage)
                        + domain._getResourceAttributes().getUnitName() + " of "
                        + domain._getResourceAttributes().getName()
                        + " is being consumed by privileged domain");

            }

        });

        // Setup default domain - has no access to consume resource
        defaultDomain = new ResourceDomain(this, "default domain for " + getAttributes().getName());
        // Returning previousUsage lets the default domain's usage never grow.
        defaultDomain.addConstraint(new Constraint() {

            public long preConsume(ResourceDomain domain, long previousUsage, long requestedUsage) {
                // Don't allow any usage, display warning
                LOGGER.fine("A consumer bound to default domain for resource "
                        + domain._getResourceAttributes().getName() + "is not allowed to consume resource");
                ResourceConsumer[] domainConsumers = domain._getResourceConsumers();

                if (domainConsumers.length > 0) {
                    LOGGER.fine("Following consumers are bound to default domain for "
                            + domain._getResourceAttributes().getName() + ": ");

                    for (int i = 0; i < domainConsumers.length; i++) {
                        LOGGER.fine(domainConsumers[i]._getConsumer().toString());
                    }
                }

                return previousUsage;
            }

        });
    }

    /**
     * Consumes the resource on the associated resource domain.
     * 
     * @param rd
     *            Resource domain on which resource is consumed.
     * @param quantity
     *            Quantity of resource to be consumed.
     * @param allowPartialGrant
     *            Indicates if partial grant is allowed. The method allows to separate two use
     *            cases: the <code>consume</code> without requested reservation and with reservation.
     *            If partial grant is not allowed, and full quantity cannot be granted, no resource
     *            is being granted.
     * @return Actually consumed amount of resource
     */
    long consume(ResourceDomain rd, long quantity, boolean allowPartialGrant) {
        long granted;

        // Example with granularity 10, current usage 20 and quantity 15: proposed 35 rounds up to
        // 40. With 34 available, a partial grant is min(40, 34) = 34, rounded down to 30, so 10 is
        // granted. Without partial grant, usage stays 20 and 0 is granted. When unbounded, the
        // rounded-up 20 is granted.
        synchronized (getUsageLock()) {
            synchronized (getReservationLock()) {

                long currentUsage = rd._getUsage();

                // Requested usage - need to be changed if partial consumption is allowed
                long proposedUsage = rd._getUsage() + quantity;

                // Round proposed usage up to granularity
                proposedUsage = roundUpToGranularity(proposedUsage);

                // Allocated usage
                long grantedUsage = currentUsage;

                // Check if unbounded
                if (attributes.isUnbounded()) {
                    // If unbounded, don't modify proposed usage
                    grantedUsage = proposedUsage;
                } else {
                    /*
                     * If not unbounded, check how much quantity is available for this domain
                     */
                    long availableQuantity = getQuantityAvailableForDomain(rd);

                    // If granting partial amounts is allowed, can only assign minimal value of
                    // available and requested quantities
                    grantedUsage = Math.min(proposedUsage, availableQuantity);

                    // If the quantity is not enough, and partial grants are not allowed,
                    // return the actual usage
                    if (grantedUsage < proposedUsage && !allowPartialGrant) {
                        // Set granted usage to the actual current usage
                        grantedUsage = currentUsage;
                    }

                    // Round allocated usage down to granularity
                    grantedUsage = roundDownToGranularity(grantedUsage);
                }

                // The dispenser total and the rate record are updated while both locks are still
                // held, so they match the grant.
                granted = grantedUsage - currentUsage;
                totalUsage += granted;
                recordConsumption(granted);
            }
        }

        return granted;
    }

    /**
     * Frees resource for other consumers.
     * 
     * @param quantity
     *            Amount of resource used by relinquishing consumer.
     */
    void relinquish(long quantity) {
        synchronized (getUsageLock()) {
            // Only the dispenser total changes; a domain's own usage is not touched here.
            totalUsage -= quantity;
        }
    }

    /**
     * Calculates resource available for resource domain <code>domain</code>, i.e. the total
     * quantity less what other domains reserve or use.
     * 
     * @param domain
     * @return Resource quantity available for resource domain.
     */
    private long getQuantityAvailableForDomain(ResourceDomain domain) {
        // Locks are reentrant, so consume can call this while already holding the first two.
        long availableQuantity = attributes.getTotalQuantity();

        synchronized (getUsageLock()) {
            synchronized (getReservationLock()) {
                synchronized (domainsLock) {
                    for (WeakReference<ResourceDomain> domainRef : domains) {
                        ResourceDomain rd = domainRef.get();
                        // If domain was not destroyed
                        if (rd != null) {
                            // Consider domain's condition to be available if this is NOT the
                            // domain that is requesting additional resource
                            if (rd != domain) {
                                // Each other domain counts by the larger of its reservation and
                                // usage. The requesting domain is excluded, so the result caps
                                // that domain's own usage. Example: total 100, A reserves 30 and
                                // uses 10, B uses 25: 45 is available to a third domain.
                                availableQuantity -= Math.max(rd._getReservation(), rd._getUsage());
                            }
                        }
                    }
                }
            }
        }

        return availableQuantity;
    }

    /**
     * Adds new resource domain to collection of reosurce domains.
     * 
     * @param domain
     */
    void addDomain(ResourceDomain domain) {
        synchronized (domainsLock) {
            // Held weakly so the dispenser does not keep domains alive. Cleared references are
            // skipped on every scan, and dropped here.
            domains.removeIf(domainRef -> domainRef.get() == null);
            domains.add(new WeakReference<ResourceDomain>(domain));
        }
    }

    static void registerDispenser(ResourceAttributes attributes) {
        synchronized (registeredDispensers) {
            // Checked only with assertions enabled. Otherwise a second registration replaces the
            // earlier dispenser.
            assert !registeredDispensers.containsKey(attributes);
            Dispenser dispenser = new Dispenser(attributes);
            registeredDispensers.put(attributes, dispenser);
        }
    }

    /**
     * Returns registered <code>Dispenser</code> for given resource.
     * 
     * @param attributes
     *            Attributes of the resource
     * @return <code>Dispenser</code> for requested resource, or <code>null</code> if no dispenser
     *         for requested resource is registered.
     */
    public static Dispenser getDispenser(ResourceAttributes attributes) {
        synchronized (registeredDispensers) {
            return registeredDispensers.get(attributes);
        }
    }

    ResourceAttributes getAttributes() {
        return attributes;
    }

    /**
     * Returns total reservation currently present on this dispenser.
     * 
     * @return Total reservation.
     */
    long getTotalReservation() {
        long totalReservation = 0;

        synchronized (getReservationLock()) {
            synchronized (domainsLock) {
                for (WeakReference<ResourceDomain> domainRef : domains) {
                    ResourceDomain rd = domainRef.get();
                    if (rd != null) {
                        totalReservation += rd.getReservation();
                    }
                }
            }
        }
        return totalReservation;
    }

    /**
     * Returns total usage of resource for all registered domains.
     * 
     * @return Total usage.
     */
    long getTotalUsage() {
        return totalUsage;
    }

    long getTotalUsageRate() {
        if (totalUsageRateRecord == null) {
            throw new IllegalStateException("Usage rate not monitored");
        }

        synchronized (usageLock) {
            return totalUsageRateRecord.getUsageOverPeriod();
        }
    }

    void recordConsumption(long quantity) {
        if (totalUsageRateRecord != null) {
            totalUsageRateRecord.recordConsumption(quantity);
        }
    }

    /**
     * Checks if requested reservation may be granted.
     * 
     * @param domain
     *            Domain that is requesting reservation
     * @param reservation
     *            Amount of requested reservation
     * @return <code>true</code> if the reservation does not exceed the available quantity
     */
    boolean canReserve(ResourceDomain domain, long reservation) {
        long available = getQuantityAvailableForDomain(domain);

        // Same cap as consumption. With 45 available, a reservation of 45 passes and 46 fails.
        return reservation <= available;
    }

    /**
     * Rounds requested quantity up to associated resource attributes' granularity.
     * 
     * @param quantity
     *            Not-rounded quantity
     * @return Rounded quantity
     */
    long roundUpToGranularity(long quantity) {
        long granularity = getAttributes().getGranularity();

        long roundedQuantity = quantity;
        // Granularity must be non-zero, or % throws ArithmeticException. Example with granularity
        // 8: 13 → 16, and 16 stays 16.
        if (quantity % granularity != 0) {
            roundedQuantity = quantity + (granularity - (quantity % granularity));
        }

        return roundedQuantity;
    }

    /**
     * Rounds requested quantity down to associated resource attributes' granularity.
     * 
     * @param quantity
     *            Not-rounded quantity
     * @return Rounded quantity
     */
    long roundDownToGranularity(long quantity) {
        long granularity = getAttributes().getGranularity();

        // Example with granularity 8: 13 → 8, and 16 stays 16.
        long roundedQuantity = quantity - (quantity % granularity);

        return roundedQuantity;
    }

    ResourceDomain getPrivilegedDomain() {
        return privilegedDomain;
    }

    ResourceDomain getDefaultDomain() {
        return defaultDomain;
    }

    /**
     * Returns object containing lock for associated reservations.
     * 
     * @return Reservation lock object.
     */
    Object getReservationLock() {
        return usageReservationLock;
    }

    /**
     * Returns object containing lock for associated consumption.
     * 
     * @return Consumption lock object.
     */
    Object getUsageLock() {
        return usageLock;
    }

}
