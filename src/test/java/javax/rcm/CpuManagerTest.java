/*
 * Meters CPU time on real threads, with each thread start hook called by hand as the virtual
 * machine would call it. startBusyThread spins a thread until a constraint stops it with a
 * ResourceException or the test interrupts it. Its CountDownLatch returns only after threadStarted
 * has run on the new thread. awaitGrowth polls a growing value: domain usage, or the thread CPU
 * time read from LinuxNativeOperations.
 */
package javax.rcm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.rcm.resource.CpuTimeResourceAttributes;
import javax.rcm.resource.ResourceAttributesBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plays the VM's part: the hooks of CpuManager around every thread the tests start.
 */
class CpuManagerTest {

    /**
     * Registered with no properties, after the main thread has started, to check the default
     * domain a new thread gets.
     */
    public static class Memory extends ResourceAttributesBase {
    }

    static ResourceAttributes cpu;

    @BeforeAll
    static void start() {
        // The main thread is started before any resource is registered or the configuration is
        // read, in the same order as the machine's start.
        CpuManager.threadStarted(Thread.currentThread());
        cpu = TestResources.register(CpuTimeResourceAttributes.class, "measurementPeriod=100000000");
        ResourceAttributesFactory.readConfigFile();
    }

    /**
     * A thread started as the VM starts one, which binds itself to domain (unless null) and spins
     * until it is stopped or interrupted.
     */
    static Thread startBusyThread(ResourceDomain domain, CompletableFuture<ResourceException> stoppedWith)
            throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        Thread busy = new Thread(() -> {
            CpuManager.threadStarted(Thread.currentThread());
            started.countDown();
            try {
                if (domain != null) {
                    // The binding is made from inside the new thread, after threadStarted. With a
                    // null domain, the thread keeps the domains it was given at its start.
                    domain.addConsumer(ResourceConsumer.newConsumer(Thread.currentThread()));
                }
                double x = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    x += Math.sqrt(x + 1);
                }
            } catch (ResourceException e) {
                // The ResourceException is raised inside the spinning thread. The future hands it
                // to the test.
                stoppedWith.complete(e);
            }
        }, "rcm busy thread"); // a name with spaces, as the stat file shows it
        // Daemon, so a thread that is still spinning cannot keep the test run alive.
        busy.setDaemon(true);
        // Called on the creating thread just before start, as the machine does, so the new thread
        // can be linked to its creator's domains.
        CpuManager.startingNewThread(Thread.currentThread());
        busy.start();
        started.await();
        return busy;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), until the value exceeds its first
     * reading.
     */
    static void awaitGrowth(LongSupplier value) throws InterruptedException {
        long first = value.getAsLong();
        for (int i = 0; i < 100 && value.getAsLong() <= first; i++) {
            Thread.sleep(50);
        }
        assertTrue(value.getAsLong() > first);
    }

    @Test
    void cappedThreadIsStoppedAndUncappedOneRuns() throws Exception {
        // The cap is in nanoseconds of CPU time: 300 ms.
        long cap = 300_000_000;
        ResourceDomain capped = ResourceDomain.newDomain(cpu, "capped");
        capped.addConstraint((domain, previousUsage, proposedUsage) -> Math.min(proposedUsage, cap));
        ResourceDomain uncapped = ResourceDomain.newDomain(cpu, "uncapped");
        CompletableFuture<ResourceException> cappedStop = new CompletableFuture<>();
        CompletableFuture<ResourceException> uncappedStop = new CompletableFuture<>();

        Thread cappedThread = startBusyThread(capped, cappedStop);
        Thread uncappedThread = startBusyThread(uncapped, uncappedStop);
        try {
            assertNotNull(cappedStop.get(20, TimeUnit.SECONDS));
            cappedThread.join(5000);
            assertFalse(cappedThread.isAlive());
            // Usage ends exactly at the cap, because the constraint's Math.min clamps the final
            // grant.
            assertEquals(cap, capped.getUsage());

            awaitGrowth(uncapped::getUsage);
            assertTrue(uncappedThread.isAlive());
            assertFalse(uncappedStop.isDone());
        } finally {
            // The uncapped loop checks its interrupt flag, so interrupting it ends the thread.
            uncappedThread.interrupt();
        }
    }

    @Test
    void startedThreadIsBoundAndMetered() throws InterruptedException {
        ResourceAttributes memory = TestResources.register(Memory.class, "");
        Thread busy = startBusyThread(null, new CompletableFuture<>());
        try {
            // It joins its creator's domains, and the default domains of the resources left.
            ResourceConsumer consumer = ResourceConsumer.newConsumer(busy);
            // The new thread shares its creator's CPU time domain.
            assertSame(ResourceConsumer.newConsumer(Thread.currentThread()).currentDomain(cpu), consumer.currentDomain(cpu));
            // For memory, the new thread is expected to have the default domain rather than one
            // taken from its creator.
            assertSame(Dispenser.getDispenser(memory).getDefaultDomain(), consumer.currentDomain(memory));
            awaitGrowth(() -> LinuxNativeOperations.getThreadCpuTime(busy));
        } finally {
            busy.interrupt();
        }
    }
}
