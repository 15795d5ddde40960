/*
 * Stand-in for the maker's IIDM extension library, which is not available: only the members that
 * this project calls.
 */
package com.lanvelix.powsybl.iidm.network.extensions.shortcircuits;

import com.powsybl.commons.extensions.AbstractExtension;

/**
 * Short-circuit reactances of an injection, in ohm.
 */
public abstract class AbstractShortCircuits<T> extends AbstractExtension<T> {

    private float transientReactance;
    private float stepUpTransformerReactance;

    protected AbstractShortCircuits(T extendable, float transientReactance, float stepUpTransformerReactance) {
        super(extendable);
        this.transientReactance = transientReactance;
        this.stepUpTransformerReactance = stepUpTransformerReactance;
    }

    public float getTransientReactance() {
        return transientReactance;
    }

    public void setTransientReactance(float transientReactance) {
        this.transientReactance = transientReactance;
    }

    public float getStepUpTransformerReactance() {
        return stepUpTransformerReactance;
    }

    public void setStepUpTransformerReactance(float stepUpTransformerReactance) {
        this.stepUpTransformerReactance = stepUpTransformerReactance;
    }
}
