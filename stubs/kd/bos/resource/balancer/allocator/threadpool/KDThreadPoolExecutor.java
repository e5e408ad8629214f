// Stand-in for the host platform: a resource-balanced pool that rejects a task when all its threads are busy.
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.RejectedExecutionException;

import kd.bos.exception.KDException;
import kd.bos.resource.balancer.ResourceBalanceErrorCode;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class KDThreadPoolExecutor {

    private final ThreadPool pool;

    public KDThreadPoolExecutor(String name, int core, int max) {
        this.pool = ThreadPools.newCachedThreadPool(name, core, max);
    }

    /**
     * Throws KDException with ResourceBalanceErrorCode.rejectedException when all threads are busy.
     */
    public void execute(Runnable task) {
        try {
            pool.execute(task);
        } catch (RejectedExecutionException e) {
            throw new KDException(ResourceBalanceErrorCode.rejectedException, e);
        }
    }
}
