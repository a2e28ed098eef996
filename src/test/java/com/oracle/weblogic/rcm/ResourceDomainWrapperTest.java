/*
 * Tests a "-cumulative" parent domain made with a null parent and two children made with it, all
 * of one registered resource. Each test builds its tree under its own partition name, because the
 * factory keeps each domain by name until it is terminated. The tests drive consumption,
 * constraints, reservations, notifications and averages through the children, then check what the
 * parent reports. Recorder collects postConsume calls in a queue, so a test can wait for them with
 * a timeout.
 */
package com.oracle.weblogic.rcm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.rcm.Constraint;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceConsumer;
import javax.rcm.ResourceDomain;
import javax.rcm.TestResources;
import javax.rcm.resource.ResourceAttributesBase;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceDomainWrapperTest {

  /**
   * Registered once for the whole class. Its rate management period is long enough that the usage
   * rate in parentSumsChildrenAndHoldsTheirConstraints is not reset during the test.
   */
  public static class Cpu extends ResourceAttributesBase {
  }

  /**
   * Never registered, so newDomain is expected to reject it with IllegalStateException.
   */
  public static class Unregistered extends ResourceAttributesBase {
  }

  /**
   * Extends this package's Notification rather than the interface, so the test can ask which
   * wrapper it is attached to.
   */
  static class Recorder extends Notification {
    /**
     * A thread-safe queue, because the tests poll it with a timeout instead of expecting calls on
     * their own thread.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @Override
    public void postConsume(ResourceDomain domain, long previousUsage, long currentUsage) {
      calls.add(domain.getName() + ": " + previousUsage + " -> " + currentUsage);
    }
  }

  static ResourceAttributes cpu;

  @BeforeAll
  static void register() {
    cpu = TestResources.register(Cpu.class,
            "totalQuantity=1000000\nreservable=true\ndisposable=true\nrateManagementPeriod=60000000000");
  }

  /**
   * A parent "cpu#<partition>-cumulative" with the children "cpu#<partition>" and "cpu#<partition>-system".
   */
  static ResourceDomainWrapper[] tree(String partition) {
    // The children name this parent, which is how their usage, consumers and constraints reach it.
    ResourceDomainWrapper parent = ResourceDomainWrapperFactory.newDomain(cpu, "cpu#" + partition + "-cumulative", null);
    return new ResourceDomainWrapper[] { parent,
        ResourceDomainWrapperFactory.newDomain(cpu, "cpu#" + partition, parent),
        ResourceDomainWrapperFactory.newDomain(cpu, "cpu#" + partition + "-system", parent) };
  }

  @Test
  void parentSumsChildrenAndHoldsTheirConstraints() {
    ResourceDomainWrapper[] tree = tree("p1");
    ResourceDomainWrapper parent = tree[0], child = tree[1], system = tree[2];
    // Parent usage is 30 + (50 - 10) = 70. Its usage rate is 30 + 50 = 80, because the
    // relinquished 10 does not lower the rate.
    child.consume(30, true);
    system.consume(50, true);
    system.relinquish(10);
    assertEquals(70, parent.getUsage());
    assertEquals(80, parent.getUsageRate());
    ResourceConsumer first = ResourceConsumer.newConsumer(new Object());
    ResourceConsumer second = ResourceConsumer.newConsumer(new Object());
    child.addConsumer(first);
    system.addConsumer(second);
    // The parent reports the union of the consumers bound to either child.
    assertEquals(Set.of(first, second), Set.of(parent.getResourceConsumers()));

    Constraint cap = (domain, previousUsage, proposedUsage) -> Math.min(proposedUsage, 100);
    // The cap is added on the child, yet the parent holds it. It therefore limits the system child
    // too: parent usage is 70, so asking for 40 proposes 110, which is clamped to 100.
    child.addConstraint(cap);
    // All-or-nothing: 100 is less than 110, so nothing is granted and usage stays at 70.
    assertEquals(0, system.consume(40, false));
    // Partial grant: 100 - 70 = 30 is granted, and the parent reaches 100.
    assertEquals(30, system.consume(40, true));
    assertEquals(100, parent.getUsage());
    child.removeConstraint(cap);
    // With the cap gone, all 40 are granted, because 140 is far below the total quantity.
    assertEquals(40, child.consume(40, false));
  }

  @Test
  void parentServesChildrensNotifications() throws InterruptedException {
    ResourceDomainWrapper[] tree = tree("p2");
    ResourceDomainWrapper parent = tree[0], child = tree[1], system = tree[2];
    // This consumption happens before the recorder is added, so the first reported previous usage
    // is 5, not 0.
    system.consume(5, true);
    Recorder recorder = new Recorder();

    child.addNotification(recorder);
    // Adding the notification to a child attaches it to the parent. The calls then carry the
    // parent's name and its summed usage: 5 + 10 = 15.
    assertSame(parent, recorder.getResourceDomainWrapper());
    child.consume(10, true);
    child.relinquish(10);
    assertEquals("cpu#p2-cumulative: 5 -> 15", recorder.calls.poll(5, TimeUnit.SECONDS));
    assertEquals("cpu#p2-cumulative: 15 -> 5", recorder.calls.poll(5, TimeUnit.SECONDS));
    child.removeNotification(recorder);
    // Removing it detaches the wrapper. Later consumption produces no call within 300 ms.
    assertNull(recorder.getResourceDomainWrapper());
    child.consume(10, true);
    assertNull(recorder.calls.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  void childReservationIsTakenFromTheParent() {
    ResourceDomainWrapper[] tree = tree("p3");
    ResourceDomainWrapper parent = tree[0], child = tree[1], system = tree[2];
    parent.setReservation(100);
    // The child's 30 is taken out of the parent's 100, which leaves the parent 70 of its own.
    child.setReservation(30);
    assertEquals(30, child.getReservation());
    assertEquals(70, parent.getReservation());
    // Setting the same value again takes nothing more from the parent.
    child.setReservation(30);
    assertEquals(70, parent.getReservation());
    assertThrows(IllegalArgumentException.class, () -> system.setReservation(-1));
    // 80 exceeds the 70 the parent has left. Both failed calls leave the system child at 0 and the
    // parent at 70.
    assertThrows(IllegalArgumentException.class, () -> system.setReservation(80));
    assertEquals(0, system.getReservation());
    assertEquals(70, parent.getReservation());
    // The total is 70 + 30 + 0 = 100.
    assertEquals(100, parent.getTotalReservation());
  }

  @Test
  void averagesWeighNewerUsageMore() throws InterruptedException {
    ResourceDomainWrapper[] tree = tree("p4");
    ResourceDomainWrapper parent = tree[0], child = tree[1], system = tree[2];
    // Registering a member interested in the average is what makes the children keep records.
    parent.addMemberInterestedInAverage(new Recorder(), 10_000);
    child.consume(10, true);
    Thread.sleep(1200);
    child.consume(10, true);
    system.consume(30, true);
    // the child's 20 weighs 3 and its older 10 weighs 2; the system child's 30 is alone
    assertEquals(16 + 30, parent.getAverage(1000, 3));
  }

  @Test
  void evicterDropsOldRecordsUntilStopped() throws InterruptedException {
    ResourceDomainWrapper parent = ResourceDomainWrapperFactory.newDomain(cpu, "cpu#p5-cumulative", null);
    Recorder member = new Recorder();
    // A short period, so a timer drops the record within the 700 ms sleep.
    parent.addMemberInterestedInAverage(member, 100);
    // a child made after the listener keeps records too
    ResourceDomainWrapper child = ResourceDomainWrapperFactory.newDomain(cpu, "cpu#p5", parent);
    child.consume(10, true);
    assertEquals(10, parent.getAverage(10_000, 3));
    Thread.sleep(700);
    assertEquals(0, parent.getAverage(10_000, 3));

    // With no member left, the next consumption is not recorded, although child usage still rises
    // to 20.
    parent.removeMemberInterestedInAverage(member);
    child.consume(10, true);
    assertEquals(0, parent.getAverage(10_000, 3));

    parent.addMemberInterestedInAverage(member, 100);
    // With the timer removed, nothing evicts the record made next. That record is the cumulative
    // usage 10 + 10 + 10 = 30, and it is still averaged after the sleep.
    parent.removeTimer();
    child.consume(10, true);
    Thread.sleep(700);
    assertEquals(30, parent.getAverage(10_000, 3));
  }

  @Test
  void lowAccuracyChildIsNotRecorded() {
    ResourceDomainWrapper[] tree = tree("p6");
    ResourceDomainWrapper parent = tree[0], child = tree[1], system = tree[2];
    // From children reporting LOW and HIGHEST, the parent reports LOW.
    child.setJDKResourceId(() -> ResourceAccuracy.LOW);
    assertEquals(ResourceAccuracy.LOW, parent.getAccuracyFromJDKResourceId());
    assertEquals(ResourceAccuracy.HIGHEST, system.getAccuracyFromJDKResourceId());
    parent.addMemberInterestedInAverage(new Recorder(), 10_000);
    child.consume(10, true);
    system.consume(30, true);
    // The LOW child's 10 is left out of the average; only the system child's 30 counts.
    assertEquals(30, parent.getAverage(10_000, 3));
  }

  @Test
  void parentContextAsksChildrenForAccurateUpdates() {
    ResourceDomainWrapper[] tree = tree("p7");
    List<Object> requests = new CopyOnWriteArrayList<>();
    for (int i = 1; i < tree.length; i++) {
      // Each child gets a proxy ResourceContext whose every call records its first argument.
      tree[i].setJDKResourceContext((ResourceContext) Proxy.newProxyInstance(getClass().getClassLoader(),
              new Class<?>[] { ResourceContext.class }, (proxy, method, args) -> requests.add(args[0])));
    }
    ResourceContext context = tree[0].getJDKResourceContext();
    // The parent context is named by the partition, not by the full "-cumulative" domain name.
    assertEquals("p7", context.getName());
    context.requestAccurateUpdate(ResourceAccuracy.HIGH);
    // One request on the parent reaches both children once each.
    assertEquals(List.of(ResourceAccuracy.HIGH, ResourceAccuracy.HIGH), requests);
  }

  @Test
  void terminateCascadesOnceNoConsumerIsBound() {
    assertThrows(NullPointerException.class, () -> ResourceDomainWrapperFactory.newDomain(null, "cpu#p8", null));
    assertThrows(IllegalStateException.class, () -> ResourceDomainWrapperFactory.newDomain(new Unregistered(), "cpu#p8", null));
    ResourceDomainWrapper[] tree = tree("p8");
    ResourceConsumer consumer = ResourceConsumer.newConsumer(new Object());
    tree[2].addConsumer(consumer);
    // A consumer bound to a child blocks terminating the parent, and the parent stays active.
    assertThrows(IllegalStateException.class, tree[0]::terminate);
    assertFalse(tree[0].isTerminated());

    tree[2].removeConsumer(consumer);
    // Terminating the parent also terminates both children, and the factory drops all three names.
    tree[0].terminate();
    for (ResourceDomainWrapper domain : tree) {
      assertTrue(domain.isTerminated());
      assertNull(ResourceDomainWrapperFactory.getDomain(domain.getName()));
    }
    // With the old tree terminated, a new tree with the same names can be made.
    assertEquals("cpu#p8-cumulative", tree("p8")[0].getName());
  }
}
