package javax.rcm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.rcm.resource.CpuTimeResourceAttributes;

/**
 * Provides methods to monitor and manage CPU time used by threads.
 */
public class CpuManager {

    static {
        System.loadLibrary("rcm");
    }

    /**
     * Must equal the name reported by CpuTimeResourceAttributes. Registered attributes and domains
     * are matched by this string, not by type.
     */
    static final String CPU_TIME = "javax.rcm.resource.CpuTimeResourceAttributes";

    /**
     * Represents result codes that may be returned from native code.
     */
    private static class NATIVE_RESULT_CODE {

        /**
         * Only THREAD_NOT_ALIVE changes behaviour in suspendThread. Any other code returned by
         * _suspendThread is ignored.
         */
        final static int OK = 0;

        final static int THREAD_NOT_ALIVE = 1;

        final static int THREAD_SUSPENDED = 2;

    }

    /**
     * Domain management threads.
     */
    static WeakHashMap<ResourceDomain, Thread> domainThreads = new WeakHashMap<ResourceDomain, Thread>();

    /**
     * Associates registered threads with their CPU usage monitoring entries.
     */
    private static Map<Thread, MonitoredThreadEntry> monitoringEntries = new WeakHashMap<Thread, MonitoredThreadEntry>();

    /**
     * Indicates whether a new thread is being started.
     */
    private static boolean isStartingNewThread = true;

    /**
     * Guards isStartingNewThread and currentStartingThread. isStartingNewThread starts out true,
     * so the first beginThreadStartingSequence waits until an endThreadStartingSequence clears it.
     */
    private static Object startingNewThreadLock = new Object();

    /**
     * Thread that is currently starting new thread.
     */
    private static Thread currentStartingThread = null;

    /**
     * Threads that are waiting to be suspended. Thread can be scheduled for suspension if suspension
     * requested, but a native thread is not yet running.
     */
    private static Set<WeakReference<Thread>> threadsForSuspension = new HashSet<WeakReference<Thread>>();

    /**
     * Method for internal use. It is called by the virtual machine after a thread has been
     * started. This method performs necessary checks and initialization of monitoring and
     * management routines.
     * 
     * @param newThread
     */
    static void threadStarted(Thread newThread) {
        log(newThread + " started");

        // On Linux this must run on the started thread itself, because the native id recorded
        // during the sequence is the calling thread's.
        endThreadStartingSequence(newThread);

    }

    /**
     * Checks if {@link CpuTimeResourceAttributes} are registered. If not, this method registers
     * them.
     */
    static void checkCpuTimeResourceAttributesRegistered() {
        // The lookup is by name, so any registered attributes reporting CPU_TIME count as already
        // registered.
        boolean isCpuTimeRegistered = false;
        // Check if CPU is registered
        ResourceAttributes[] registered = ResourceAttributesFactory.getRegistered();
        for (int i = 0; i < registered.length; i++) {
            if (registered[i].getName().equals(CPU_TIME)) {
                isCpuTimeRegistered = true;
                break;
            }
        }

        if (!isCpuTimeRegistered) {
            log("Cpu time resource not registered, registering...");
            ResourceAttributesFactory.register(new CpuTimeResourceAttributes());
        }
    }

    /**
     * Method for internal use. It is called by VM after a thread has ended.
     * 
     * @param endedThread
     */
    static void threadEnded(Thread endedThread) {
        // Only logs. Per-thread state lives in weak maps keyed by Thread and goes away once the
        // thread is collected.
        log("CpuManager: thread ended: " + endedThread.getId() + "/" + endedThread.getName());
    }

    /**
     * Method for internal use. It is called by VM before a thread starts new thread. Before
     * starting new thread, new thread request must be registered. That is done by this method (i.e.
     * waiting for <code>startingNewThread</code>)
     * 
     * @param startingThread
     */
    static void startingNewThread(Thread startingThread) {
        log("CpuManager: thread " + startingThread.getId() + "/" + startingThread.getName()
                + " starts new thread");
        // Blocks while another start sequence is open, so only one creator is recorded at a time.
        beginThreadStartingSequence(startingThread);
    }

