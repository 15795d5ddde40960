package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Bus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds what one export shares between its steps: the numbers given to the ADN elements, the
 * exported buses by id, and the export options.
 */
public class ADNConversionContext {

    /**
     * Numbers are handed out per ADNSubset, so the same id can have one number as a node and
     * another as a poste.
     */
    private final StringToIntMapper<ADNSubset> mapper;

    /**
     * getBuses returns this map itself, not a copy, so every step reads and fills the same map.
     */
    private final Map<String, Bus> buses = new HashMap<>();

    /**
     * Off by default: buses come from the bus view and no couplers are exported.
     */
    private boolean withCouplers = false;

    private boolean computedLossAngle = true;

    public ADNConversionContext(StringToIntMapper<ADNSubset> mapper) {
        this.mapper = Objects.requireNonNull(mapper);
    }

    public ADNConversionContext() {
        this(new StringToIntMapper<>(ADNSubset.class));
    }

    public StringToIntMapper<ADNSubset> getMapper() {
        return mapper;
    }

    public Map<String, Bus> getBuses() {
        return buses;
    }

    /**
     * With couplers, buses are those of the bus-breaker view and each of its switches is a coupler.
     */
    public boolean isWithCouplers() {
        return withCouplers;
    }

    /**
     * Returns this so settings can be chained.
     */
    public ADNConversionContext setWithCouplers(boolean withCouplers) {
        this.withCouplers = withCouplers;
        return this;
    }

    public boolean isComputedLossAngle() {
        return computedLossAngle;
    }

    public ADNConversionContext setComputedLossAngle(boolean computedLossAngle) {
        this.computedLossAngle = computedLossAngle;
        return this;
    }
}
