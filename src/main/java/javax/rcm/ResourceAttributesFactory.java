package javax.rcm;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.rcm.management.ResourceAttributesMBean;

/**
 * Factory for registration of resources attributes objects. Registered
 * attributes get a related Dispenser and, if they provide a proper MBean
 * interface, are registered with the platform MBean server.
 * 
 * <p>
 * <code>ResourceAttributes</code> implementations can be created via
 * <code>static</code> <code>getInstanceByName()</code> and registered via
 * <code>register()</code> methods respectively.
 * </p>
 */
public final class ResourceAttributesFactory {

    /**
     * Messages go out at FINE level only, so they stay hidden unless this logger is configured to
     * show FINE.
     */
    private static final Logger LOGGER = Logger.getLogger("ri.debug");

    /**
     * Every access synchronizes on this set itself. Duplicate detection relies on equals and
     * hashCode of the attributes.
     */
    private static Set<ResourceAttributes> registeredAttributes = new HashSet<ResourceAttributes>();

    /**
     * Locking object serializing MBean registration.
     */
    private static Object jmxRegisteringLock = new Object();

    /**
     * private constructor to prevent instances of ResourceAttributesFactory
     * class
     */
    private ResourceAttributesFactory() {
    }

    /**
     * 
     * <p>
     * Creates an instance of a model specific implementation of attributes.
     * Classes that represent ResourceAttributes need to have a public no-arg
     * constructor to support this.
     * </p>
     * 
     * @param name
     *            name of resource attributes class
     * @return resource attributes instance
     * @throws IllegalArgumentException
     *             if the class cannot be loaded or instantiated
     */
    public static ResourceAttributes getInstanceByName(String name) throws IllegalArgumentException {

        // Any failure becomes an IllegalArgumentException with the original as cause: a null name,
        // an unknown class, no public no-arg constructor, a constructor that throws, or a class
        // that is not a ResourceAttributes (ClassCastException).
        try {
            Class attributeClass = Class.forName(name);
            Constructor attributesConstructor = attributeClass.getConstructor();

            ResourceAttributes attributesInstance = (ResourceAttributes) attributesConstructor
                    .newInstance();
            return attributesInstance;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Registers a <code>ResourceAttributes</code> instance and its related
     * <code>Dispenser</code>.
     * <p>
     * If an equal <code>ResourceAttributes</code> object is already
     * registered an <code>IllegalArgumentException</code> will be raised.
     * </p>
     * 
     * @param attributes
     *            object related to managed resource type containing model
     *            common attributes for all managed resources of specified type.
     * @throws IllegalArgumentException
     *             if <code>attributes</code> object has invalid
     *             attributes or it is already registered
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application            
     */
    public static void register(ResourceAttributes attributes) throws IllegalArgumentException,
            SecurityException {

        if (attributes == null) {
            throw new NullPointerException("Registered resource attributes "
                    + "object is null");

        }

        // Validation runs before the permission check, so invalid attributes fail with
        // IllegalArgumentException even without permission. It also guarantees a non-null name for
        // the name-based permission check.
        validateAttributes(attributes);

        checkConfigurePermission(attributes);

        // The check, MBean registration, add and Dispenser all run under one lock, so concurrent
        // equal registrations cannot both pass. The MBean comes first, so if it throws, the
        // attributes are not registered.
        synchronized (registeredAttributes) {
            if (registeredAttributes.contains(attributes))
                throw new IllegalArgumentException(attributes
                        + " already registered!");

            registerAttributesMBean(attributes);

            registeredAttributes.add(attributes);
            Dispenser.registerDispenser(attributes);
        }


    }

    /**
     * Gets all previously registered <code>ResourceAttributes</code>.
     * 
     * @return array of registered resource attributes
     * @throws SecurityException
     *             if appropriate permissions are not granted to an invoker
     *             application
     */
    public static ResourceAttributes[] getRegistered() throws SecurityException {
        // The permission check runs before the lock. The result is a snapshot copy and is empty
        // when nothing is registered.
        checkQueryPermission();
        synchronized (registeredAttributes) {
            return registeredAttributes
                        .toArray(new ResourceAttributes[0]);
        }                    
    }

    /**
     * Validates <code>ResourceAttributes</code> properties.
     * 
     * @see ResourceAttributes
     * @param attributes
     *            attributes to check.
     * @throws IllegalArgumentException
     *             attributes validation failed
     */
    private static void validateAttributes(ResourceAttributes attributes)
            throws IllegalArgumentException {
        if (attributes.isUnbounded() && attributes.isReservable())
            throw new IllegalArgumentException(
                    "If resource is unbounded it should not be "
                            + "reservable");

        // getTotalQuantity may itself throw SecurityException, and it is called again to build the
        // message.
        if (attributes.isUnbounded() && attributes.getTotalQuantity() != -1L)
            throw new IllegalArgumentException(
                    "If resource is unbounded its total quantity should be -1 (is "
                            + attributes.getTotalQuantity() + ")");
        if (attributes.isDisposable() && attributes.isUnbounded())
            throw new IllegalArgumentException("If resource is disposable it"
                    + " should not be unbounded");
        // The name is checked last, so attributes that break an earlier rule and also have a null
        // name report the earlier rule.
        if (attributes.getName() == null)
            throw new IllegalArgumentException("Resource name can't be null.");

    }
    
    /**
     * Reads the configuration file, checks that CPU time resource attributes
     * are registered and binds the current thread to privileged domains.
     */
    static void readConfigFile() {
        // Binding runs last, so the main thread is bound only to attributes registered by the time
        // the file is read and checked.
        ConfigFileReader.getInstance().readConfigFile();
        CpuManager.checkCpuTimeResourceAttributesRegistered();
        bindMainToPrivilegedDomains();
    }
    

   /**
     * Binds Thread.currentThread() (main thread) consumer to the privileged
     * domains of all registered resources.
     */
    private static void bindMainToPrivilegedDomains() {

        // getRegistered also performs the query permission check. Attributes registered after this
        // snapshot do not bind the main thread here.
        ResourceAttributes[] registeredAttrs =
                ResourceAttributesFactory.getRegistered();

        ResourceConsumer mainConsumer =
                ResourceConsumer._newConsumer(Thread.currentThread());

        for (int i = 0; i < registeredAttrs.length; i++) {
            ResourceDomain privilegedDomain =
                    Dispenser.getDispenser(registeredAttrs[i])
                            .getPrivilegedDomain();
            // Unlike bindToPrivilegedDomains, this does not skip resources where the consumer
            // already has a domain.
            privilegedDomain._addConsumer(mainConsumer);
        }

    }

    /**
     * Performs necessary permissions check
     */
    private static void checkConfigurePermission(ResourceAttributes resourceAttributes) { 
        SecurityUtil.checkConfigurePermission(resourceAttributes.getName());
    }

    /**
     * Performs necessary permissions check
     */
    private static void checkQueryPermission() { 
        SecurityUtil.checkQueryPermission("*");
    }

    /**
     * Only resources with no current domain for this consumer get bound, so existing bindings are
     * left as they are. The set lock is held while calling into dispensers and domains.
     */
    static void bindToPrivilegedDomains(ResourceConsumer consumer) {
        synchronized (registeredAttributes) {
            Iterator<ResourceAttributes> iter = registeredAttributes.iterator();
            while (iter.hasNext()) {
                ResourceAttributes attributes = iter.next();

                if (consumer._currentDomain(attributes) == null) {
                    ResourceDomain privilegedDomain =
                            Dispenser.getDispenser(attributes)
                                    .getPrivilegedDomain();
                    privilegedDomain._addConsumer(consumer);
                }
            }
        }
    }

    /**
     * Same rule as bindToPrivilegedDomains, but binds to the default domain instead of the
     * privileged one.
     */
    static void bindToDefaultDomains(ResourceConsumer consumer) {
        synchronized (registeredAttributes) {
            Iterator<ResourceAttributes> iter = registeredAttributes.iterator();
            while (iter.hasNext()) {
                ResourceAttributes attributes = iter.next();

                if (consumer._currentDomain(attributes) == null) {
                    ResourceDomain defaultDomain =
                            Dispenser.getDispenser(attributes)
                                    .getDefaultDomain();
                    defaultDomain._addConsumer(consumer);
                }

            }
        }
    }

    private static void registerAttributesMBean(ResourceAttributes attributes) {

        // The MBean is optional. Attributes without a matching interface are still registered.
        if (!hasValidInterfaceMBean(attributes)) { //no MBean interface for resource attributes
            return;
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        ObjectName attributesObjectName = generateObjectName(attributes);
        synchronized (jmxRegisteringLock) { // serializes the check-then-register sequence
            if (!mbs.isRegistered(attributesObjectName)) {
                try {
                    mbs.registerMBean(attributes, attributesObjectName);                    
                } catch (InstanceAlreadyExistsException e) {
                    throw new IllegalStateException("Attributes "
                        + attributes.getName() + " already registered");
        
                } catch (MBeanRegistrationException e) {
                    throw new IllegalStateException("Error while registering "
                        + "attributes " + attributes.getName() + ": "
                        + e.getMessage(), e); // JMX environment errors
        
                } catch (NotCompliantMBeanException e) {
                    // an invalid MBean interface does not prevent registration
                    // of the ResourceAttributes themselves
                    log("Resource attributes: " + attributes.getName() + 
                        " do not specify proper MBean interface - "
                        + "MBean will not be registered. " 
                        + "Exception message "
                        + e.getMessage());
                }
            } else {
                // Attributes of another class with the same getName() map to the same ObjectName.
                // They are only logged and get no MBean of their own.
                log("Attributes " + attributes.getName() + " already registered");
            }           
        }
    }

    private static boolean hasValidInterfaceMBean(ResourceAttributes attributes) {
        String attributesClassName = attributes.getClass().getName();
        // This follows the standard MBean naming rule. For example, class p.Cpu looks for
        // interface p.CpuMBean.
        String mbeanInterfaceName = attributesClassName + "MBean"; // MBean interface name convention
                                                                   // *MBean
        Class mbeanInterfaceClass;
        try {
            // Loaded by the class loader of the attributes class.
            mbeanInterfaceClass = Class.forName(mbeanInterfaceName, true, attributes.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }
        
        if (!mbeanInterfaceClass.isInterface()) {
            return false;
        }
        
        // getInterfaces lists only direct superinterfaces, so an interface that extends
        // ResourceAttributesMBean only indirectly is rejected.
        Class[] extendedInterfaces = mbeanInterfaceClass.getInterfaces();
        boolean extendsResourceAttributesMBean = false;
        for (int i = 0; i < extendedInterfaces.length; i++) {
            if (extendedInterfaces[i].equals(ResourceAttributesMBean.class)) {
                extendsResourceAttributesMBean = true;
                break;
            }
        }
        
        return extendsResourceAttributesMBean;
    }

    private static ObjectName generateObjectName(ResourceAttributes attributes) {
        try {
            // The name goes in unquoted. For example, "cpu" gives
            // javax.rcm:type=ResourceAttributes,name=cpu. A name containing ',', '=', ':', '*',
            // '?' or a quote is malformed.
            return new ObjectName("javax.rcm:type=ResourceAttributes,"
                + "name=" + attributes.getName());
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Resource attributes name is "
                    + "invalid: " + e.getMessage(), e);
        }
    }

    private static void log(String msg) {
        LOGGER.fine(msg);
    }

 }
