/*
 * Tests ResourceDomain against five resources registered once with different properties. These
 * cover the name lifecycle, moving a consumer between domains, rounding and partial grants, shared
 * reservations, notifications, rates and JMX exposure. Domain names differ across tests, because a
 * name stays taken until its domain is terminated. The numbers imply a default total of 100 for
 * resources that set no totalQuantity.
 */
package javax.rcm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.rcm.resource.CpuTimeResourceAttributes;
import javax.rcm.resource.ResourceAttributesBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceDomainTest {

    /**
     * A rate management period of 0 makes getUsageRate fail. Plain is neither reservable nor
     * disposable.
     */
    public static class Plain extends ResourceAttributesBase {
    }

    /**
     * Granularity 10 rounds a request up to a multiple of 10.
     */
    public static class Memory extends ResourceAttributesBase {
    }

    /**
     * Reservable with the default total: 30 + 70 fits, 30 + 80 does not.
     */
    public static class Disk extends ResourceAttributesBase {
    }

    public static class Events extends ResourceAttributesBase {
    }

    public static class Rates extends ResourceAttributesBase {
    }

    public static class Unregistered extends ResourceAttributesBase {
    }

    static ResourceAttributes plain, memory, disk, events, rates;

    @BeforeAll
    static void register() {
        plain = TestResources.register(Plain.class, "rateManagementPeriod=0");
        memory = TestResources.register(Memory.class, "granularity=10\nreservable=true\ndisposable=true");
        disk = TestResources.register(Disk.class, "reservable=true");
        events = TestResources.register(Events.class, "totalQuantity=1000\ndisposable=true");
        rates = TestResources.register(Rates.class, "totalQuantity=1000\ndisposable=true\nrateManagementPeriod=1000000000");
    }

    @Test
    void domainNamesAreTakenUntilTerminate() {
        assertThrows(NullPointerException.class, () -> ResourceDomain.newDomain(null, "lifecycle"));
        assertThrows(IllegalStateException.class, () -> ResourceDomain.newDomain(new Unregistered(), "lifecycle"));
        ResourceDomain domain = ResourceDomain.newDomain(plain, "lifecycle");
        // A name is rejected while a domain with that name is active.
        assertThrows(IllegalArgumentException.class, () -> ResourceDomain.newDomain(plain, "lifecycle"));

        ResourceConsumer consumer = ResourceConsumer.newConsumer(new Object());
        domain.addConsumer(consumer);
        // A domain with a bound consumer can't be terminated.
        assertThrows(IllegalStateException.class, domain::terminate);
        assertTrue(domain.removeConsumer(consumer));
        domain.terminate();
        assertTrue(domain.isTerminated());
        // A terminated domain takes no consumers, and its name can be used again for a new domain.
        assertThrows(IllegalStateException.class, () -> domain.addConsumer(consumer));
        assertNotSame(domain, ResourceDomain.newDomain(plain, "lifecycle"));
    }

    @Test
    void consumerIsBoundToOneDomainOfAResource() {
        ResourceDomain first = ResourceDomain.newDomain(events, "first");
        ResourceDomain second = ResourceDomain.newDomain(events, "second");
        ResourceDomain other = ResourceDomain.newDomain(plain, "other resource");
        ResourceConsumer consumer = ResourceConsumer.newConsumer(new Object());

        first.addConsumer(consumer);
        other.addConsumer(consumer);
        assertSame(first, consumer.currentDomain(events));
        assertEquals(2, consumer.currentDomains().length);
        // Binding to second moves the consumer out of first for events, while its plain binding is
        // kept.
        second.addConsumer(consumer);
        assertSame(second, consumer.currentDomain(events));
        assertSame(other, consumer.currentDomain(plain));
        assertEquals(0, first.getResourceConsumers().length);
        assertArrayEquals(new ResourceConsumer[] { consumer }, second.getResourceConsumers());
        assertTrue(second.removeConsumer(consumer));
        // Removing an unbound consumer returns false.
        assertFalse(second.removeConsumer(consumer));
        assertNull(consumer.currentDomain(events));

        // A disposable domain that holds usage can't lose its only consumer.
        first.addConsumer(consumer);
        first.consume(10, true);
        // first is disposable, holds 10, and this consumer is its only one. Both moving the
        // consumer away and removing it are refused. Once the 10 is relinquished, the move
        // succeeds.
        assertThrows(IllegalStateException.class, () -> second.addConsumer(consumer));
        assertThrows(IllegalStateException.class, () -> first.removeConsumer(consumer));
        first.relinquish(10);
        second.addConsumer(consumer);
        assertSame(second, consumer.currentDomain(events));
    }

    @Test
    void consumeIsRoundedBoundedAndConstrained() {
        ResourceDomain a = ResourceDomain.newDomain(memory, "memory a");
        ResourceDomain b = ResourceDomain.newDomain(memory, "memory b");

        // The request of 15 is rounded up to 20 by granularity 10.
        assertEquals(20, a.consume(15, true));
        b.setReservation(50);
        // 50 are left for a beside b's reservation: all or nothing, then a partial grant.
        assertEquals(0, a.consume(40, false));
        assertEquals(30, a.consume(40, true));
        // Memory is now full, with a at 50 and b reserving 50, so the default domain gets nothing.
        assertEquals(0, Dispenser.getDispenser(memory).getDefaultDomain().consume(10, true));

        Constraint cap = (domain, previousUsage, proposedUsage) -> Math.min(proposedUsage, 20);
        b.addConstraint(cap);
        // The cap of 20 refuses 30 outright and grants 20 of it partially.
        assertEquals(0, b.consume(30, false));
        assertEquals(20, b.consume(30, true));
        b.removeConstraint(cap);
        // Without the cap, b reaches 50, its whole reservation. Total usage is then 50 + 50 = 100.
        assertEquals(30, b.consume(30, false));
        assertEquals(100, a.getTotalUsage());
        assertThrows(IllegalArgumentException.class, () -> a.consume(-10, true));

        assertThrows(IllegalArgumentException.class, () -> a.relinquish(-10));
        // 5 is not a multiple of 10, so it is rejected. 60 is more than a's usage of 50. Plain is
        // not disposable, so even 0 fails.
        assertThrows(IllegalArgumentException.class, () -> a.relinquish(5));
        assertThrows(IllegalStateException.class, () -> a.relinquish(60));
        assertThrows(IllegalStateException.class, () -> ResourceDomain.newDomain(plain, "plain").relinquish(0));
        // The amount relinquished is returned. Only b's 50 remains in the total.
        assertEquals(50, a.relinquish(50));
        assertEquals(0, a.getUsage());
        assertEquals(50, a.getTotalUsage());
    }

    @Test
    void reservationsShareTheTotal() {
        ResourceDomain a = ResourceDomain.newDomain(disk, "disk a");
        ResourceDomain b = ResourceDomain.newDomain(disk, "disk b");

        a.setReservation(30);
        b.setReservation(50);
        assertEquals(30, a.getReservation());
        assertEquals(80, a.getTotalReservation());
        // 30 + 80 = 110 would exceed the total, so the request fails and b keeps 50. 70 fits
        // exactly.
        assertThrows(ResourceException.class, () -> b.setReservation(80));
        assertEquals(50, b.getReservation());
        b.setReservation(70);
        assertThrows(IllegalArgumentException.class, () -> a.setReservation(-1));
        // A non-reservable resource refuses any reservation.
        assertThrows(IllegalStateException.class, () -> ResourceDomain.newDomain(plain, "unreservable").setReservation(1));
    }

    @Test
    void notificationsGetUsageBeforeAndAfter() throws InterruptedException {
        ResourceDomain domain = ResourceDomain.newDomain(events, "notified");
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        Notification notification = (notified, previousUsage, currentUsage) -> calls
                .add(notified.getName() + ": " + previousUsage + " -> " + currentUsage);

        domain.addNotification(notification);
        domain.consume(10, true);
        domain.relinquish(10);
        // Calls arrive in order, each with the usage before and after.
        assertEquals("notified: 0 -> 10", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("notified: 10 -> 0", calls.poll(5, TimeUnit.SECONDS));
        domain.removeNotification(notification);
        domain.consume(10, true);
        assertNull(calls.poll(300, TimeUnit.MILLISECONDS));

        // A handler's thread outlives a postConsume that throws.
        Notification failingOnce = (notified, previousUsage, currentUsage) -> {
            if (previousUsage == 0) {
                throw new IllegalStateException("failing once");
            }
            notification.postConsume(notified, previousUsage, currentUsage);
        };
        // The first enqueued call throws because previousUsage is 0. The second call is still
        // delivered by the same handler.
        NotificationHandler.createHandlerIfDoesNotExist(failingOnce);
        NotificationHandler.getNotificationHandler(failingOnce).enqueueNotification(domain, 0, 10);
        NotificationHandler.getNotificationHandler(failingOnce).enqueueNotification(domain, 10, 20);
        assertEquals("notified: 10 -> 20", calls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void usageAndUsageRates() throws InterruptedException {
        ResourceDomain a = ResourceDomain.newDomain(rates, "rated a");
        ResourceDomain b = ResourceDomain.newDomain(rates, "rated b");

        a.consume(20, true);
        b.consume(30, true);
        // a's usage drops to 0, and total usage is b's 30. a's rate stays 20 and the total rate
        // 50, because relinquishing does not lower the rate.
        a.relinquish(20);
        assertEquals(0, a.getUsage());
        assertEquals(30, a.getTotalUsage());
        assertEquals(20, a.getUsageRate());
        assertEquals(50, a.getTotalUsageRate());
        // After more than the one-second period of 1000000000, both rates are back to 0.
        Thread.sleep(1200);
        assertEquals(0, a.getUsageRate());
        assertEquals(0, b.getTotalUsageRate());
        // Plain's period of 0 makes getUsageRate fail.
        assertThrows(IllegalStateException.class, () -> ResourceDomain.newDomain(plain, "unrated").getUsageRate());
    }

    @Test
    void domainsAndAttributesAreMBeans() throws Exception {
        // The comma and quotes in the name need ObjectName.quote to build the MBean name.
        ResourceDomain domain = ResourceDomain.newDomain(events, "jmx, \"quoted\"");
        domain.consume(40, true);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        assertEquals(40L, server.getAttribute(new ObjectName("javax.rcm:type=ResourceDomain,name="
                + ObjectName.quote(domain.getName())), "Usage"));

        // CPU time attributes are registered under their own name unquoted, and report a total
        // quantity of -1.
        ResourceAttributesFactory.register(new CpuTimeResourceAttributes());
        assertEquals(-1L, server.getAttribute(new ObjectName("javax.rcm:type=ResourceAttributes,name="
                + CpuManager.CPU_TIME), "TotalQuantity"));
    }
}
