package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN VSC converter station: P and Q as its terminal has them.
 */
public class AdnVscStation extends AdnInjection {

    /**
     * Doubles taken straight from the terminal. Unlike shunts, no sign change or checkValue is
     * applied to them.
     */
    private double p;
    private double q;

    public AdnVscStation(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name, posteNum, noeudNum);
    }

    public double getP() {
        return p;
    }

    public AdnVscStation setP(double p) {
        this.p = p;
        return this;
    }

    public double getQ() {
        return q;
    }

    public AdnVscStation setQ(double q) {
        this.q = q;
        return this;
    }
}
