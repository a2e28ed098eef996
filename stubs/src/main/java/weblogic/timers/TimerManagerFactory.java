/*
 * Stand-in for the application server's timer manager factory, which no registry serves: one
 * timer manager per name, made anew once the old one is stopped.
 */
package weblogic.timers;

import java.util.HashMap;
import java.util.Map;

public class TimerManagerFactory {

    private static final TimerManagerFactory INSTANCE = new TimerManagerFactory();

    private final Map<String, TimerManager> timerManagers = new HashMap<String, TimerManager>();

    public static TimerManagerFactory getTimerManagerFactory() {
        return INSTANCE;
    }

    public synchronized TimerManager getTimerManager(String name, String workManagerName) {
        TimerManager timerManager = timerManagers.get(name);
        if (timerManager == null || timerManager.isStopped()) {
            timerManager = new TimerManager();
            timerManagers.put(name, timerManager);
        }
        return timerManager;
    }
}
