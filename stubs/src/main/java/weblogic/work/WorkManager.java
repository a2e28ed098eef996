/*
 * Stand-in for the application server's work manager, which no registry serves: a named pool of
 * daemon threads.
 */
package weblogic.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WorkManager {

    private final String name;

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    WorkManager(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void schedule(Runnable work) {
        executor.execute(work);
    }
}
