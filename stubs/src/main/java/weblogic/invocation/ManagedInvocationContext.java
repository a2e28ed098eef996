/*
 * Stand-in for the application server's managed invocation context, which no registry serves:
 * closing it restores the context that was current before it was set.
 */
package weblogic.invocation;

public interface ManagedInvocationContext extends AutoCloseable {

    @Override
    void close();
}
