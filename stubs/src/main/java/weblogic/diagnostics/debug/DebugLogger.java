/*
 * Stand-in for the application server's debug logger, which no registry serves: one logger per
 * name, switched on by the system property weblogic.debug.<name>=true, printing to standard out.
 */
package weblogic.diagnostics.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugLogger {

    private static final Map<String, DebugLogger> loggers = new ConcurrentHashMap<String, DebugLogger>();

    private final String name;

    private DebugLogger(String name) {
        this.name = name;
    }

    public static DebugLogger getDebugLogger(String name) {
        return loggers.computeIfAbsent(name, DebugLogger::new);
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean("weblogic.debug." + name);
    }

    public void println(String message) {
        System.out.println(message);
    }
}