    /**
     * Suspends thread given as argument.
     * 
     * @param thread
     */
    public static void suspendThread(Thread thread) {
        log("Current thread: " + Thread.currentThread() + ", suspended thread: " + thread);
        // THREAD_NOT_ALIVE means the native thread is not running yet. The thread is then queued
        // and suspended by checkIfShouldBeSuspended once it starts.
        int result = _suspendThread(thread);
        if (result == NATIVE_RESULT_CODE.THREAD_NOT_ALIVE) {
            log("Adding not alive thread " + thread + " to suspension group");
            // Register thread for suspension if not yet running native thread
            synchronized (threadsForSuspension) {
                // Held weakly so a queued thread that never starts can still be collected.
                // Entries are matched by their referent.
                threadsForSuspension.add(new WeakReference<Thread>(thread));
            }
        }
    }

    /**
     * Wakes up thread given as argument.
     * 
     * @param thread
     */
    public static void resumeThread(Thread thread) {
        // Runs under the same lock as suspension scheduling, so the queue update and the resume
        // happen as one step relative to it.
        synchronized (threadsForSuspension) {
            threadsForSuspension.removeIf(threadRef -> thread.equals(threadRef.get()));

            _resumeThread(thread);
        }
    }

    /**
     * Stops thread execution, throwing <code>exception</code> inside the stopped thread.
     * 
     * @param thread
     *            Thread to be stopped.
     * @param exception
     *            Instance of exception that will be thrown.
     */
    public static void stopThread(Thread thread, ResourceException exception) {
        synchronized (threadsForSuspension) {
            threadsForSuspension.removeIf(threadRef -> thread.equals(threadRef.get()));

            // Resumed before stopping, so a thread suspended by checkUsage can run and receive the
            // exception.
            _resumeThread(thread);

            _stopThread(thread, exception);
        }
    }

    /**
     * Returns time that CPU spent on <code>thread</code>.
     * 
     * @param thread
     *            Thread, for which CPU time should be returned.
     * @return amount of time in nanoseconds
     */
    public static long getThreadCpuTime(Thread thread) {
        long cpuTime = 0;
        // The Linux path reads /proc and moves in 10 ms steps. It throws IllegalArgumentException
        // when no native id is recorded in time, and IllegalStateException when the stat file
        // cannot be read.
        if (isOsLinux()) {
            cpuTime = LinuxNativeOperations.getThreadCpuTime(thread);
        } else {
            cpuTime = _getThreadCpuTime(thread);
        }
        return cpuTime;
    }

    // Native methods

    /**
     * Suspends thread. If called on thread which native counterpart is not yet started (i.e. can't
     * be suspended), return NOT_ALIVE value. In such case, <code>suspendThread</code> will register
     * thread in threads to be suspended once it is started.
     * 
     * @param thread
     * @return one of native result codes, eg. {@link NATIVE_RESULT_CODE}
     */
    private static native int _suspendThread(Object thread);

    private static native void _resumeThread(Object thread);

    private static native void _stopThread(Object thread, Object exception);

    private static native long _getThreadCpuTime(Object thread);

    /**
     * Begins the sequence of instructions that involve both the thread that starts new thread, and
     * the thread that is started. This sequence prevents data races between <b>Native
     * thread</b>-Java thread threads, i.e. ensures that consistency is kept. At last, the new
     * thread should call {@link CpuManager#endThreadStartingSequence(Thread)} method to notify
     * other threads that it has registered all entries etc.
     * 
     * @param startingThread
     */
    private static void beginThreadStartingSequence(Thread startingThread) {
        // A sequence runs from startingNewThread on the creator to threadStarted on the new
        // thread. An interrupt does not end the wait; the flag is simply checked again.
        synchronized (startingNewThreadLock) {
            // Wait for previous sequence to end (usually, the method should not block)
            while (isStartingNewThread) {
                try {
                    startingNewThreadLock.wait();
                } catch (InterruptedException e) {
                }
            }

            currentStartingThread = startingThread;
            isStartingNewThread = true;
            log("!! " + Thread.currentThread() + " began sequence");
            // Other threads waiting in begin wake, see the flag set and wait again.
            startingNewThreadLock.notifyAll();
        }
    }

