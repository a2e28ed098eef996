/*
 * Stand-in for the application server's ordered work scheduling, which no registry serves: works
 * scheduled under one id run on the given work manager one at a time, in the order scheduled.
 */
package weblogic.work;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class IDBasedConstraintEnforcement {

    private static final IDBasedConstraintEnforcement INSTANCE = new IDBasedConstraintEnforcement();

    /**
     * The last work scheduled under each id; the next one runs once it is done.
     */
    private final Map<Integer, CompletableFuture<Void>> lastWorks = new ConcurrentHashMap<Integer, CompletableFuture<Void>>();

    public static IDBasedConstraintEnforcement getInstance() {
        return INSTANCE;
    }

    public void schedule(WorkManager workManager, Runnable work, int id) {
        lastWorks.compute(id, (key, last) -> (last == null ? CompletableFuture.<Void>completedFuture(null)
                : last.exceptionally(failure -> null)).thenRunAsync(work, workManager::schedule));
    }
}
