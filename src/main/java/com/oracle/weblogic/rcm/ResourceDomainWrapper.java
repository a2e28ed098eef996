/*
 * Arranges resource domains into a tree in which each domain's usage, usage rate, consumers and
 * accuracy include those of all its descendants. A domain whose name ends in "-cumulative" acts as
 * a parent: it holds constraints and notifications on behalf of its children. When a child is
 * created with a parent, the parent attaches a synchronous listener to it. Each consume or
 * relinquish on the child then runs that listener, which records the parent's new total and fires
 * the parent's own notifications. While any listener wants averages, consumption records are kept
 * newest-first, and a timer evicts records older than the sampling window.
 */
package com.oracle.weblogic.rcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.rcm.Constraint;
import javax.rcm.Dispenser;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceConsumer;
import javax.rcm.ResourceDomain;

import jdk.management.resource.ResourceAccuracy;
import jdk.management.resource.ResourceContext;
import jdk.management.resource.ResourceId;
import jdk.management.resource.ResourceMeter;
import jdk.management.resource.ResourceRequest;
import jdk.management.resource.ResourceType;

import weblogic.diagnostics.debug.DebugLogger;
import weblogic.invocation.ComponentInvocationContext;
import weblogic.invocation.ComponentInvocationContextManager;
import weblogic.invocation.ManagedInvocationContext;
import weblogic.timers.Timer;
import weblogic.timers.TimerListener;
import weblogic.timers.TimerManager;
import weblogic.timers.TimerManagerFactory;
import weblogic.work.WorkManagerFactory;

/**
 * This is a wrapper to the ResourceDomain class.
 *
 * This class populates hierarchical data-structures so as
 * to form a tree of ResourceDomains.
 */
public class ResourceDomainWrapper extends ResourceDomain {

  /**
   * Wall-clock time in milliseconds when this instance was built; it is per instance, not shared
   * by the class.
   */
  public final long START_TIME = System.currentTimeMillis();

  /**
   * Used when no resource id is set or the id reports no accuracy, and returned by
   * getDefaultAccuracy.
   */
  private static final ResourceAccuracy DEFAULT_ACCURACY = ResourceAccuracy.HIGHEST;

  /**
   * Only stored and returned here; zero until setFairShare is called.
   */
  private int fairShare = 0;
  private ResourceId fResourceId;
  private ResourceContext fResourceContext;
  private ResourceType fResourceType;
  private boolean forceRelinquish;
  /**
   * Counter that listeners update; the object itself also serves as the monitor returned by
   * getLock.
   */
  private AtomicInteger sharedCounter;
  /**
   * When true, consume, relinquish and child notifications push ConsumptionRecords onto
   * consumptionRecords, provided the accuracy is at least HIGH.
   */
  private boolean maintainRecordsForAverage;
  /**
   * Listeners that asked for averages; also the monitor guarding sampling-period and timer
   * changes.
   */
  private ConcurrentLinkedQueue<Notification> membersInterestedInAverage;
  /**
   * Newest record first, because every insertion uses addFirst; null until averaging is first
   * enabled, and reset to null when the last listener leaves.
   */
  private ConcurrentLinkedDeque<ConsumptionRecord> consumptionRecords;
  /**
   * Starts at 0, not -1, so the first positive request always schedules the evicter; set to -1
   * when the last averaging listener is removed.
   */
  private long maxSamplingPeriod;
  /**
   * Only stored and returned here.
   */
  private boolean rmUsingDomain;
  /**
   * The evicter timer scheduled by addMemberInterestedInAverage; cancelled when the period grows
   * or the last listener leaves.
   */
  private Timer timer;

  private ResourceDomainWrapper parent;

  /**
   * Maps each child to the synchronous listener this domain installed on it, so that removeChild
   * can detach exactly that listener.
   */
  private Map<ResourceDomainWrapper, javax.rcm.Notification> children;
  /**
   * Listeners run after every consume or relinquish on this domain; only a parent adds one here,
   * through addChild.
   */
  private Set<javax.rcm.Notification> synchronousNotifications;


  /**
   * The parent must already exist; the new domain registers itself in the parent's children map
   * and receives the parent's current averaging flag.
   */
  ResourceDomainWrapper(ResourceAttributes resourceAttributes, String name, ResourceDomainWrapper parent) {
    super(Dispenser.getDispenser(resourceAttributes), name);
    sharedCounter = new AtomicInteger(0);
    membersInterestedInAverage = new ConcurrentLinkedQueue<>();
    this.parent = parent;
    this.children = new ConcurrentHashMap<>();
    this.synchronousNotifications = new HashSet<>();

    if(parent != null) {
      parent.addChild(this);
    }
  }


