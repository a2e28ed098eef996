/*
 * Stand-in for the application server's timer, which no registry serves: a handle on one
 * scheduled, repeating task.
 */
package weblogic.timers;

import java.util.concurrent.Future;

public class Timer {

    private volatile Future<?> task;

    void setTask(Future<?> task) {
        this.task = task;
    }

    public void cancel() {
        task.cancel(false);
    }
}
