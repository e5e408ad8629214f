// Stand-in for the host platform: its metrics, kept in a Dropwizard MetricRegistry.
package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.MetricRegistry;

public class MetricSystem {

    private static final MetricRegistry REGISTRY = new MetricRegistry();

    /**
     * Registers the gauge that supplier makes, once a name.
     */
    public static <T> Gauger<T> gauge(String name, Supplier<Gauger<T>> supplier) {
        return REGISTRY.gauge(name, supplier::get);
    }

    /**
     * The registry that a collector reads.
     */
    public static MetricRegistry getRegistry() {
        return REGISTRY;
    }
}
