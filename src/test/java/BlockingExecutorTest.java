/*
 * Tests a pool whose execute blocks its caller while every worker is busy. Most tests fill the
 * pool with held tasks that wait on one shared latch. They call execute from a daemon thread and
 * use timed joins to see whether that call returned. They then open the latch and compare the done
 * counter with the number of tasks that ran. JUnit 4 builds a new instance for each test, so the
 * latch and the counter start fresh every time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BlockingExecutorTest
{
    /**
     * One countDown opens this latch and frees every held task at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicInteger done = new AtomicInteger();

    /** Waits for release, then counts itself done. */
    private final Runnable held = () -> {
        try {
            release.await();
        } catch (InterruptedException e) {
        }
        done.incrementAndGet();
    };

    /** Runs body on a daemon thread, so that a hang fails the test and stops nothing else. */
    private static Thread start(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * A false result from awaitTermination fails the test, so a task that is still stuck after
     * five seconds is reported.
     */
    private static void finish(BlockingExecutor pool) throws InterruptedException {
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void callerBlocksWhileAllThreadsAreBusy() throws Exception {
        BlockingExecutor pool = new BlockingExecutor(2);
        pool.execute(held);
        pool.execute(held);
        Thread third = start(() -> pool.execute(held));
        // The join gives up after 300 ms, so a thread that is still alive means its execute call
        // has not returned.
        third.join(300);
        assertTrue("third execute should wait", third.isAlive());
        release.countDown();
        third.join(5000);
        assertFalse(third.isAlive());
        finish(pool);
        assertEquals(3, done.get());
    }

    @Test
    public void interruptedCallerKeepsWaitingAndHandsOverItsTask() throws Exception {
        BlockingExecutor pool = new BlockingExecutor(1);
        AtomicBoolean stillInterrupted = new AtomicBoolean();
        pool.execute(held);
        Thread second = start(() -> {
            pool.execute(held);
            stillInterrupted.set(Thread.currentThread().isInterrupted());
        });
        second.join(300);
        // The interrupt arrives while execute is blocked, and the test expects execute to keep
        // waiting and then leave the flag set.
        second.interrupt();
        second.join(300);
        assertTrue("interrupted caller should keep waiting", second.isAlive());
        release.countDown();
        second.join(5000);
        assertFalse(second.isAlive());
        assertTrue("caller's interrupt status should be restored", stillInterrupted.get());
        finish(pool);
        assertEquals(2, done.get());
    }

    @Test
    public void failingTaskFreesItsPermit() throws Exception {
        BlockingExecutor pool = new BlockingExecutor(1);
        // This failing task takes the only thread, and the next execute must still return once it
        // fails.
        pool.execute(() -> {
            throw new IllegalStateException("expected: this task fails");
        });
        Thread next = start(() -> pool.execute(done::incrementAndGet));
        next.join(5000);
        assertFalse("execute after a failing task should not hang", next.isAlive());
        finish(pool);
        assertEquals(1, done.get());
    }

    @Test
    public void refusedTasksReturnTheirPermit() throws Exception {
        BlockingExecutor pool = new BlockingExecutor(1);
        AtomicInteger refused = new AtomicInteger();
        Thread thread = start(() -> {
            // The null task is refused and then shutdown is called, so both held tasks are
            // rejected, for three refusals in all. With a single permit, any refusal that kept its
            // permit would leave the next execute waiting forever.
            for (Runnable task : new Runnable[] {null, held, held}) {
                try {
                    pool.execute(task);
                } catch (NullPointerException | RejectedExecutionException e) {
                    refused.incrementAndGet();
                    pool.shutdown();
                }
            }
        });
        thread.join(5000);
        assertEquals("each refused execute should return at once", 3, refused.get());
    }
}
