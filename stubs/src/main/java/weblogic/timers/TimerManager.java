/*
 * Stand-in for the application server's timer manager, which no registry serves: runs its timers
 * on one daemon thread until stopped.
 */
package weblogic.timers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimerManager {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TimerManager");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Calls the listener after delay milliseconds, then every period milliseconds.
     */
    public Timer schedule(TimerListener listener, long delay, long period) {
        Timer timer = new Timer();
        timer.setTask(executor.scheduleAtFixedRate(() -> listener.timerExpired(timer), delay, period,
                TimeUnit.MILLISECONDS));
        return timer;
    }

    /**
     * Cancels every timer of this manager.
     */
    public void stop() {
        executor.shutdownNow();
    }

    boolean isStopped() {
        return executor.isShutdown();
    }
}
