package javax.rcm.management;

/**
 * This is the JMX management interface for a resource domain.
 */
public interface ResourceDomainMBean {
	/**
	 * Gets the Resource Attribute name
	 */
	String getResourceAttributesName();

	/**
	 * Checks if the domain is terminated
	 */
	boolean isTerminated();

	/**
	 * Gets the resource total quantity
	 */
	long getTotalQuantity();

	/**
	 * Gets the usage
	 */
	long getUsage();

	/**
	 * Gets the total usage
	 */
	long getTotalUsage();

	/**
	 * Gets the reservation
	 */
	long getReservation();

	/**
	 * Gets the total reservation
	 */
	long getTotalReservation();
	
	/**
	 * Gets the usage rate
	 */
	long getUsageRate();

	/**
	 * Gets the total usage rate
	 */
	long getTotalUsageRate();
}
