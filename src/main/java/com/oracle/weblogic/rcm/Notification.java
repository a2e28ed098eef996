package com.oracle.weblogic.rcm;

/**
 * A notification added to a ResourceDomainWrapper. It is held by a "-cumulative" (parent) domain,
 * which it can reach through getResourceDomainWrapper.
 */
public abstract class Notification implements javax.rcm.Notification {

  private volatile ResourceDomainWrapper resourceDomainWrapper;

  void setResourceDomainWrapper(ResourceDomainWrapper resourceDomainWrapper) {
    this.resourceDomainWrapper = resourceDomainWrapper;
  }

  void unsetResourceDomainWrapper() {
    this.resourceDomainWrapper = null;
  }

  /**
   * The domain that serves this notification, or null when it is not added to any.
   */
  protected ResourceDomainWrapper getResourceDomainWrapper() {
    return resourceDomainWrapper;
  }
}
