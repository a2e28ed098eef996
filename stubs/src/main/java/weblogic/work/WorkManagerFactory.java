/*
 * Stand-in for the application server's work manager factory, which no registry serves: it holds
 * the one system work manager.
 */
package weblogic.work;

public class WorkManagerFactory {

    private static final WorkManagerFactory INSTANCE = new WorkManagerFactory();

    private final WorkManager system = new WorkManager("system");

    public static WorkManagerFactory getInstance() {
        return INSTANCE;
    }

    public WorkManager getSystem() {
        return system;
    }
}