    /**
     * Ends preparation for new thread. Other threads can now enter monitoring sequence.
     * 
     * @param startedThread
     */
    private static void endThreadStartingSequence(Thread startedThread) {
        // Notify that a new thread is started
        Thread creator = null;
        synchronized (startingNewThreadLock) {
            log("!! " + Thread.currentThread() + " ending sequence");
            // Without a preceding begin, creator stays null and is passed to
            // ConsumersRegistry.initConsumer as null.
            if (!isStartingNewThread) {
                log("New thread is being started, but there isn't any thread starting it");
            } else {
                creator = currentStartingThread;
                isStartingNewThread = false;
                currentStartingThread = null;
            }

            // Releases one waiting starter. The registration below runs outside the lock, so the
            // next sequence may already be open while it runs.
            startingNewThreadLock.notifyAll();
        }

        if (isOsLinux()) {
            // recordThreadNativeId stores the id of the calling thread, so it would be filed under
            // the wrong Thread otherwise.
            if (startedThread != Thread.currentThread()) {
                throw new IllegalStateException(
                        "Internal error: curent thread different from started thread");
            }
            // Must precede getMonitoredThreadEntry: the entry's constructor reads CPU time, which
            // on Linux needs the recorded native id.
            LinuxNativeOperations.recordThreadNativeId();
        }

        // If not domain management thread, thread should be monitored
        boolean isMgmtThread = false;
        synchronized (domainThreads) {
            // Management threads are registered in domainThreads before they start, so a domain's
            // worker is never metered or suspended by the checks it performs.
            isMgmtThread = domainThreads.values().contains(startedThread);
        }

        // Order matters: the consumer is linked to its domains first, then the entry takes its
        // CPU-time baseline, and only then may a pending suspension be applied.
        if (!isMgmtThread) {

            // TODO Doesn't have to happen for every thread if we render domain thread as a
            // representation of domain
            // Link this consumer to its domains
            ConsumersRegistry.initConsumer(startedThread, creator);

            // Register monitoring entry
            getMonitoredThreadEntry(startedThread);

            // Check if new started thread has to be suspended
            checkIfShouldBeSuspended(startedThread);
        }

        log("Ending thread starting sequence");
    }

    /**
     * Checks if started thread is scheduled to be suspended and suspends it.
     * 
     * @param startedThread
     */
    private static void checkIfShouldBeSuspended(Thread startedThread) {
        WeakReference startedThreadRef = null;
        boolean shouldBeSuspended = false;
        synchronized (threadsForSuspension) {
            for (WeakReference<Thread> threadRef : threadsForSuspension) {
                Thread thread = threadRef.get();
                // Cleared references never match; the first live match is taken.
                if (thread != null && startedThread.equals(thread)) {
                    startedThreadRef = threadRef;
                    break;
                }
            }

            // Check if started thread is one of threads that are schedules for suspension
            if (startedThreadRef != null) {
                log(startedThread + " is starting and will be suspended");
                threadsForSuspension.remove(startedThreadRef);
                shouldBeSuspended = true;
            } else {
                log(startedThread + " is starting and won't be suspended");
            }
        }

        // Suspended after releasing the lock. If the native thread is still not alive,
        // suspendThread queues it again.
        if (shouldBeSuspended) {
            suspendThread(startedThread);
        }
    }

    /**
     * Returns {@link MonitoredThreadEntry} that corresponding to <code>thread</code>.
     * 
     * @param thread
     * @return If monitoring entry already exists, returns it. Otherwise, create a new entry for
     *         <code>thread</code>.
     */
    private static MonitoredThreadEntry getMonitoredThreadEntry(Thread thread) {
        MonitoredThreadEntry result = null;
        // Get-or-create under one lock so concurrent callers share a single entry and a single
        // baseline.
        synchronized (monitoringEntries) {
            result = monitoringEntries.get(thread);
            if (result == null) {
                // Create monitored entry
                result = new MonitoredThreadEntry(thread);
                monitoringEntries.put(thread, result);
            }
        }

        return result;
    }

    /**
     * Exact, case-sensitive match on the os.name property.
     */
    static boolean isOsLinux() {
        return "Linux".equals(System.getProperty("os.name"));
    }

    /**
     * Private class used to keep track of CPU amount that given thread used.
     */
    private static class MonitoredThreadEntry {

        /**
         * Weak reference to the thread that is monitored. Use weak reference, as thread that dies
         * should not be referenced anymore.
         */
        private WeakReference<Thread> monitoredThreadWeakRef;

