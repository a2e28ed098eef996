/*
 * Holds resource attribute values that subclasses preset in their constructors, lets a single call
 * to configure override them from string properties, and serves them through plain getters.
 * Equality and hash code depend only on getName, which is the runtime class name, so values never
 * affect identity.
 */
package javax.rcm.resource;

import java.util.Properties;

import javax.rcm.ResourceAttributes;

/**
 * This implements a default {@link ResourceAttributes} object which can be
 * configured once through {@link #configure(Properties)}.
 */
public abstract class ResourceAttributesBase
	implements ResourceAttributes {

	protected long granularity;
	protected long maxMeasurementDelay;
	protected long rateManagementPeriod;
	protected boolean isReservable;
	protected boolean isUnbounded;
	protected boolean isDisposable;
	protected long totalQuantity;
	protected String unit;

	/**
	 * Set before any property is parsed, so if a parse throws partway, the fields set so far keep
	 * their new values and later configure calls are still ignored.
	 */
	protected boolean configured;

	/**
	 * Creates an unconfigured resource attributes object
	 */
	public ResourceAttributesBase() {
		granularity = 1;
		maxMeasurementDelay = 1;
		rateManagementPeriod = 1;
		isReservable = false;
		isUnbounded = false;
		isDisposable = false;
		totalQuantity = 100;
		unit = "no unit";
		configured = false;
	}

	@Override
	public void configure(Properties properties) {
		// Only the first call has any effect; later calls return at once, even with different
		// properties.
		if (configured)
			return;
		configured = true;

		// Each value is cast to String, so a property stored as another type throws
		// ClassCastException. A missing key keeps the current value.
		String granularityProperty = (String)properties.get("granularity");
		if (granularityProperty != null)
			granularity = Long.parseLong(granularityProperty);

		// The "measurementPeriod" key sets maxMeasurementDelay; for example, "5000" gives 5000.
		String measurementPeriodProperty
			= (String)properties.get("measurementPeriod");
		if (measurementPeriodProperty != null)
			maxMeasurementDelay = Long.parseLong(measurementPeriodProperty);

		String rateManagementPeriodProperty
			= (String)properties.get("rateManagementPeriod");
		if (rateManagementPeriodProperty != null)
			rateManagementPeriod = Long.parseLong(rateManagementPeriodProperty);

		String isReservableProperty
			= (String)properties.get("reservable");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" sets false.
		if (isReservableProperty != null)
			isReservable = Boolean.parseBoolean(isReservableProperty);

		String isUnboundedProperty
			= (String)properties.get("unbounded");
		if (isUnboundedProperty != null)
			isUnbounded = Boolean.parseBoolean(isUnboundedProperty);

		String isDisposableProperty
			= (String)properties.get("disposable");
		if (isDisposableProperty != null)
			isDisposable = Boolean.parseBoolean(isDisposableProperty);

		String totalQuantityProperty
		= (String)properties.get("totalQuantity");
		if (totalQuantityProperty != null)
			totalQuantity = Long.parseLong(totalQuantityProperty);
	}

	@Override
	public String getName() {
		// For example, javax.rcm.resource.CpuTimeResourceAttributes for that subclass.
		return getClass().getName();
	}

	@Override
	public String getUnitName() {
		return unit;
	}

	@Override
	public long getGranularity() {
		return granularity;
	}

	@Override
	public long getMaximumMeasurementDelay() {
		return maxMeasurementDelay;
	}

	@Override
	public long getRateManagementPeriod() {
		return rateManagementPeriod;
	}

	@Override
	public boolean isReservable() {
		return isReservable;
	}

	@Override
	public boolean isUnbounded() {
		return isUnbounded;
	}

	@Override
	public boolean isDisposable() {
		return isDisposable;
	}

	@Override
	public long getTotalQuantity() {
		return totalQuantity;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof ResourceAttributes))
			return false;
		ResourceAttributes otherAttrs
			= (ResourceAttributes)other;
		// Any two ResourceAttributes with the same name are equal, whatever their configured
		// values.
		return getName().equals(otherAttrs.getName());
	}

	@Override
	public int hashCode() {
		// Uses the same name as equals, so equal objects share a hash code.
		return getName().hashCode();
	}
}
