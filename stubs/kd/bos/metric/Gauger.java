// Stand-in for the host platform: a gauge whose value comes from a supplier.
package kd.bos.metric;

import java.util.function.Supplier;

import com.codahale.metrics.Gauge;

public class Gauger<T> implements Gauge<T> {

    private Supplier<T> valueSupplier;

    public void setValueSupplier(Supplier<T> valueSupplier) {
        this.valueSupplier = valueSupplier;
    }

    @Override
    public T getValue() {
        return valueSupplier.get();
    }
}
