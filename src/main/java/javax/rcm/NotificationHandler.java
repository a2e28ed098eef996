/*
 * Runs each Notification's postConsume callbacks on a daemon thread of its own, fed from a queue.
 * createHandlerIfDoesNotExist puts at most one handler per notification into a weak map and starts
 * its thread. enqueueNotification adds an entry and wakes that thread. The thread takes entries
 * through getNextNotification, which blocks until an entry arrives or the notification has been
 * collected. The handler holds its notification only weakly, so handling stops once nothing else
 * keeps the notification alive.
 */
package javax.rcm;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;

class NotificationHandler {

    /**
     * Maps notifications to handlers associated with them.
     */
    private static Map<Notification, NotificationHandler> handlers = new WeakHashMap<Notification, NotificationHandler>();

    /**
     * The wait is bounded at 10000 ms so that the loop rechecks whether the notification was
     * collected, even when no entry ever arrives.
     */
    private static final long WAITING_TIMEOUT = 10000;

    private final WeakReference<Notification> notificationRef;

    /**
     * Cleared only in getNextNotification once the notification is gone; this ends both the wait
     * loop there and the run loop of the handling thread.
     */
    private boolean isHandling = true;

    /**
     * Checked and set under this handler's monitor, so a second startHandling call throws instead
     * of starting a second thread.
     */
    private boolean isStarted = false;

    private Queue<NotificationEntry> notificationsQueue = new LinkedList<NotificationEntry>();

    static NotificationHandler getNotificationHandler(Notification notification) {
        synchronized (handlers) {
            NotificationHandler handler = handlers.get(notification);
            // Callers must have called createHandlerIfDoesNotExist first; with assertions
            // disabled, a missing handler comes back as null.
            assert handler != null;
            return handler;
        }
    }

    static void createHandlerIfDoesNotExist(Notification notification) {
        NotificationHandler newHandler = null;
        synchronized (handlers) {
            if (!handlers.containsKey(notification)) {
                newHandler = new NotificationHandler(notification);
                handlers.put(notification, newHandler);
            }
        }

        // Only the call that inserted the handler starts it, and it does so after leaving the
        // handlers lock.
        if (newHandler != null) {
            newHandler.startHandling();
        }
    }

    NotificationHandler(Notification notification) {
        notificationRef = new WeakReference<Notification>(notification);
    }

    /**
     * Adds a notification record to notifications queue.
     * 
     * @param rd
     *            Resource domain associated with the resource
     * @param previousUsage
     * @param currentUsage
     */
    void enqueueNotification(ResourceDomain rd, long previousUsage, long currentUsage) {
        synchronized (notificationsQueue) {
            // notifyAll wakes the handling thread if it is parked in the timed wait of
            // getNextNotification.
            notificationsQueue
                    .add(new NotificationEntry(previousUsage, currentUsage, rd    ));

            // Notify handling thread
            notificationsQueue.notifyAll();
        }
    }

    /**
     * Waits for a notification record to appear in the queue. Returns next notification record,
     * or <code>null</code> if the notification no longer exists.
     */
    private NotificationEntry getNextNotification() {
        synchronized (notificationsQueue) {
            while (notificationsQueue.isEmpty() && isHandling) {
                // An empty queue with a collected notification stops handling; the null return
                // lets the run loop end.
                if (notificationRef.get() == null) {
                    isHandling = false;
                    return null;
                }

                try {
                    notificationsQueue.wait(WAITING_TIMEOUT);
                } catch (InterruptedException e) {
                }
            }

            // The LinkedList queue yields entries in the order enqueueNotification added them.
            return notificationsQueue.remove();
        }
    }

    /**
     * Starts a notification handling thread.
     */
    void startHandling() {
        synchronized (this) {
            if (isStarted) {
                throw new IllegalStateException("This handler was already started.");
            }
            isStarted = true;
        }

        Thread handlingThread = new Thread(new Runnable() {

            public void run() {
                while (isHandling) {
                    NotificationEntry notificationEntry = getNextNotification();
                    if (notificationEntry != null) {

                        // Execute notification
                        Notification notification = notificationRef.get();
                        // An entry still queued after its notification is collected makes this
                        // throw, which ends the handling thread.
                        if (notification == null) {
                            throw new IllegalStateException(
                                    "Trying to execute notfication which doesn't exist");
                        }

                        // An exception thrown from postConsume is printed, and handling goes on.
                        try {
                            notification.postConsume(notificationEntry.rd, notificationEntry.previousUsage,
                                    notificationEntry.currentUsage);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Daemon, so an idle handling thread does not keep the JVM from exiting.
        handlingThread.setDaemon(true);
        handlingThread.start();
    }

    private static class NotificationEntry {

        private long previousUsage;

        private long currentUsage;

        private ResourceDomain rd;

        NotificationEntry(long previousUsage, long currentUsage, ResourceDomain rd) {
            this.previousUsage = previousUsage;
            this.currentUsage = currentUsage;
            this.rd = rd;
        }

    }

}
