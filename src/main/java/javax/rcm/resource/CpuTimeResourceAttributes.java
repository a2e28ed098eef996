package javax.rcm.resource;

import javax.rcm.ResourceAttributes;

import org.jvnet.hk2.annotations.ContractsProvided;
import org.jvnet.hk2.annotations.Service;

/**
 * Provides {@link ResourceAttributes} for CPU utilization
 */
@Service
@ContractsProvided({ ResourceAttributes.class})
public class CpuTimeResourceAttributes
	extends ResourceAttributesBase
	implements ResourceAttributes, InbuiltResourceAttributes,
		CpuTimeResourceAttributesMBean {

	/**
	 * Initializes the resource attribute bean.
	 * Configuration of this bean is possible.
	 */
	public CpuTimeResourceAttributes() {
		// These replace the base defaults; -1 means no fixed total, matching isUnbounded below.
		totalQuantity = -1; // equal to unbounded
		granularity = 1;
		// Nanoseconds, like the unit: 5 * 10^9 ns = 5 s.
		maxMeasurementDelay = 5L * 1000 * 1000 * 1000; // 5s
		rateManagementPeriod = 50L * 1000 * 1000 * 1000; // 50s

		isReservable = false;
		isUnbounded = true;
		isDisposable = false;

		unit = "nanosecond";
	}

}
