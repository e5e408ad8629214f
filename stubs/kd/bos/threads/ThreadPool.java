// Stand-in for the host platform: a cached pool of core to max threads that runs each task in its submitter's RequestContext.
package kd.bos.threads;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(String name, int core, int max) {
        AtomicInteger threadCount = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(core, max, 60, TimeUnit.SECONDS, new SynchronousQueue<>(),
            task -> new Thread(task, name + "-" + threadCount.incrementAndGet()));
    }

    public void execute(Runnable task) throws RejectedExecutionException {
        RequestContext context = RequestContext.get();
        executor.execute(() -> {
            ThreadLifeCycleManager.start();
            try {
                RequestContext.set(context);
                task.run();
            } finally {
                ThreadLifeCycleManager.end();
            }
        });
    }
}
