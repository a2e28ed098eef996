/*
 * Stand-in for the application server's invocation context manager, which no registry serves:
 * each thread has a current context, the global "DOMAIN" one until another is set.
 */
package weblogic.invocation;

public class ComponentInvocationContextManager {

    private static final ComponentInvocationContextManager INSTANCE = new ComponentInvocationContextManager();

    private final ThreadLocal<ComponentInvocationContext> current =
            ThreadLocal.withInitial(() -> new ComponentInvocationContext("DOMAIN"));

    public static ComponentInvocationContextManager getInstance() {
        return INSTANCE;
    }

    public ComponentInvocationContext createComponentInvocationContext(String partitionName) {
        return new ComponentInvocationContext(partitionName);
    }

    public ComponentInvocationContext getCurrentComponentInvocationContext() {
        return current.get();
    }

    public ManagedInvocationContext setCurrentComponentInvocationContext(ComponentInvocationContext context) {
        ComponentInvocationContext previous = current.get();
        current.set(context);
        return () -> current.set(previous);
    }
}
