package javax.rcm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps which consumer object is bound to which domain: one domain per resource, resources told
 * apart by their attributes' name. Consumers are held weakly, so a dead thread is not kept.
 */
class ConsumersRegistry {

    /**
     * Maps consumer objects to their domains, keyed by resource attributes name.
     */
    private static Map<Object, Map<String, ResourceDomain>> consumerDomains = new WeakHashMap<Object, Map<String, ResourceDomain>>();

    /**
     * Binds consumer to domain, replacing its binding to another domain of the same resource.
     * 
     * @throws IllegalStateException
     *             if the replaced domain is disposable, has non-zero usage and this consumer is
     *             its only one
     */
    static void addConsumerToDomain(Object consumer, ResourceDomain domain) {
        String resourceName = domain._getResourceAttributes().getName();
        synchronized (consumerDomains) {
            Map<String, ResourceDomain> domains = consumerDomains.computeIfAbsent(consumer,
                    c -> new HashMap<String, ResourceDomain>());
            ResourceDomain previous = domains.get(resourceName);
            if (previous != null && previous != domain && previous._getResourceAttributes().isDisposable()
                    && previous._getUsage() != 0 && getDomainConsumers(previous).size() == 1) {
                throw new IllegalStateException("Consumer is the only one of disposable domain "
                        + previous.getName() + " with non-zero usage");
            }
            domains.put(resourceName, domain);
        }
    }

    /**
     * @return true if consumer was bound to domain
     */
    static boolean removeConsumerFromDomain(Object consumer, ResourceDomain domain) {
        String resourceName = domain._getResourceAttributes().getName();
        synchronized (consumerDomains) {
            Map<String, ResourceDomain> domains = consumerDomains.get(consumer);
            return domains != null && domains.remove(resourceName, domain);
        }
    }

    static Collection<ResourceConsumer> getDomainConsumers(ResourceDomain domain) {
        Collection<ResourceConsumer> consumers = new ArrayList<ResourceConsumer>();
        synchronized (consumerDomains) {
            for (Map.Entry<Object, Map<String, ResourceDomain>> entry : consumerDomains.entrySet()) {
                if (entry.getValue().containsValue(domain)) {
                    consumers.add(ResourceConsumer._newConsumer(entry.getKey()));
                }
            }
        }
        return consumers;
    }

    static ResourceDomain[] getConsumerDomains(Object consumer) {
        synchronized (consumerDomains) {
            Map<String, ResourceDomain> domains = consumerDomains.get(consumer);
            if (domains == null) {
                return new ResourceDomain[0];
            }
            return domains.values().toArray(new ResourceDomain[0]);
        }
    }

    static ResourceDomain getConsumerDomain(Object consumer, String attributesName) {
        synchronized (consumerDomains) {
            Map<String, ResourceDomain> domains = consumerDomains.get(consumer);
            return domains == null ? null : domains.get(attributesName);
        }
    }

    /**
     * Links a started thread into every domain its creator is bound to, then binds it to the
     * privileged domains if it has no creator, else to the default domains of the resources still
     * unbound. No thread is suspended here; CpuManager applies a pending suspension afterwards.
     */
    static void initConsumer(Thread startedThread, Thread creator) {
        ResourceConsumer consumer = ResourceConsumer._newConsumer(startedThread);
        if (creator == null) {
            ResourceAttributesFactory.bindToPrivilegedDomains(consumer);
            return;
        }
        for (ResourceDomain domain : getConsumerDomains(creator)) {
            addConsumerToDomain(startedThread, domain);
        }
        ResourceAttributesFactory.bindToDefaultDomains(consumer);
    }
}
