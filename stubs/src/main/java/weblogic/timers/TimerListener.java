/*
 * Stand-in for the application server's timer listener, which no registry serves.
 */
package weblogic.timers;

public interface TimerListener {

    void timerExpired(Timer timer);
}
