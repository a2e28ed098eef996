package javax.rcm;

import javax.rcm.resource.ResourceAttributesBase;

/**
 * Plays the virtual machine's part (the package-private hooks of CpuManager and
 * ResourceAttributesFactory), then uses the library as a caller would.
 */
public class RcmExample {

    /**
     * A bounded, disposable, reservable resource, configured by rcm.properties.
     */
    public static class Memory extends ResourceAttributesBase {
    }

    private static final long CPU_CAP = 300_000_000L; // 300 ms of CPU time

    public static void main(String[] args) throws Exception {
        // The VM's part at start: the main thread is started, then the configuration is read.
        CpuManager.threadStarted(Thread.currentThread());
        ResourceAttributesFactory.readConfigFile();

        ResourceAttributes memory = ResourceAttributesFactory.getInstanceByName(Memory.class.getName());
        ResourceDomain memoryDomain = ResourceDomain.newDomain(memory, "memory");
        memoryDomain.addConsumer(ResourceConsumer.newConsumer(Thread.currentThread()));
        memoryDomain.setReservation(256);
        print("reserved 256", memoryDomain);
        System.out.println("consume 100 granted " + memoryDomain.consume(100, true));
        print("consumed", memoryDomain);
        memoryDomain.relinquish(64);
        print("relinquished 64", memoryDomain);

        ResourceAttributes cpu = ResourceAttributesFactory.getInstanceByName(CpuManager.CPU_TIME);
        ResourceDomain cpuDomain = ResourceDomain.newDomain(cpu, "capped cpu");
        cpuDomain.addConstraint((domain, previousUsage, proposedUsage) -> Math.min(proposedUsage, CPU_CAP));
        Thread busy = new Thread(() -> {
            // The VM's part on the new thread
            CpuManager.threadStarted(Thread.currentThread());
            try {
                cpuDomain.addConsumer(ResourceConsumer.newConsumer(Thread.currentThread()));
                double x = 0;
                while (true) {
                    x += Math.sqrt(x + 1);
                }
            } catch (ResourceException e) {
                System.out.println("busy thread stopped with ResourceException: " + e.getMessage());
            }
        }, "busy");
        // The VM's part before a thread is started
        CpuManager.startingNewThread(Thread.currentThread());
        busy.start();
        busy.join();
        CpuManager.threadEnded(busy);
        System.out.println("CPU time used by the capped domain: " + cpuDomain.getUsage() + " ns");
    }

    private static void print(String step, ResourceDomain domain) {
        System.out.println(step + ": usage " + domain.getUsage() + ", total usage " + domain.getTotalUsage()
                + ", reservation " + domain.getReservation());
    }
}
