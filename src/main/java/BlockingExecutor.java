import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link java.util.concurrent.Executor} that adds a blocking feature to
 * the {@link #execute} method.
 * <p>
 * Wrapper for {@link ThreadPoolExecutor} that will throttle the
 * submitted tasks, so that the caller of {@link #execute} method will
 * be blocked while all threads of the pool are busy.
 * <p>
 * The BlockingExecutor class takes advantage of the {@link
 * ThreadPoolExecutor#afterExecute} method and the {@link
 * LinkedBlockingQueue} member of the {@link ThreadPoolExecutor}.
 *
 * <p>Sample usage:
 * <blockquote><pre>
 * Executor pool = new BlockingExecutor(MAX_THREADS);
 * for (...) {
 *     ...
 *     pool.execute(new Runnable() {
 *         public void run() {
 *             ...
 *         }
 *     });
 * }
 * </pre></blockquote>
 */
public class BlockingExecutor
    extends ThreadPoolExecutor
{
    /**
     * One permit per task that has been handed to the pool and has not finished, so at most
     * poolSize tasks are ever running or queued.
     */
    private final Semaphore semaphore;

    /**
     * Constructs a new BlockingExecutor object. The number of threads used to
     * executed the tasks is determined by the poolSize parameter.
     *
     * @param poolSize The number of threads in the thread pool.
     */
    public BlockingExecutor(int poolSize) {
        // Core and maximum are equal, so the pool stays at poolSize threads and the zero
        // keep-alive has no effect on them.
        super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<Runnable>());
        // Permits match the thread count, so a task is only handed over while a thread is idle or
        // about to become idle.
        semaphore = new Semaphore(poolSize);
    }

    /**
     * Executes the given Runnable. If the thread pool is full, the caller is blocked
     * until a thread is available to execute the runnable.
     *
     * <p>
     * If the caller is interrupted while being blocked, this method will catch 
     * the <code>InterruptedException</code> and resume waiting. Once a permit is obtained, the
     * caller's interrupt status is set again.
     *
     * @param runnable Runnable to be executed.
     * @throws RejectedExecutionException If the runnable cannot be scheduled for execution.
     */
    @Override
    public void execute(Runnable runnable) {
        boolean acquired = false;
        boolean caughtInterrupt = false;
        // An interrupted acquire is retried until a permit is obtained; the loop exits only after
        // acquire returns.
        do {
            try {
                semaphore.acquire();
                acquired = true;
            } catch (InterruptedException e) {
                caughtInterrupt = true;
            }
        }
        while (!acquired);
        if (caughtInterrupt) {
            Thread.currentThread().interrupt();
        }

        try {
            super.execute(runnable);
        } catch (RuntimeException e) {
            // A task that super.execute does not accept (rejected, or null) never reaches
            // afterExecute, so its permit is returned here to keep the count balanced.
            semaphore.release();
            throw e;
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Runs even when the task threw, so a failing task still frees its permit.
        semaphore.release();
    }
}
