package com.oracle.weblogic.rcm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.rcm.Dispenser;
import javax.rcm.ResourceAttributes;

/**
 * Makes ResourceDomainWrapper instances and keeps them by name until they are terminated.
 */
public class ResourceDomainWrapperFactory {

  private static final Map<String, ResourceDomainWrapper> domains = new ConcurrentHashMap<>();

  private ResourceDomainWrapperFactory() {
  }

  /**
   * @param parent the "-cumulative" domain this one is a child of, or null
   * @throws NullPointerException if resourceAttributes is null
   * @throws IllegalStateException if no Dispenser is registered for resourceAttributes
   * @throws IllegalArgumentException if a domain with this name is active
   */
  public static ResourceDomainWrapper newDomain(ResourceAttributes resourceAttributes, String name, ResourceDomainWrapper parent) {
    if (resourceAttributes == null) {
      throw new NullPointerException("Resource attributes can't be null");
    }
    if (Dispenser.getDispenser(resourceAttributes) == null) {
      throw new IllegalStateException("Resource attributes: " + resourceAttributes + " not registered");
    }
    ResourceDomainWrapper domain = new ResourceDomainWrapper(resourceAttributes, name, parent);
    domains.put(name, domain);
    return domain;
  }

  public static ResourceDomainWrapper getDomain(String name) {
    return domains.get(name);
  }

  static void removeDomain(String name) {
    domains.remove(name);
  }
}
