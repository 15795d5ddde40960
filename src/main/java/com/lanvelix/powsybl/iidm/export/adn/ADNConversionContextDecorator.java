/*
 * Forwards all six shared-state accessors to a wrapped context, so several context objects can
 * share one mapper, one bus map and one set of options. Setting an option through the decorator
 * changes the wrapped context, and reading it back goes to that same place. Subclasses can add
 * their own settings while the shared state stays in the delegate.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Bus;

import java.util.Map;
import java.util.Objects;

/**
 * A context that forwards to another one, for contexts that add settings of their own.
 */
public class ADNConversionContextDecorator extends ADNConversionContext {

    private final ADNConversionContext delegate;

    public ADNConversionContextDecorator(StringToIntMapper<ADNSubset> mapper) {
        // Wraps a fresh context around the given mapper, so every forwarded call sees that mapper.
        this(new ADNConversionContext(mapper));
    }

    public ADNConversionContextDecorator(ADNConversionContext delegate) {
        // The superclass needs a non-null mapper, so the delegate's mapper is passed up; reads
        // through this object still go to the delegate.
        super(delegate.getMapper());
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public StringToIntMapper<ADNSubset> getMapper() {
        return delegate.getMapper();
    }

    @Override
    public Map<String, Bus> getBuses() {
        return delegate.getBuses();
    }

    @Override
    public boolean isWithCouplers() {
        return delegate.isWithCouplers();
    }

    @Override
    public ADNConversionContext setWithCouplers(boolean withCouplers) {
        delegate.setWithCouplers(withCouplers);
        // Returns the decorator, not the delegate, so chained setters keep working on this object
        // and, through it, on the delegate.
        return this;
    }

    @Override
    public boolean isComputedLossAngle() {
        return delegate.isComputedLossAngle();
    }

    @Override
    public ADNConversionContext setComputedLossAngle(boolean computedLossAngle) {
        delegate.setComputedLossAngle(computedLossAngle);
        return this;
    }
}
