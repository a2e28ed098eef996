/*
 * Checks how resource attributes are validated and registered, and how reading the configuration
 * file registers the listed resources. The attribute classes are empty subclasses of
 * ResourceAttributesBase, each set up from newline-separated key=value text. The config test
 * points the javax.rcm.config system property at a missing file first, then at a file written into
 * a temporary directory.
 */
package javax.rcm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.rcm.resource.ResourceAttributesBase;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceAttributesFactoryTest {

    public static class Memory extends ResourceAttributesBase {
    }

    /**
     * Used only to check the rules for an unbounded resource.
     */
    public static class Unbounded extends ResourceAttributesBase {
    }

    public static class Disk extends ResourceAttributesBase {
    }

    @Test
    void registersValidAttributesOnce() {
        ResourceAttributes memory = TestResources.register(Memory.class,
                "granularity=8\ntotalQuantity=512\nreservable=true\ndisposable=true\nrateManagementPeriod=2000");
        // Each configured key is read back through its getter.
        assertEquals(8, memory.getGranularity());
        assertEquals(512, memory.getTotalQuantity());
        assertTrue(memory.isReservable() && memory.isDisposable());
        assertEquals(2000, memory.getRateManagementPeriod());
        assertTrue(Arrays.asList(ResourceAttributesFactory.getRegistered()).contains(memory));
        assertNotNull(Dispenser.getDispenser(memory));

        // A second Memory instance is rejected, so registration goes by class and not by instance.
        assertThrows(IllegalArgumentException.class, () -> ResourceAttributesFactory.register(new Memory()));
        assertThrows(IllegalArgumentException.class, () -> ResourceAttributesFactory.getInstanceByName("no.such.Attributes"));
        // Unbounded is rejected while reservable, and rejected without totalQuantity=-1. Only
        // unbounded with -1 is accepted.
        assertThrows(IllegalArgumentException.class,
                () -> TestResources.register(Unbounded.class, "unbounded=true\ntotalQuantity=-1\nreservable=true"));
        assertThrows(IllegalArgumentException.class, () -> TestResources.register(Unbounded.class, "unbounded=true"));
        TestResources.register(Unbounded.class, "unbounded=true\ntotalQuantity=-1");
    }

    @Test
    void startsFromTheConfigFile(@TempDir Path dir) throws IOException {
        // The VM's part: the main thread is started, then the configuration file is read.
        CpuManager.threadStarted(Thread.currentThread());
        String missing = dir.resolve("missing.properties").toString();
        System.setProperty("javax.rcm.config", missing);
        // An unreadable file fails with IllegalStateException, and the message names the path.
        Exception failure = assertThrows(IllegalStateException.class, ResourceAttributesFactory::readConfigFile);
        assertTrue(failure.getMessage().contains(missing), failure.getMessage());

        String disk = Disk.class.getName();
        // The space after the comma in the resources list is trimmed. The keys prefixed with
        // "<class name>." configure that class.
        Path config = Files.writeString(dir.resolve("rcm.properties"), "resources=" + disk + ", " + CpuManager.CPU_TIME
                + "\n" + disk + ".totalQuantity=64\n" + disk + ".reservable=true\n" + CpuManager.CPU_TIME
                + ".measurementPeriod=100000000\n");
        System.setProperty("javax.rcm.config", config.toString());
        ResourceAttributesFactory.readConfigFile();

        List<ResourceAttributes> registered = Arrays.asList(ResourceAttributesFactory.getRegistered());
        // A new Disk finds the registered instance, so attributes of one class compare equal.
        ResourceAttributes diskAttributes = registered.get(registered.indexOf(new Disk()));
        assertEquals(64, diskAttributes.getTotalQuantity());
        assertTrue(diskAttributes.isReservable());
        ResourceAttributes cpu = registered.get(registered.indexOf(ResourceAttributesFactory.getInstanceByName(CpuManager.CPU_TIME)));
        // The CPU time key measurementPeriod sets what getMaximumMeasurementDelay returns.
        assertEquals(100000000, cpu.getMaximumMeasurementDelay());
        ResourceConsumer main = ResourceConsumer.newConsumer(Thread.currentThread());
        // After the file is read, the main thread is expected in the privileged domain of every
        // registered resource.
        for (ResourceAttributes attributes : registered) {
            assertSame(Dispenser.getDispenser(attributes).getPrivilegedDomain(), main.currentDomain(attributes));
        }
    }
}
