package javax.rcm;

import java.security.BasicPermission;
import java.security.Permission;
import java.util.Collection;
import java.util.HashSet;

/**
 * ResourcePermission is used to control access to a named resource.
 *
 * The ResourcePermission consists of a resource name and a comma separated actions list.
 *      
 * Possible actions list are: 
 * <ul>
 *  <li>control (explicit control of domains)
 *  <li>query (accessing already controlled resources)
 *  <li>consume (consuming and relinquishing resource)
 *  <li>configure
 * </ul>
 * Action control also implies action query.
 */
public final class ResourcePermission extends BasicPermission {

  private static final long serialVersionUID = -6211359251549688933L;

  /**
   * The parsed action tokens. equals, hashCode and implies compare this set, so the order,
   * surrounding spaces and repeats in the string do not matter. Matching is case-sensitive.
   */
  private Collection<String> actions = new HashSet<String>();
    private String actionsString;
    
    /**
	 * Constructs a new ResourcePermission with a name of a resource and
	 * action list specified. Name wildcards are handled as by
	 * BasicPermission. Action list is a comma separated list
	 * of action constants such as "configure, control, query".
	 * 
	 * @param name
	 *            the name of the resource, including wildcards
	 * @param actions
	 *            allowed actions
	 * 
	 */
    public ResourcePermission(String name, String actions) {
        // BasicPermission keeps only the name; the raw actions string is kept here for getActions.
        // A null actions string fails with NullPointerException during parsing.
        super(name, actions);
        actionsString = actions;
        parseActionsString();
    }

    /**
	 * Checks two ResourcePermission objects for equality.
	 * 
	 * @param obj
	 *            the ResourcePermission object we are testing for equality with
	 *            this object.
	 * @return true if obj, is a ResourcePermission, and has the same resource
	 *         name and actions as this object.
	 */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ResourcePermission)) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        ResourcePermission otherPermission = (ResourcePermission)obj;
        Collection<String> otherPermissionActions = otherPermission.actions;

		// Equal when the names match and the action sets match, so "query,control" equals
		// "control, query".
		return actions.equals(otherPermissionActions);
    }

    /**
	 * Returns the actions string exactly as it was passed to the constructor.
	 * 
	 * @return the actions String
	 */
    public String getActions() {
        return actionsString;
    }

    /**
	 * Returns the hash code value for this object.
	 * 
	 * @return a hash code value for this object.
	 */
    public int hashCode() {

        // Built from the same parts as equals, so equal permissions produce equal hash codes.
        int hashCode = 37*super.hashCode() + actions.hashCode();
        return hashCode;
    }

	/**
	 * Checks if this ResourcePermission object "implies" the specified
	 * permission. The resource name must be implied as by BasicPermission,
	 * including wildcard matching, and this permission's actions must
	 * include all actions of the specified permission.
	 * 
	 * @param permission
	 *            the permission to check against.
	 * @return true if the specified permission is implied by this object, false
	 *         if not.
	 */
	public boolean implies(Permission permission) {

        // A permission of another type is never implied, even when the name matches.
        if (!(permission instanceof ResourcePermission)) {
            return false;
		}

		//First check resource names and wildcard matching in super class.
		if (!super.implies(permission)) {
        	return false;
	    }

        ResourcePermission otherPermission = (ResourcePermission)permission;
        Collection<String> otherPermissionActions = otherPermission.actions;
		// A copy, so adding the implied 'query' leaves this permission's own set unchanged, and
		// with it equals and hashCode.
		Collection<String> thisPermissionActions = new HashSet<String>();
		thisPermissionActions.addAll(actions);

		//Add query permission if control permission is there.
		if (actions.contains("control")) {
			thisPermissionActions.add("query");
        }

		//Check if permission is a super set. If it *equals*, that is fine too,
		//as if we write case-by-case truthtable, we will see that implies() must allow
		//equality as well.
		return thisPermissionActions.containsAll(otherPermissionActions);

    }

    private void parseActionsString() {
        actions.clear();
        // Tokens are split on commas and trimmed but not validated. An unknown action is stored as
        // given and only matches the same token.
        String[] actionTokens = actionsString.split(",");
        for (int i = 0; i < actionTokens.length; i++) {
            actions.add(actionTokens[i].trim());
        }
    }
}