        /**
         * Thread usage value. The value is kept in nanoseconds.
         */
        private long lastUsage = 0;

        /**
         * Initializes monitoring entry for a thread.
         * 
         * @param thread
         */
        MonitoredThreadEntry(Thread thread) {
            // Weak because the entry is a value in a WeakHashMap keyed by the same thread; a
            // strong reference here would keep the key, and the entry, alive forever.
            this.monitoredThreadWeakRef = new WeakReference<Thread>(thread);
            // Baseline at creation: the first delta counts only CPU time used after the entry was
            // made.
            this.lastUsage = CpuManager.getThreadCpuTime(thread);
        }

        /**
         * Returns current resource usage by monitored thread's entry.
         * 
         * @return Old (recorded) usage value subtracted from current usage value.
         */
        private long getUsageDelta() {
            Thread monitoredThread = monitoredThreadWeakRef.get();
            if (monitoredThread == null) {
                return 0;
            }

            // A reading below lastUsage yields 0 and leaves lastUsage unchanged, so later deltas
            // are measured from the old higher value.
            long usage = CpuManager.getThreadCpuTime(monitoredThread);

            // Usage reset
            if (usage < lastUsage) {
                return 0;
            }

            // Example: lastUsage 30,000,000 and usage 50,000,000 give a delta of 20,000,000 ns,
            // and lastUsage becomes 50,000,000.
            long delta = usage - lastUsage;
            CpuManager.log(monitoredThreadWeakRef + " used " + delta + "ns (usg: " + usage
                    + ", last: " + this.lastUsage + ")");

            lastUsage = usage;
            return delta;
        }
    }

    /**
     * A method for internal use. It allows to start a new domain management thread automatically,
     * when a new domain is created.
     */
    static void startDomainCpuManagementThread(ResourceDomain rd) {
        log("Starting new CPU management thread");
        // Start domain thread worker
        Thread mgmtThread = new Thread(new CpuDomainWorker(rd), rd + " management thread");
        // Daemon, so the worker does not keep the VM alive.
        mgmtThread.setDaemon(true);

        synchronized (domainThreads) {
            // Registered before start() so endThreadStartingSequence recognises it as a management
            // thread and skips monitoring.
            domainThreads.put(rd, mgmtThread);
        }

        // Remove from consuming domain
        ResourceConsumer mgmtThreadConsumer = ResourceConsumer.newConsumer(mgmtThread);
        // The new Thread may inherit a CPU domain on creation. Removing it keeps the worker's own
        // time out of what it meters.
        removeFromCpuDomain(mgmtThreadConsumer);

        mgmtThread.start();
        // Set after start(); maximum priority lets the worker be scheduled ahead of the threads it
        // suspends.
        mgmtThread.setPriority(Thread.MAX_PRIORITY);

        // Remove again, as the thread may have been bound to a CPU domain while starting
        removeFromCpuDomain(mgmtThreadConsumer);
    }

    /**
     * Removes <code>consumer</code> from CPU domain that <code>consumer</code> is part of.
     * 
     * @param consumer
     */
    private static void removeFromCpuDomain(ResourceConsumer consumer) {
        // Only the first domain whose attributes are named CPU_TIME is left.
        ResourceDomain[] domains = consumer.currentDomains();
        for (int i = 0; i < domains.length; i++) {
            if (CPU_TIME.equals(domains[i]._getResourceAttributes().getName())) {
                domains[i]._removeConsumer(consumer);
                break;
            }
        }
    }

    /**
     * Manages CPU resource usage for a domain.
     */
    private static class CpuDomainWorker implements Runnable {

        /**
         * Static and shared by all workers, in milliseconds. It is set only while still 0, so the
         * first domain's delay decides it for every later domain.
         */
        private static long measurementPeriod = 0;

        /**
         * Weak reference to the managed resource domain.
         */
        private WeakReference<ResourceDomain> rd;

        /**
         * Amount of CPU time that is left for consumption.
         */
        private long amountLeftForConsumption = 0;

        public CpuDomainWorker(ResourceDomain rd) {
            if (rd == null) {
                throw new IllegalArgumentException(
                        "Trying to create CPU management thread for null domain");
            }

            this.rd = new WeakReference<ResourceDomain>(rd);

            initMeasurementPeriod();
        }

