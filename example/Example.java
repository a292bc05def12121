import java.util.concurrent.TimeUnit;

/**
 * Example of BlockingExecutor: six tasks handed to a pool of two threads. Each task after the
 * second is only handed over once an earlier one has finished.
 */
public class Example
{
    public static void main(String[] args) throws InterruptedException {
        BlockingExecutor pool = new BlockingExecutor(2);
        for (int i = 1; i <= 6; i++) {
            final int task = i;
            // With both threads busy, this call waits until a running task finishes.
            pool.execute(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                System.out.println("task " + task + " finished");
            });
            System.out.println("task " + task + " handed over");
        }
        // Tasks already handed over still run; awaitTermination returns once they finish, or after
        // a minute.
        pool.shutdown();
        pool.awaitTermination(1, TimeUnit.MINUTES);
    }
}
