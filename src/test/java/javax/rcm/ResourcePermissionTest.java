/*
 * Checks how resource permissions imply and equal one another, and which domain calls each
 * permission lets through. The first test shows that "control" on a wildcard name covers "query"
 * on matching names but not "consume", other names or other permission classes, and that action
 * order and spacing do not affect equality. The second test registers reservable memory, makes a
 * domain and runs it under two security managers in turn. Each manager is removed in a finally
 * block so that later tests run without one.
 */
package javax.rcm;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import javax.rcm.resource.ResourceAttributesBase;

import org.junit.jupiter.api.Test;

class ResourcePermissionTest {

    public static class Memory extends ResourceAttributesBase {
    }

    @Test
    void controlImpliesQueryButNotConsume() {
        ResourcePermission control = new ResourcePermission("javax.rcm.*", "control");
        assertTrue(control.implies(new ResourcePermission("javax.rcm.Memory", "query")));
        assertTrue(control.implies(new ResourcePermission("javax.rcm.Memory", "control, query")));
        assertFalse(control.implies(new ResourcePermission("javax.rcm.Memory", "consume")));
        assertFalse(control.implies(new ResourcePermission("other.Memory", "query")));
        assertFalse(control.implies(new RuntimePermission("javax.rcm.Memory")));
        assertEquals(new ResourcePermission("x", "query,control"), new ResourcePermission("x", "control, query"));
        assertNotEquals(new ResourcePermission("x", "query"), new ResourcePermission("x", "control"));
    }

    @Test
    void consumeNeedsItsOwnPermission() {
        ResourceAttributes memory = TestResources.register(Memory.class, "reservable=true");
        ResourceDomain domain = ResourceDomain.newDomain(memory, "guarded");
        ResourcePermission granted = new ResourcePermission("*", "control");
        // This manager refuses any resource permission that "control" on every name does not
        // imply, which includes "consume".
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission instanceof ResourcePermission && !granted.implies(permission)) {
                    throw new SecurityException("Not granted: " + permission);
                }
            }
        });
        try {
            assertThrows(SecurityException.class, () -> domain.consume(10, true));
            // Usage is still zero, so the refused consume recorded nothing.
            assertEquals(0, domain.getUsage());
            domain.setReservation(0);
        } finally {
            System.setSecurityManager(null);
        }

        // With the access checks of a policy, 'consume' alone lets a caller consume.
        ProtectionDomain library = ResourceDomain.class.getProtectionDomain();
        ResourcePermission consume = new ResourcePermission("*", "consume");
        Policy.setPolicy(new Policy() {
            @Override
            public boolean implies(ProtectionDomain domain, Permission permission) {
                // The library's own protection domain is granted everything, so only the test's
                // frames on the stack limit a check to what "consume" implies.
                return !(permission instanceof ResourcePermission) || domain == library || consume.implies(permission);
            }
        });
        System.setSecurityManager(new SecurityManager());
        try {
            assertEquals(10, domain.consume(10, true));
            // Reading usage needs a permission that "consume" does not imply, so the same caller
            // is refused.
            assertThrows(SecurityException.class, domain::getUsage);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
