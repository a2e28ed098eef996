package javax.rcm.management;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * 
 * An implementation of the {@link ResourceDomainMBean} interface. This is
 * internally used by the local resource domain class to expose an JMX
 * management API for resource domains. The name of the resource domain will
 * be converted into a valid JMX name.
 */
public class ResourceDomain implements ResourceDomainMBean {

	private static final Logger LOGGER = Logger.getLogger("ri.debug");
	private static Object jmxRegisteringLock = new Object();

	private String domainObjectName;
	/**
	 * Held weakly so that the registered MBean does not keep the domain alive; once the domain is
	 * reclaimed, the next attribute read unregisters this MBean.
	 */
	private WeakReference<javax.rcm.ResourceDomain> domainRef;

	/**
	 * Initializes the MBean.
	 * 
	 * @param domain
	 *            the domain that is managed by this MBean instance
	 */
	public ResourceDomain(javax.rcm.ResourceDomain domain) {
		domainRef = new WeakReference<javax.rcm.ResourceDomain>(domain);

		// Quoting the domain name keeps commas, colons, equals signs or quotes in it from breaking
		// the object name syntax.
		domainObjectName = generateObjectName(domain);
	}

	/**
	 * Unregisters the MBean instance representing a domain.
	 */
	private void unregisterMBean() {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		try {
			mbs.unregisterMBean(getObjectName());
		} catch (InstanceNotFoundException e) {
			// A missing registration is only logged, so unregistering more than once is harmless.
			log("Trying to unregister domain MBean "
					+ domainObjectName
					+ " but it was not found");

		} catch (MBeanRegistrationException e) {
			throw new IllegalStateException(
					"Error while unregistering domain"
							+ domainObjectName + " MBean");
		}
	}

	/**
	 * Registers this MBean instance under the according JMX Object Name.
	 * 
	 * This method can be invoked several times without side effects because it
	 * will internally check if it is already registered.
	 */
	public void registerMBean() {
		ObjectName domainObjectName = getObjectName();

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// One static lock for all instances makes the isRegistered check and the registration a
		// single step, so two threads registering the same name cannot both get past the check.
		synchronized (jmxRegisteringLock) {
			if (!mbs.isRegistered(domainObjectName)) {
				try {
					mbs.registerMBean(this, domainObjectName);
				} catch (InstanceAlreadyExistsException e) {
					// Only reachable if the name was registered by code not holding this lock.
					throw new IllegalStateException("Domain "
							+ domainObjectName + " MBean already registered");
				} catch (MBeanRegistrationException e) {
					throw new IllegalStateException("Error while registering domain "
							+ domainObjectName + ": " + e.getMessage(),
							e);
				} catch (NotCompliantMBeanException e) {
					// should never happen
					throw new IllegalStateException("Internal error: resource domain "
							+ domainObjectName
							+ " MBean is not compliant", e);
				}
			} else {
				log("Domain "
						+ domainObjectName
						+ " MBean already registered");
			}
		}
	}

	/**
	 * Gets JMX Object Name used by this domain.
	 * 
	 * @return JMX Object Name
	 */
	private ObjectName getObjectName() {
		try {
			// Built anew from the stored string on each call.
			return new ObjectName(domainObjectName);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException("Resource domain name is invalid: "
					+ domainObjectName, e);
		}
	}

	private static String generateObjectName(javax.rcm.ResourceDomain domain) {
		return "javax.rcm:type=ResourceDomain,name="
				+ ObjectName.quote(domain.getName());
	}

	private javax.rcm.ResourceDomain getDomain() {
		javax.rcm.ResourceDomain domain = domainRef.get();
		// Every attribute getter goes through here; a reclaimed domain removes its MBean and then
		// fails the call.
		if (domain == null) {
			// Resource domain have been reclaimed
			unregisterMBean();

			throw new IllegalStateException("Domain does not exist");
		}

		return domain;
	}

	public String getName() {
		return getDomain().getName();
	}

	@Override
	public long getReservation() {
		return getDomain().getReservation();
	}

	@Override
	public String getResourceAttributesName() {
		return getDomain().getResourceAttributes().getName();
	}

	@Override
	public long getTotalQuantity() {
		return getDomain().getResourceAttributes().getTotalQuantity();
	}

	@Override
	public long getTotalReservation() {
		return getDomain().getTotalReservation();
	}

	@Override
	public long getTotalUsage() {
		return getDomain().getTotalUsage();
	}

	@Override
	public long getTotalUsageRate() {
		return getDomain().getTotalUsageRate();
	}

	@Override
	public long getUsage() {
		return getDomain().getUsage();
	}

	@Override
	public long getUsageRate() {
		return getDomain().getUsageRate();
	}

	@Override
	public boolean isTerminated() {
		return getDomain().isTerminated();
	}

	private void log(String msg) {
		LOGGER.fine(msg);
	}
}
