/*
 * Describes one band of temporary limit durations and the reduction factor for that band. matches
 * tests a duration in seconds against the band, and setters return this for chaining.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * Reduction of the temporary current limits whose acceptable duration, in seconds, is from
 * minDuration to maxDuration, both included.
 */
public class ADNTemporaryLimitParameters {

    /**
     * With these defaults every duration from 0 to Integer.MAX_VALUE matches, and a reduction of 1
     * leaves the limit unchanged.
     */
    private int minDuration = 0;
    private int maxDuration = Integer.MAX_VALUE;
    private float reduction = 1;

    public int getMinDuration() {
        return minDuration;
    }

    public ADNTemporaryLimitParameters setMinDuration(int minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public ADNTemporaryLimitParameters setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

    public float getReduction() {
        return reduction;
    }

    public ADNTemporaryLimitParameters setReduction(float reduction) {
        this.reduction = reduction;
        return this;
    }

    /**
     * Inclusive at both ends: with minDuration 60 and maxDuration 600, durations 60 and 600 match,
     * while 59 and 601 do not. With the defaults, a negative duration does not match.
     */
    public boolean matches(int acceptableDuration) {
        return acceptableDuration >= minDuration && acceptableDuration <= maxDuration;
    }

    @Override
    public String toString() {
        return "{minDuration=" + minDuration + ", maxDuration=" + maxDuration + ", reduction=" + reduction + "}";
    }
}
