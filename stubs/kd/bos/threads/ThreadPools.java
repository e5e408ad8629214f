// Stand-in for the host platform: makes its thread pools.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ThreadPool(name, core, max);
    }
}
