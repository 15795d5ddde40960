package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN static var compensator (CSPR): Q in the generator sign convention, Vimp the voltage setpoint
 * in % of the nominal voltage.
 */
public class AdnCspr extends AdnInjection {

    /**
     * Both values stay 0 until set.
     */
    private float q;
    private float vimp;
    private boolean onEtatMarche;

    public AdnCspr(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name, posteNum, noeudNum);
    }

    public float getQ() {
        return q;
    }

    /**
     * Setters return this so a compensator can be built in one chain.
     */
    public AdnCspr setQ(float q) {
        this.q = q;
        return this;
    }

    public float getVimp() {
        return vimp;
    }

    public AdnCspr setVimp(float vimp) {
        this.vimp = vimp;
        return this;
    }

    public boolean isOnEtatMarche() {
        return onEtatMarche;
    }

    public AdnCspr setOnEtatMarche(boolean onEtatMarche) {
        this.onEtatMarche = onEtatMarche;
        return this;
    }
}
