package javax.rcm;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Maintains record of resource usage. Used in ResourceDomain objects to calculate usage rate of a given
 * resource.
 *
 */
public class UsageRateRecord {

    /**
     * Entries are kept in insertion order and guarded by this object's monitor.
     */
    private Collection<ConsumptionRecordEntry> consumptionRecordEntries = new LinkedList<ConsumptionRecordEntry>();
    private long period; // period [millis]

    /**
     * Constructs new instance of UsageRateRecord with specified period.
     * @param _period period of time in nanoseconds over which consumption is recorded.
     */
    public UsageRateRecord(long _period) {
        // Integer division: 5,000,000,000 ns becomes 5000 ms. Anything under 1,000,000 ns becomes
        // 0, and then only entries stamped in the current millisecond are counted.
        period = _period/1000000; // nanos -> millis
    }


    /**
     * Records single consumption.
     * @param quantity Quantity of resource consumed.
     */
    public void recordConsumption(long quantity) {
        ConsumptionRecordEntry newEntry = new ConsumptionRecordEntry(quantity);
        synchronized (this) {
            consumptionRecordEntries.add(newEntry);
        }
    }

    /**
     * Returns consumption summed over period of time specified in the constructor.
     * @return sum of consumed quantity recorded for the period.
     */
    public long getUsageOverPeriod() {
        long rate = 0;
        synchronized (this) {
            // Old entries are dropped only here. recordConsumption never prunes, so the list keeps
            // every entry until the next read.
            removeOldEntries();
            rate = calculateUsage();
        }
        return rate;
    }


    private void removeOldEntries() {
        // Strict comparison: an entry exactly period milliseconds old is still counted.
        long oldestAcceptableTime = System.currentTimeMillis() - period;

        //Iterate over a copy so entries can be removed from the original.
        Collection<ConsumptionRecordEntry> consumptionRecordsCopy = new LinkedList<ConsumptionRecordEntry>();
        consumptionRecordsCopy.addAll(consumptionRecordEntries);

        for (ConsumptionRecordEntry entry : consumptionRecordsCopy) {
            if (entry.getTimeStamp() < oldestAcceptableTime) {
                // The entry class does not override equals, so remove drops this exact entry.
                consumptionRecordEntries.remove(entry);
            }

        }
    }

    private long calculateUsage() {
        long amountConsumedOverPeriod = 0L;

        for (ConsumptionRecordEntry entry : consumptionRecordEntries) {
            amountConsumedOverPeriod += entry.quantity;
        }

        return amountConsumedOverPeriod;
    }

    //==================================================
    //Inner classes
    //==================================================

    private static class ConsumptionRecordEntry {

        private long quantity;
        private long timeStamp; // System time [millis]

        ConsumptionRecordEntry(long _quantity) {
            quantity = _quantity;
            // Wall-clock milliseconds, so a clock change moves entries into or out of the window.
            timeStamp = System.currentTimeMillis();
        }

        long getQuantity() {return quantity;}
        long getTimeStamp() {return timeStamp;}
    }

}
