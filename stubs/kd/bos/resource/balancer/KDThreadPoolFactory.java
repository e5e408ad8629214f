// Stand-in for the host platform: the resource balancer's pools, one a name.
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public class KDThreadPoolFactory {

    private static final Map<String, KDThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    /**
     * The pool of that name, made with core and max on the first call.
     */
    public static KDThreadPoolExecutor getOrCreate(String name, int core, int max) {
        return POOLS.computeIfAbsent(name, key -> new KDThreadPoolExecutor(name, core, max));
    }
}
