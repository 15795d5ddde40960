package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN LCC converter station: P and the station's reactive consumption as its terminal has them.
 */
public class AdnLccStation extends AdnInjection {

    /**
     * Both stay doubles, with no narrowing to float.
     */
    private double p;
    private double qConsomStation;

    public AdnLccStation(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name, posteNum, noeudNum);
    }

    public double getP() {
        return p;
    }

    /**
     * Setters return this so a station can be built in one chain.
     */
    public AdnLccStation setP(double p) {
        this.p = p;
        return this;
    }

    public double getQConsomStation() {
        return qConsomStation;
    }

    public AdnLccStation setQConsomStation(double qConsomStation) {
        this.qConsomStation = qConsomStation;
        return this;
    }
}