        private void initMeasurementPeriod() {
            ResourceDomain domain = rd.get();
            if (measurementPeriod == 0 && domain != null) {
                // Converts nanoseconds to milliseconds, e.g. 500,000,000 → 500. A delay under
                // 1,000,000 gives 0, which leaves the field unset for the next worker and makes
                // the loop sleep 0 ms.
                long period = domain.getResourceAttributes().getMaximumMeasurementDelay() / 1000000;
                measurementPeriod = period;
                log("Setting CPU measurement period to " + period);
            }
        }

        @Override
        public void run() {
            log("Domain CPU management thread: " + Thread.currentThread());
            while (true) {
                // The worker holds the domain weakly, so it ends on the first check after the
                // domain is collected.
                if (rd.get() == null) {
                    log("Domain doesn't exist anymore, stopping CPU management thread");
                    return;
                }
                checkUsage();

                // TODO make variable so that measurement can be left out
                long sleepTime = measurementPeriod;
                try {
                    log("Domain CPU Management thread sleeping for " + sleepTime + "ms");
                    // An interrupt only cuts the sleep short; the loop continues.
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Checks for CPU usage sum in resource domain. If the usage cannot be consumed, stops all
         * threads of the domain; otherwise resumes them.
         */
        private void checkUsage() {
            // Each pass reads every thread's delta and suspends it, tries to consume the sum plus
            // any carried-over amount, then either resumes or stops all threads.
            ResourceDomain domain = rd.get();
            if (domain == null) {
                return;
            }

            // Get all managed threads
            Collection<Thread> domainThreads = consumersToThreads(ConsumersRegistry
                    .getDomainConsumers(domain));
            Collection<Thread> positiveUsageThreads = new LinkedList<Thread>();

            log("Suspending " + domainThreads.size() + " threads belonging to domain");
            long domainUsageDelta = 0;

            // Stop threads and query thread entries for new usage
            for (Thread t : domainThreads) {
                MonitoredThreadEntry mte = getMonitoredThreadEntry(t);
                // A RuntimeException from reading usage (on Linux, an unknown native id or an
                // unreadable stat file) also skips suspending that thread.
                try {
                    // Get new usage
                    long delta = mte.getUsageDelta();

                    // Add to total domain usage
                    domainUsageDelta += delta;

                    // Stop thread
                    CpuManager.suspendThread(t);

                    if (delta > 0) {
                        positiveUsageThreads.add(t);
                    }
                } catch (RuntimeException re) {
                    log("Got " + re + " while reading thread's cpu usage");
                }
            }

            log("CPU time used by domain: " + domainUsageDelta + " (based on "
                    + domainThreads.size() + " threads)");

            // Try to consume CPU time from domain
            long consumptionRequest = domainUsageDelta + amountLeftForConsumption;
            // Whatever is not consumed is carried and requested again next pass. Example:
            // 30,000,000 used plus 10,000,000 carried gives a request of 40,000,000; if 35,000,000
            // is consumed, 5,000,000 is carried.
            long consumed = domain._consume(consumptionRequest, true);

            // Calculate remainig usage
            amountLeftForConsumption = consumptionRequest - consumed;

            log("Consumed " + consumed + " of CPU time");

            // If not all CPU time could be consumed, stop threads; otherwise resume them
            if (consumed < consumptionRequest) {

                // Every thread in the domain is stopped, including threads whose delta was 0.
                log("Couldn't consume enough CPU time, stopping threads");

                for (Thread t : domainThreads) {
                    CpuManager.stopThread(t, new ResourceException(
                            "Thread not allowed to use more CPU time"));
                }
            } else {
                log("Consumed CPU time, resuming threads");
                for (Thread t : domainThreads) {
                    CpuManager.resumeThread(t);
                }
            }
        }

        private Collection<Thread> consumersToThreads(Collection<ResourceConsumer> consumers) {
            Collection<Thread> threads = new ArrayList<Thread>(consumers.size());
            for (ResourceConsumer c : consumers) {
                // Assumes every consumer of a CPU domain wraps a Thread; anything else throws
                // ClassCastException.
                threads.add((Thread) c._getConsumer());
            }

            return threads;
        }

    }

    private static void log(String msg) {
    }

}
