package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN shunt (MCS): Q in the generator sign convention, the calculated B in per unit.
 */
public class AdnShunt extends AdnInjection {

    /**
     * Generator sign convention: ShuntHelper stores the negated terminal Q, so -1920 here means
     * the terminal reports 1920.
     */
    private float q;
    private double calculatedB;

    public AdnShunt(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name, posteNum, noeudNum);
    }

    public float getQ() {
        return q;
    }

    public AdnShunt setQ(float q) {
        this.q = q;
        return this;
    }

    public double getCalculatedB() {
        return calculatedB;
    }

    public AdnShunt setCalculatedB(double calculatedB) {
        this.calculatedB = calculatedB;
        return this;
    }
}