  /**
   * Only called by the parent's addChild, on the new child.
   */
  private void addSynchronousNotification(javax.rcm.Notification notification) {
    synchronousNotifications.add(notification);
  }


  private void removeSynchronousNotification(javax.rcm.Notification notification) {
    synchronousNotifications.remove(notification);
  }


  /**
   * Called once from the child's constructor; putIfAbsent keeps a second call for the same child
   * from installing a second listener.
   */
  private void addChild(ResourceDomainWrapper child) {
    // a child needs to have a notification set on itself that
    // would be invoked when there is a consume/relinquish
    // executed on the child.
    // This notification, when received by the parent, records the
    // parent's usage and invokes the parent's own notifications,
    // so the parent does not need individual hooks on each child
    javax.rcm.Notification synchronousNotification = new javax.rcm.Notification() {
      @Override
      public void postConsume(ResourceDomain childDomain, long previousUsageOfChild, long currentUsageOfChild) {
        final boolean DEBUG_ENABLED = isDebugEnabled();
        try {
          ResourceDomainWrapper childDomainWrapper = (ResourceDomainWrapper)childDomain;
          final long childConsumptionDifference = Math.abs(currentUsageOfChild - previousUsageOfChild);
          final long previousUsageOfParent;
          if(currentUsageOfChild > previousUsageOfChild) {
            previousUsageOfParent = ResourceDomainWrapper.this.getUsage() - childConsumptionDifference;
          } else {
            previousUsageOfParent = ResourceDomainWrapper.this.getUsage() + childConsumptionDifference;
          }
          // The accuracy is the lowest across the child's subtree, so the parent records only when
          // every domain below that child is at least HIGH.
          final ResourceAccuracy accuracy = childDomainWrapper.getAccuracyFromJDKResourceId();
          if(maintainRecordsForAverage && (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal())) {
            ConsumptionRecord record = new ConsumptionRecord(ResourceDomainWrapper.this.getUsage(), accuracy);
            if(DEBUG_ENABLED) {
              debug("adding consumption-record during consume or relinquish : child ["+childDomain.getName()+"], parent : ["+ResourceDomainWrapper.this.getName()+"] "+record);
            }
            consumptionRecords.addFirst(record);
          }
          if(DEBUG_ENABLED) {
            debug("parent received notification of consume or relinquish : parent : ["+ResourceDomainWrapper.this.getName()+"], child ["+childDomain.getName()+"], previous-usage-child ["+previousUsageOfChild+"], current-usage-child ["+currentUsageOfChild+"], current-usage-parent ["+ResourceDomainWrapper.this.getUsage()+"]");
          }
          // Passes the rebuilt previous total and the current total, so the parent's notifications
          // see a change in its own aggregate and not the child's.
          ResourceDomainWrapper.this.invokeNotifications(previousUsageOfParent, ResourceDomainWrapper.this.getUsage());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    if(children.putIfAbsent(child, synchronousNotification) == null) {
      // a notification listener from a child to
      // its parent is not yet registered. So need to register
      child.addSynchronousNotification(synchronousNotification);
      // a child made after a listener asked for averages keeps records too
      child.setMaintainRecordsForAverage(maintainRecordsForAverage);
    } else {
      if(isDebugEnabled()) {
        debug("a notification listener from child domain ["+child.getName()+"] to parent domain ["+getName()+"] is already registered");
      }
    }
  }


  /**
   * Detaches the listener the parent installed on the child; a child that is not in the map is
   * ignored.
   */
  private void removeChild(ResourceDomainWrapper child) {
    if(child == null) {
      debug("cannot remove a null child");
    } else {
      javax.rcm.Notification notification = children.remove(child);
      if(notification != null) {
        // since there is a notification-listener set on child
        // that was set by its parent, so remove it
        child.removeSynchronousNotification(notification);
      }
    }
  }


  public ResourceDomainWrapper getParent() {
    return parent;
  }


  public int getFairShare() {
    return fairShare;
  }


  public void setFairShare(int fairShare) {
    this.fairShare = fairShare;
  }


  public void setJDKResourceContext(ResourceContext ctx) {
    this.fResourceContext = ctx;
  }


  /**
   * A cumulative domain with no context set gets a HierarchicalResourceContext on first access,
   * cached for later calls; any other domain returns whatever was set, possibly null.
   */
  public ResourceContext getJDKResourceContext() {
    if (fResourceContext == null && getName().endsWith("-cumulative")) {
      fResourceContext = new HierarchicalResourceContext();
    }
    return fResourceContext;
  }


  /**
   * Implementation of ResourceContext for a cumulative (parent) domain.
   *
   * The logic for requestAccurateUpdate is implemented in
   * this class in a manner so as to instruct the children to call
   * their own ResourceContext#requestAccurateUpdate implementation.
   *
   * For any other functionality, there would be UnsupportedOperationException
   */
  class HierarchicalResourceContext implements ResourceContext {
    private String name;

    /**
     * Removes any prefix up to the last "#" and then the "-cumulative" suffix; a name without "#"
     * keeps its start, because lastIndexOf gives -1 and the substring begins at 0.
     */
    HierarchicalResourceContext() {
      // the name would need to be of the form <name>-cumulative.
      // E.g. : if <name> is tipJVM, then it could be resource#tipJVM-cumulative
      String domainName = ResourceDomainWrapper.this.getName();
      name = domainName.substring(domainName.lastIndexOf("#") + 1);
      name = name.substring(0, name.indexOf("-cumulative"));
    }


    /**
     * Only getName and requestAccurateUpdate work; close, getResourceRequest, getMeter and meters
     * all throw.
     */
    public void close() {
      throw new UnsupportedOperationException("A hierarchical resource-context does not support this operation");
    }
    public String getName() {
      return name;
    }
    public ResourceRequest getResourceRequest(ResourceType resourceType) {
      throw new UnsupportedOperationException("A hierarchical resource-context does not support this operation");
    }
    public ResourceMeter getMeter(ResourceType resourceType) {
      throw new UnsupportedOperationException("A hierarchical resource-context does not support this operation");
    }
    public Stream<ResourceMeter> meters() {
      throw new UnsupportedOperationException("A hierarchical resource-context does not support this operation");
    }
    @Override
    public void requestAccurateUpdate(ResourceAccuracy accuracy) {
      for(ResourceDomainWrapper child:children.keySet()) {
        if(isDebugEnabled()) {
          debug("Parent Domain asking child ["+child.getName()+"] for resource accuracy update ["+accuracy+"]");
        }
        if(child.getJDKResourceContext() != null) {
          // forward to the resource-context that was set on the child
          child.getJDKResourceContext().requestAccurateUpdate(accuracy);
        }
      }
    }
  }


  public void setJDKResourceId(ResourceId id) {
    this.fResourceId = id;
  }


  public ResourceId getJDKResourceId() {
    return fResourceId;
  }


  public void setJDKResourceType(ResourceType resourceType) {
    this.fResourceType = resourceType;
  }


  public ResourceType getJDKResourceType() {
    return fResourceType;
  }


  /**
   * Indicates if the resource domain has to be
   * forcedly reduced to the fairshare
   */
  public boolean isForceRelinquish() {
    return forceRelinquish;
  }


  public void setForceRelinquish(boolean forceRelinquish) {
    this.forceRelinquish = forceRelinquish;
  }


  /**
   * Registers a listener that needs the average consumption of this domain.
   *
   * Whenever there is a new listener for a resource, its sampling-period
   * gets resolved with the rest of the listeners and the resolved sampling-period
   * would be applicable for all the listeners; the highest sampling-period wins.
   *
   * The sampling-period marks the minimum time that the resource-consumption
   * history is kept for. Consumption history is only collected once some
   * listener has asked for it.
   *
   * A ResourceConsumptionRecordEvicter task is scheduled at the resolved
   * sampling-period. It evicts all records whose timestamps are older than
   * the current time minus the sampling-period.
   */
  public void addMemberInterestedInAverage(Notification notification, long samplingPeriod) {
    // records are evicted on a fixed schedule, so the history has to
    // cover twice the sampling period to always contain a full window
    long newSamplingPeriod = 2*samplingPeriod;
    // Holding this lock keeps the enable step, the maximum-period check and the timer replacement
    // atomic against concurrent add or remove calls.
    synchronized (membersInterestedInAverage) {
      // Averaging is turned on for this domain and its direct children, which begin keeping their
      // own records for calculateAverage.
      if(maintainRecordsForAverage == false) {
        consumptionRecords = new ConcurrentLinkedDeque<ConsumptionRecord>();
        maintainRecordsForAverage = true;
        setMaintainAverageStatusForChildren(maintainRecordsForAverage);
      }
      membersInterestedInAverage.add(notification);
      // The period only grows. E.g. a first listener with 5000 ms resolves to 10000 and schedules
      // the evicter every 10000 ms; a later one with 3000 ms resolves to 6000 and leaves the timer
      // as it is; one with 8000 ms resolves to 16000 and replaces the timer.
      if(maxSamplingPeriod == -1 || (maxSamplingPeriod < newSamplingPeriod)) {
        if(timer != null) {
          timer.cancel();
        }
        maxSamplingPeriod = newSamplingPeriod;

        // need to create a new TimerManager here because we do not have any
        // context of who the timer-manager of the resource-domain is
        TimerManager timerManager = getTimerManager("RCMResourceDomain-TimerManager-"+getName(), getPartitionName(this));
        // The first expiry and every later one come after the full resolved period.
        timer = timerManager.schedule(new ResourceConsumptionRecordEvicter(), maxSamplingPeriod, maxSamplingPeriod);
      }
    }
  }


  /**
   * Reaches direct children only; each child passes the flag on to children created later through
   * addChild, not through this method.
   */
  private void setMaintainAverageStatusForChildren(boolean maintainRecordsForAverage) {
    if(children != null){
      for(ResourceDomainWrapper child:children.keySet()) {
        child.setMaintainRecordsForAverage(maintainRecordsForAverage);
      }
    }
  }


  /**
   * A null partition gets a timer manager under the "DOMAIN" invocation context, any other name
   * under that partition's context. The context is current only inside the try-with-resources
   * block, and in both cases the manager is bound to the system work manager's name.
   */
  public static TimerManager getTimerManager(String name, String partitionName) {
    if (partitionName == null) {
      ComponentInvocationContextManager cicm = ComponentInvocationContextManager.getInstance();
      ComponentInvocationContext globalCic = cicm
              .createComponentInvocationContext("DOMAIN");
      try (ManagedInvocationContext cicMgr = ComponentInvocationContextManager.getInstance()
              .setCurrentComponentInvocationContext(globalCic)) {
        return TimerManagerFactory.getTimerManagerFactory().getTimerManager(name,
                WorkManagerFactory.getInstance().getSystem().getName());
      }
    } else {
      ComponentInvocationContextManager cicm = ComponentInvocationContextManager.getInstance();
      ComponentInvocationContext partitionCic = cicm
              .createComponentInvocationContext(partitionName);
      try (ManagedInvocationContext cicMgr = ComponentInvocationContextManager.getInstance()
              .setCurrentComponentInvocationContext(partitionCic)) {
        return TimerManagerFactory.getTimerManagerFactory().getTimerManager(name,
                WorkManagerFactory.getInstance().getSystem().getName());
      }
    }
  }


  /**
   * Takes the first bound consumer, which after the getResourceConsumers override may belong to a
   * descendant. It cuts the name at the first "-system" or "-cumulative" when the name ends with
   * that suffix, and returns null when no consumer is bound, which selects the "DOMAIN" context.
   */
  private String getPartitionName(ResourceDomain resourceDomain) {
    ResourceConsumer[] resourceConsumer = resourceDomain.getResourceConsumers();
    if(resourceConsumer.length > 0) {
      String partitionName = resourceConsumer[0].getConsumer().toString();
      if(partitionName.endsWith("-system")) {
        partitionName = partitionName.substring(0, partitionName.indexOf("-system"));
      } else if(partitionName.endsWith("-cumulative")) {
        partitionName = partitionName.substring(0, partitionName.indexOf("-cumulative"));
      }
      return partitionName;
    }
    return null;
  }


  /**
   * Does nothing while averaging is off. When the last listener leaves, it cancels the timer,
   * resets the period to -1, turns averaging off for the direct children and drops this domain's
   * records.
   */
  public void removeMemberInterestedInAverage(Notification notification) {
    synchronized (membersInterestedInAverage) {
      if(maintainRecordsForAverage == false) {
        return;
      }
      membersInterestedInAverage.remove(notification);
      if(membersInterestedInAverage.size() == 0) {
        if(timer != null) {
          timer.cancel();
        }
        maxSamplingPeriod = -1;
        maintainRecordsForAverage = false;
        setMaintainAverageStatusForChildren(maintainRecordsForAverage);
        consumptionRecords = null;
      }
    }
  }


  /**
   * A parent returns the sum of its children's averages, recursing down to the leaves, which
   * compute from their own records; the parent's own average is computed only for the debug
   * message.
   */
  public long getAverage(long samplingPeriod, int cycleCount) {
    if(!isAParent()) {
      return calculateAverage(samplingPeriod, cycleCount);
    } else {
      long average = 0;
      for(ResourceDomainWrapper child:children.keySet()) {
        average += child.getAverage(samplingPeriod, cycleCount);
      }
      if(isDebugEnabled()) {
        debug("Average via children : "+average+", Average via self-maintenance : "+calculateAverage(samplingPeriod, cycleCount));
      }
      return average;
    }
  }


  /**
   * Walks the records from the newest back in windows of samplingPeriod, ending the newest window
   * at the newest record's time. A record's weight is cycleCount in the newest window and drops by
   * one for each older window; the weighted sum divided by the summed weights is the result, and
   * it stops when the weight reaches zero.
   */
  private long calculateAverage(long samplingPeriod, int cycleCount) {
    long totalValue = 0;
    long totalCycleCount = 0;
    // No records yet, or all of them evicted, yields zero.
    if(consumptionRecords.peekFirst() == null) {
      return 0;
    }
    long lastRecordTimestamp = consumptionRecords.peekFirst().getTime();
    long minTimestampForCurrCycle = lastRecordTimestamp - samplingPeriod;
    int currentCycleCount = cycleCount;
    // newer cycles weigh more: each record is weighted by the number
    // of cycles remaining when it was recorded
    for(ConsumptionRecord record:consumptionRecords) {
      // Skipping an empty window still lowers the weight, so gaps in consumption age older records
      // faster.
      while (!(record.getTime() >= minTimestampForCurrCycle)) {
        minTimestampForCurrCycle -= samplingPeriod;
        currentCycleCount--;
        if(currentCycleCount == 0) {
          // E.g. period 10, cycleCount 3, records (time,value) (100,50), (95,40), (85,20),
          // (60,10). The first two get weight 3 and 85 gets weight 2, giving 310 over 8; at 60 the
          // weight reaches 0, so the result is 310/8 = 38 in integer division.
          return (totalValue / totalCycleCount);
        }
      }
      totalValue += (record.getValue() * currentCycleCount);
      totalCycleCount += currentCycleCount;
    }
    return (totalValue / totalCycleCount);
  }


  /**
   * Asks for a timer manager under the same name and partition lookup that
   * addMemberInterestedInAverage used, and stops it.
   */
  public void removeTimer() {
    TimerManager timerManager = getTimerManager("RCMResourceDomain-TimerManager-"+getName(), getPartitionName(this));
    timerManager.stop();
  }


  /**
   * A snapshot of a usage value, taken at construction time in milliseconds; value and time never
   * change after that.
   */
  class ConsumptionRecord {

    private ResourceAccuracy accuracy;
    private final long value;
    private final long time;

    public ConsumptionRecord(long value, ResourceAccuracy accuracy) {
      this.accuracy = accuracy;
      this.value = value;
      this.time = System.currentTimeMillis();
    }

    public ResourceAccuracy getAccuracy() {
      return accuracy;
    }

    public long getValue() {
      return value;
    }

    public long getTime() {
      return time;
    }

    @Override
    public String toString() {
      // Shows the enclosing domain's resource type.
      return "{resource-type="+getJDKResourceType()+", accuracy="+accuracy+", value="+value+", time="+time+'}';
    }
  }


  /**
   * Timer expiration implementation for evicting
   * ConsumptionRecord objects from the ConsumptionRecords ConcurrentLinkedDeque
   */
  class ResourceConsumptionRecordEvicter implements TimerListener {
    /**
     * Cuts at now minus the resolved period, which is twice the largest requested sampling period,
     * so calculateAverage keeps a full window of history.
     */
    public void timerExpired(Timer timer) {
      long currentTime = System.currentTimeMillis();
      long minTimestamp = currentTime - maxSamplingPeriod;
      // A parent also prunes its direct children's deques, since the children keep their own
      // records but schedule no timer of their own.
      if(isAParent()) {
        for(ResourceDomainWrapper child:children.keySet()) {
          child.consumptionRecords.removeIf(e -> (e.getTime() <= minTimestamp));
        }
      }
      consumptionRecords.removeIf(e -> (e.getTime() <= minTimestamp));
    }
  }


  /**
   * Matches by equals against the aggregated list, so a consumer bound to any descendant counts as
   * well.
   */
  public boolean hasConsumer(ResourceConsumer consumer) {
    boolean hasConsumer = false;
    for (ResourceConsumer rc : getResourceConsumers()) {
      if (rc.equals(consumer)) {
        hasConsumer = true;
        break;
      }
    }
    return hasConsumer;
  }


  /**
   * Each child's reservation is taken from its parent's, recursively upward, after the child's
   * previous reservation is given back. E.g. parent 100, child sets 30, and the parent becomes 70;
   * the child then sets 10, and the parent becomes 90. If the child asks for more than the parent
   * has, the parent call throws before this domain's reservation changes.
   */
  @Override
  public void setReservation(long reservation) {
    // A negative value is rejected before any domain in the chain changes.
    if(reservation < 0) {
      throw new IllegalArgumentException("reservation can't be negative");
    }
    // For a root domain only the local reservation is set; otherwise the whole chain of ancestors
    // is adjusted before this domain.
    if(parent != null) {
      parent.setReservation(parent.getReservation() + getReservation() - reservation);
    }
    super.setReservation(reservation);
  }


  @Override
  public ResourceConsumer[] getResourceConsumers() {
    // Puts this domain's own consumers first, followed by each child's aggregated list, so the
    // result covers the whole subtree.
    List<ResourceConsumer> resourceConsumers = new ArrayList<>(Arrays.asList(super.getResourceConsumers()));
    for(ResourceDomainWrapper child:children.keySet()) {
      List<ResourceConsumer> childResourceConsumers = Arrays.asList(child.getResourceConsumers());
      resourceConsumers.addAll(childResourceConsumers);
    }
    return resourceConsumers.toArray(new ResourceConsumer[resourceConsumers.size()]);
  }


  @Override
  public long getUsage() {
    // Adds this domain's own usage to the recursive totals of its children. E.g. own 5 with
    // children at 10 and 20 gives 35, which is the figure the synchronous listener relies on.
    long usage = _getUsage();
    for(ResourceDomainWrapper child:children.keySet()) {
      if(isDebugEnabled()) {
        debug("getUsage called. Child ["+child.getName()+"]'s usage :  "+child.getUsage());
      }
      usage += child.getUsage();
    }
    return usage;
  }


  @Override
  public long getUsageRate() {
    // Sums the same way as getUsage: the own rate plus each child's subtree rate.
    long usageRate = super.getUsageRate();
    for(ResourceDomainWrapper child:children.keySet()) {
      usageRate += child.getUsageRate();
    }
    return usageRate;
  }


  @Override
  public void terminate() {
    // The check uses the aggregated consumer list, so a consumer on any descendant blocks
    // termination.
    if (getResourceConsumers().length > 0) {
      throw new IllegalStateException(
              "Trying to terminate domain with at least one consumer bound to it (or to any of its child domains)");
    }
    // keep the locked children, since the map is cleared before unlocking
    List<ResourceDomainWrapper> lockedChildren = new ArrayList<>(children.keySet());
    // Takes this domain's lock first and then each direct child's, and releases them in the
    // reverse order in the finally block.
    consumersLock.lock();
    for(ResourceDomainWrapper child:lockedChildren) {
      child.consumersLock.lock();
    }
    try {
      // Children are terminated before this domain, detached from the parent and removed from the
      // factory by name.
      for(ResourceDomainWrapper child:children.keySet()) {
        child.terminate();
      }
      super.terminate();
      if (parent != null) {
        parent.removeChild(this);
      }
      ResourceDomainWrapperFactory.removeDomain(getName());
      children.clear();
    } finally {
      for(ResourceDomainWrapper child:lockedChildren) {
        child.consumersLock.unlock();
      }
      consumersLock.unlock();
    }
  }


  @Override
  public boolean isTerminated() {
    return super.isTerminated();
  }


  @Override
  public void addConstraint(Constraint constraint) throws IllegalStateException, SecurityException, NullPointerException {
    final boolean DEBUG_ENABLED = isDebugEnabled();
    // A non-cumulative domain does not keep constraints itself; it calls
    // getParent().addConstraint, so it expects a parent to exist.
    if (!isAParent()) {
      if(DEBUG_ENABLED) {
        debug("adding constraint [" + constraint.toString() + "] to parent");
      }
      getParent().addConstraint(constraint);
    } else {
      if(DEBUG_ENABLED) {
        debug("adding constraint [" + constraint.toString() + "] to itself");
      }
      // Constraints stored here are applied to children through checkConstraints in
      // _consumeHierarchically.
      super.addConstraint(constraint);
    }
  }


  /**
   * Prefixes each message with this domain's name and writes it to the "DebugRCM" logger.
   */
  private void debug(String message) {
    DEBUG_LOGGER.println("ResourceDomainWrapper ["+getName()+"] : "+message);
  }


  private static boolean isDebugEnabled() {
    return DEBUG_LOGGER.isDebugEnabled();
  }


  public static final DebugLogger DEBUG_LOGGER = DebugLogger.getDebugLogger("DebugRCM");


  @Override
  public void removeConstraint(Constraint constraint) throws IllegalStateException, SecurityException, NullPointerException {
    // Mirrors addConstraint: leaves forward to the parent, and cumulative domains remove the
    // constraint from themselves.
    if (!isAParent()) {
      getParent().removeConstraint(constraint);
    } else {
      super.removeConstraint(constraint);
    }
  }


  @Override
  protected long checkConstraints(long quantity) {
    // Overridden only to call the superclass, which lets _consumeHierarchically call it on the
    // parent from the same package.
    return super.checkConstraints(quantity);
  }


  /**
   * The parent's constraints cap the amount first, then this domain consumes, then the synchronous
   * listeners run, which updates the parent's records and notifications.
   */
  long _consumeHierarchically(long quantity, boolean allowPartialGrant) throws IllegalArgumentException, IllegalStateException, SecurityException {
    final boolean DEBUG_ENABLED = isDebugEnabled();
    long constrainedQuantity = quantity;
    if (getParent() != null) {
      constrainedQuantity = getParent().checkConstraints(quantity);
      if (DEBUG_ENABLED) {
        debug("_consumeHierarchically : parent domain - " +
                "requested ["+quantity+"]" +
                ", constrainedQuantity [" + constrainedQuantity + "]" +
                ", parent-current-usage [" + getParent().getUsage() + "]");
      }
    }
    final long usageBeforeConsumption = getUsage();
    final long actualGrant;
    // E.g. a request of 100 capped to 60 grants 0 without consuming when partial grants are off;
    // with partial grants on, super.consume is asked for 60.
    if (constrainedQuantity < quantity && !allowPartialGrant) {
      actualGrant = 0;
    } else {
      actualGrant = super.consume(constrainedQuantity, allowPartialGrant);
    }
    // Listeners also run for a zero grant, in which case the previous and current usage may be
    // equal.
    if (actualGrant >= 0) {
      for (javax.rcm.Notification notification : synchronousNotifications) {
        notification.postConsume(this, usageBeforeConsumption, getUsage());
      }
    }
    if (DEBUG_ENABLED) {
      debug("_consumeHierarchically : actual grant : " + actualGrant);
    }
    return actualGrant;
  }


  @Override
  public long consume(long quantity, boolean allowPartialGrant) throws IllegalArgumentException, IllegalStateException, SecurityException {
    // The accuracy is the lowest in this subtree, so one low-accuracy descendant stops records
    // here.
    ResourceAccuracy accuracy = getAccuracyFromJDKResourceId();
    long postConsumptionQuantity = -1;
    // The record is pushed before consuming, using the usage this request would reach if granted
    // in full.
    if(maintainRecordsForAverage && (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal())) {
      postConsumptionQuantity = getUsage() + quantity;
      ConsumptionRecord record = new ConsumptionRecord(postConsumptionQuantity, accuracy);
      consumptionRecords.addFirst(record);
    }
    try {
      return _consumeHierarchically(quantity, allowPartialGrant);
    } finally {
      // If the final usage differs from the predicted one, because of a partial grant, a denial or
      // an exception, the speculative record at the head is discarded.
      if(maintainRecordsForAverage
              && (postConsumptionQuantity != getUsage())
              && (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal())) {

        consumptionRecords.removeFirst();
      }
    }
  }


  /**
   * A leaf registers the notification on its parent, recursively up to a cumulative domain, and
   * binds the notification to its direct parent; a cumulative domain registers and binds to
   * itself.
   */
  public void addNotification(Notification notification) throws IllegalStateException, SecurityException, NullPointerException {
    final boolean DEBUG_ENABLED = isDebugEnabled();
    if (!isAParent()) {
      if(DEBUG_ENABLED) {
        debug("adding notification [" + notification.toString() + "] to parent");
      }
      getParent().addNotification(notification);
      // the notification is served by the parent
      // on the child's behalf
      notification.setResourceDomainWrapper(getParent());
    } else {
      if(DEBUG_ENABLED) {
        debug("adding notification [" + notification.toString() + "] to self");
      }
      super.addNotification(notification);
      notification.setResourceDomainWrapper(this);
    }
  }


  public void removeNotification(Notification notification) throws IllegalStateException, SecurityException, NullPointerException {
    final boolean DEBUG_ENABLED = isDebugEnabled();
    if (!isAParent()) {
      if(DEBUG_ENABLED) {
        debug("removing notification [" + notification.toString() + "] from parent");
      }
      getParent().removeNotification(notification);
      notification.unsetResourceDomainWrapper();
    } else {
      if(DEBUG_ENABLED) {
        debug("removing notification [" + notification.toString() + "] from self");
      }
      // Removing the notification from the averaging list first may turn averaging off for this
      // domain and its children.
      this.removeMemberInterestedInAverage(notification);
      super.removeNotification(notification);
      notification.unsetResourceDomainWrapper();
    }
  }


  /**
   * The "-cumulative" name suffix alone decides whether a domain acts as a parent, here and in
   * getJDKResourceContext.
   */
  private boolean isAParent() {
    return getName().endsWith("-cumulative");
  }


  @Override
  public long relinquish(long quantity) throws IllegalArgumentException, IllegalStateException, SecurityException {
    final boolean DEBUG_ENABLED = isDebugEnabled();
    // Captured before the speculative record is pushed, so the synchronous listeners get the true
    // previous usage.
    final long usageBeforeRelinquish = getUsage();
    ResourceAccuracy accuracy = getAccuracyFromJDKResourceId();
    long postRelinquishQuantity = -1;
    if(maintainRecordsForAverage && (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal())) {
      // Predicts the usage after a full relinquish; the finally block drops the record when the
      // actual usage ends up different.
      postRelinquishQuantity = getUsage() - quantity;
      ConsumptionRecord record = new ConsumptionRecord(postRelinquishQuantity, accuracy);
      if(DEBUG_ENABLED) {
        debug("Adding consumption-record during relinquish : child : ["+getName()+"] "+record);
      }
      consumptionRecords.addFirst(record);
    }
    try {
      if(DEBUG_ENABLED) {
        debug("Child [" + getName() + "] relinquishing resources [" + quantity + "]");
        if (parent != null) {
          debug("Child [" + getName() + "] relinquishing resources [" + quantity + "], current-usage-parent [" + getParent().getUsage() + "]");
        }
      }

      long relinquishedQuantity = super.relinquish(quantity);
      // As in _consumeHierarchically, the listeners run for any non-negative result, which lets
      // the parent record the decrease and fire its notifications.
      if (relinquishedQuantity >= 0) {
        for (javax.rcm.Notification notification : synchronousNotifications) {
          notification.postConsume(this, usageBeforeRelinquish, getUsage());
        }
      }

      return relinquishedQuantity;
    } finally {
      if(maintainRecordsForAverage
              && (postRelinquishQuantity != getUsage())
              && (accuracy.ordinal() >= ResourceAccuracy.HIGH.ordinal())) {
        consumptionRecords.removeFirst();
      }
    }
  }


  /**
   * Turning it on creates the deque lazily; turning it off only clears it, so a later re-enable
   * reuses the same deque.
   */
  public void setMaintainRecordsForAverage(boolean maintainRecordsForAverage) {
    this.maintainRecordsForAverage = maintainRecordsForAverage;
    if(maintainRecordsForAverage && (consumptionRecords == null)) {
      // need to init the consumptionRecords since some notification
      // has figured out that it needs an average
      consumptionRecords = new ConcurrentLinkedDeque<>();
    }
    // this can be done when some notification has no intention of
    // calculating an average and consumption records are not needed
    if(!(maintainRecordsForAverage) && (consumptionRecords != null)) {
      consumptionRecords.clear();
    }
  }


  /**
   * Returns the lowest-ordinal accuracy across this domain and every descendant, recursing through
   * the children. A domain with no id, or whose id reports no accuracy, contributes the default.
   */
  public ResourceAccuracy getAccuracyFromJDKResourceId() {
    ResourceAccuracy accuracy = null;
    if (getJDKResourceId() != null) {
      accuracy = getJDKResourceId().getAccuracy();
    }
    if (accuracy == null) {
      accuracy = DEFAULT_ACCURACY;
    }
    // now check the ResourceAccuracy of all other children
    List<ResourceAccuracy> listOfAccuracies = new ArrayList<>();
    listOfAccuracies.add(accuracy);
    for(ResourceDomainWrapper child:children.keySet()) {
      listOfAccuracies.add(child.getAccuracyFromJDKResourceId());
    }
    for(ResourceAccuracy resourceAccuracy:listOfAccuracies) {
      if (accuracy.ordinal() > resourceAccuracy.ordinal()) {
        accuracy = resourceAccuracy;
      }
    }
    return accuracy;
  }


  /**
   * Reads the counter without the lock; callers needing check-then-act use getLock.
   */
  public int getSharedCounter() {
    return sharedCounter.intValue();
  }


  public void incrementSharedCounter() {
    sharedCounter.incrementAndGet();
  }


  public void decrementSharedCounter() {
    sharedCounter.decrementAndGet();
  }


  /*
  * Can be used by all listeners of this ResourceDomain
  * to synchronize access to the shared-counter so as
  * to ensure atomic updates to the counter and therefore
  * avoid duplicate-processing
  * */
  public Object getLock() {
    // The lock is the counter object itself, so all listeners of this domain synchronise on one
    // monitor.
    return sharedCounter;
  }


  public boolean isRMUsingDomain() {
    return rmUsingDomain;
  }


  public void setRMUsingDomain(boolean rmUsingDomain) {
    this.rmUsingDomain = rmUsingDomain;
  }


  /**
   * Lets callers compare against the same fallback that getAccuracyFromJDKResourceId uses.
   */
  public static final ResourceAccuracy getDefaultAccuracy() {
    return DEFAULT_ACCURACY;
  }
}
