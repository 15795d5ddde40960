/*
 * Holds the fixed and affected active and reactive parts of one ADN load. The number, name,
 * substation and node come from AdnInjection. Setters return this for chaining.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN load: a fixed part, and an affected part that takes part in the slack distribution.
 */
public class AdnConso extends AdnInjection {

    /**
     * All four parts stay 0 until their setters are called.
     */
    private float peFixe;
    private float qeFixe;
    private float peAff;
    private float qeAff;

    public AdnConso(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name, posteNum, noeudNum);
    }

    public float getPeFixe() {
        return peFixe;
    }

    public AdnConso setPeFixe(float peFixe) {
        this.peFixe = peFixe;
        return this;
    }

    public float getQeFixe() {
        return qeFixe;
    }

    public AdnConso setQeFixe(float qeFixe) {
        this.qeFixe = qeFixe;
        return this;
    }

    public float getPeAff() {
        return peAff;
    }

    public AdnConso setPeAff(float peAff) {
        this.peAff = peAff;
        return this;
    }

    public float getQeAff() {
        return qeAff;
    }

    public AdnConso setQeAff(float qeAff) {
        this.qeAff = qeAff;
        return this;
    }
}
