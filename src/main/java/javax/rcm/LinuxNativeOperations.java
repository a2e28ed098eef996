package javax.rcm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * CPU time on Linux comes from /proc, looked up by the native thread id each thread records when
 * it starts.
 */
public class LinuxNativeOperations {

    static {
        System.loadLibrary("rcm");
    }

    /**
     * Index of user mode jiffies in thread stat files.
     */
    private static final int USER_MODE_JIFFIES_OFFSET = 13;

    /**
     * Index of kernel mode jiffies in thread stat files.
     */
    private static final int KERNEL_MODE_JIFFIES_OFFSET = 14;

    /**
     * Time of a single jiffy, in nanoseconds.
     */
    private static final long JIFFY_TIME_NANOS = 10000000;

    /**
     * Timeout after which a native thread ID is considered to not be registered.
     */
    private static final long ID_RECORD_TIMEOUT = 3000;

    /**
     * Maps java threads to their native counterparts IDs.
     */
    private static Map<Thread, Integer> threadNativeIDs = new WeakHashMap<Thread, Integer>();

    public static native int getProcessId();

    static native int getThreadId();

    /**
     * Records the native ID of the current thread.
     */
    static void recordThreadNativeId() {
        // Records the calling thread only, so it has to run on the thread being registered.
        int id = getThreadId();
        Thread currentThread = Thread.currentThread();

        log("Registering " + currentThread + " with id " + id);

        synchronized (threadNativeIDs) {
            threadNativeIDs.put(currentThread, id);
        }
    }

    /**
     * Returns native ID of a given thread.
     * 
     * @param thread
     *            Thread which ID will be obtained
     * @return Native ID of given thread
     */
    static int getThreadNativeID(Thread thread) {
        int id;

        synchronized (threadNativeIDs) {
            Integer recordedId = threadNativeIDs.get(thread);

            if (recordedId == null) {
                log("Native ID of " + thread + " not recorded, waiting...");
                try {
                    // wait releases the map's monitor for up to 3000 ms. The map is then checked
                    // once more; an interrupt ends the wait early and is kept for the caller.
                    threadNativeIDs.wait(ID_RECORD_TIMEOUT);
                } catch (InterruptedException e) {
                    log("Interrupted while waiting for registering native thread's id");
                    Thread.currentThread().interrupt();
                }

                // TODO implement locking here
                recordedId = threadNativeIDs.get(thread);
                if (recordedId == null) {
                    throw new IllegalArgumentException("Native id of " + thread
                            + " is unknown (not registered)");
                }
            }

            id = recordedId;
        }

        return id;
    }

    /**
     * Returns CPU time used by thread. CPU time is gathered from the /proc/pid/task/tid/stat file
     * of the thread's native tid.
     * 
     * @param thread
     *            Java thread
     * @return CPU time used by thread, in nanoseconds
     */
    public static long getThreadCpuTime(Thread thread) {
        return getThreadCpuTime(getThreadNativeID(thread));
    }

    /**
     * Returns CPU time used by a thread. CPU time is gathered from the /proc/pid/task/tid/stat file.
     * 
     * @param threadId
     * @return CPU time used by thread, in nanoseconds
     */
    public static long getThreadCpuTime(int threadId) {
        // Read information from stats
        String statFilePath = getStatFilePath(threadId);

        FileReader fr = null;
        try {
            fr = new FileReader(statFilePath);
        } catch (FileNotFoundException e) {
            // Also reached once the native thread has exited and its task directory is gone.
            throw new IllegalStateException("Couldn't find stat file for thread " + threadId, e);
        }
        String line = null;
        try (BufferedReader br = new BufferedReader(fr)) {
            line = br.readLine();
        } catch (IOException e) {
            throw new IllegalStateException("Error while reading stat file for thread " + threadId,
                    e);
        }

        // Fields 13 and 14, counted from 0, are the user and kernel CPU times in clock ticks, as
        // laid out for /proc stat files. The command name, field 1, is in parentheses and may hold
        // spaces, so it is cut down to "()" before splitting.
        String[] splittedLine = line.replaceFirst("\\(.*\\)", "()").split(" ");
        long userModeJiffies = Long.parseLong(splittedLine[USER_MODE_JIFFIES_OFFSET]);
        long kernelModeJiffies = Long.parseLong(splittedLine[KERNEL_MODE_JIFFIES_OFFSET]);

        // Assumes a 10 ms tick. Example: 150 user plus 50 kernel jiffies gives 200 × 10,000,000 =
        // 2,000,000,000 ns.
        return (userModeJiffies + kernelModeJiffies) * JIFFY_TIME_NANOS;
    }

    private static String getStatFilePath(int tid) {
        return "/proc/" + getProcessId() + "/task/" + tid + "/stat";
    }

    private static void log(String msg) {
    }
}
