/*
 * Describes one voltage band of current limit reductions. matches tells whether a nominal voltage
 * falls in the band, and the permanent factor and the temporaries list carry the reductions that
 * apply to it. Setters return this, so a band can be built by chaining.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import java.util.ArrayList;
import java.util.List;

/**
 * Current limit reductions for the nominal voltages from minVoltage to maxVoltage, both included:
 * one for the permanent limit, and one for each range of temporary limit durations.
 */
public class ADNLimitReductionsParameters {

    /**
     * With these defaults every nominal voltage from 0 upward matches, and a permanent factor of 1
     * leaves the permanent limit unchanged.
     */
    private float minVoltage = 0;
    private float maxVoltage = Float.MAX_VALUE;
    private float permanent = 1;
    /**
     * The list is stored as given, not copied, so changes made to it after setTemporaries show
     * through getTemporaries.
     */
    private List<ADNTemporaryLimitParameters> temporaries = new ArrayList<>();

    public float getMinVoltage() {
        return minVoltage;
    }

    public ADNLimitReductionsParameters setMinVoltage(float minVoltage) {
        this.minVoltage = minVoltage;
        return this;
    }

    public float getMaxVoltage() {
        return maxVoltage;
    }

    public ADNLimitReductionsParameters setMaxVoltage(float maxVoltage) {
        this.maxVoltage = maxVoltage;
        return this;
    }

    public float getPermanent() {
        return permanent;
    }

    public ADNLimitReductionsParameters setPermanent(float permanent) {
        this.permanent = permanent;
        return this;
    }

    public List<ADNTemporaryLimitParameters> getTemporaries() {
        return temporaries;
    }

    public ADNLimitReductionsParameters setTemporaries(List<ADNTemporaryLimitParameters> temporaries) {
        this.temporaries = temporaries;
        return this;
    }

    /**
     * Both bounds are inclusive: with minVoltage 63 and maxVoltage 225, both 63 and 225 match but
     * 62.9 does not. A NaN voltage never matches, because every comparison with NaN is false.
     */
    public boolean matches(float nominalVoltage) {
        return nominalVoltage >= minVoltage && nominalVoltage <= maxVoltage;
    }

    @Override
    public String toString() {
        return "{minVoltage=" + minVoltage + ", maxVoltage=" + maxVoltage + ", permanent=" + permanent + ", temporaries=" + temporaries + "}";
    }
}
