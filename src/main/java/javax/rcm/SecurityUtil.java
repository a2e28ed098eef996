package javax.rcm;

/**
 * Utility methods to check specific ResourcePermissions.
 * Private to javax.rcm
 */
class SecurityUtil {

	/**
	 * Throws SecurityException if Control Permission for this resource's
	 * ResourceAttributes name was not granted to the current Thread.
	 * @param resourceName
	 */
	static void checkControlPermission(String resourceName) {
		
		// With no SecurityManager installed, every check passes.
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// Granted by any ResourcePermission whose name matches, wildcards included, and whose
			// actions contain 'control'.
			ResourcePermission controlPermission = new ResourcePermission(resourceName, "control"); 
			sm.checkPermission(controlPermission);
		}
	}

	/**
	 * Throws SecurityException if Query Permission for this resource's
	 * ResourceAttributes name was not granted to the current Thread.
	 * @param resourceName
	 */
	static void checkQueryPermission(String resourceName) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// Also granted by a 'control' permission, since ResourcePermission.implies adds
			// 'query' for it.
			ResourcePermission queryPermission = new ResourcePermission(resourceName, "query"); 
			sm.checkPermission(queryPermission);
		}
	}

	static void checkConsumePermission(String resourceName) {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// 'consume' is not implied by 'control'; it has to be granted explicitly.
			ResourcePermission consumePermission = new ResourcePermission(resourceName, "consume"); 
			sm.checkPermission(consumePermission);
		}
	}

        public static void checkConfigurePermission(String resourceName) {
                SecurityManager sm = System.getSecurityManager();
              if (sm != null) {
                  // 'configure' is likewise not implied by any other action.
                  ResourcePermission configurePermission = new ResourcePermission(resourceName, "configure"); 
                  sm.checkPermission(configurePermission);
              }
          }

}
