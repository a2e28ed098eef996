package javax.rcm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Threads started before CPU time is registered: no domain's management thread resumes them, so
 * only CpuManager's queue of threads to suspend decides whether they run.
 */
class CpuSuspensionQueueTest {

    @Test
    void threadQueuedForSuspensionStartsOnceResumedOrStopped() throws InterruptedException {
        CpuManager.threadStarted(Thread.currentThread());
        for (boolean resume : new boolean[] { true, false }) {
            Thread queued = new Thread(() -> CpuManager.threadStarted(Thread.currentThread()));
            queued.setDaemon(true);
            CpuManager.suspendThread(queued);
            if (resume) {
                CpuManager.resumeThread(queued);
            } else {
                CpuManager.stopThread(queued, new ResourceException("stopped"));
            }
            CpuManager.startingNewThread(Thread.currentThread());
            queued.start();
            queued.join(5000);
            assertFalse(queued.isAlive(), resume ? "resumed" : "stopped");
        }
    }
}
