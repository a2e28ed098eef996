package javax.rcm.management;

/**
 * This interface defines the management interface of all resource attributes
 * beans.
 */
public interface ResourceAttributesMBean {
	/**
	 * Gets the unit name of the resource
	 */
	String getUnitName();

	/**
	 * Gets the resources granularity
	 */
	long getGranularity();

	/**
	 * Gets the maximum quantity measurement delay
	 */
	long getMaximumMeasurementDelay();

	/**
	 * Gets the rate management period
	 */
	long getRateManagementPeriod();

	/**
	 * Checks whether the this resource can be reserved
	 */
	boolean isReservable();

	/**
	 * Checks whether this resource is unbounded
	 */
	boolean isUnbounded();

	/**
	 * Checks whether this resource is disposable
	 */
	boolean isDisposable();

	/**
	 * Gets the total quantity that is available
	 */
	long getTotalQuantity();
}
