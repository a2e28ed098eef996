package com.oracle.weblogic.rcm;

import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;
import weblogic.work.WorkManager;
import weblogic.work.WorkManagerFactory;

/**
 * Access to the application server's facilities.
 */
public class WLSHelper {

  private WLSHelper() {
  }

  /**
   * The system work manager, looked up under the global "DOMAIN" invocation context.
   */
  public static WorkManager getGlobalSystemWorkManager() {
    ComponentInvocationContextManager cicm = ComponentInvocationContextManager.getInstance();
    ComponentInvocationContext globalCic = cicm.createComponentInvocationContext("DOMAIN");
    try (ManagedInvocationContext cicMgr = cicm.setCurrentComponentInvocationContext(globalCic)) {
      return WorkManagerFactory.getInstance().getSystem();
    }
  }
}
