/*
 * Holds one ADN phase shifter: its number, its origin and the number of the law it follows, all
 * fixed at construction. The tap, stop type, regulation mode, threshold and setpoint are set later
 * through chained setters. It does not extend AdnElement, so it carries its own number.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN phase shifter. The plot is the tap counted from the low tap.
 */
public class AdnDephaseur {

    private final int num;
    private final String origine;
    /**
     * Refers to an AdnLoi only by number. AdnNetwork.getLoi finds the law only if it was added
     * under this same number, and returns null otherwise.
     */
    private final int loiNum;
    /**
     * The plot stays 0, the low tap, until setPlot is called. Until their setters run, the
     * regulation mode and stop type stay null, and seuil and consigne stay 0.
     */
    private int plot;
    private String buteeType;
    private String regulationMode;
    private float seuil;
    private float consigne;

    public AdnDephaseur(int num, String origine, int loiNum) {
        this.num = num;
        this.origine = origine;
        this.loiNum = loiNum;
    }

    public int getNum() {
        return num;
    }

    public int getLoiNum() {
        return loiNum;
    }

    public int getPlot() {
        return plot;
    }

    public AdnDephaseur setPlot(int plot) {
        this.plot = plot;
        return this;
    }

    public AdnDephaseur setButeeType(String buteeType) {
        this.buteeType = buteeType;
        return this;
    }

    public String getRegulationMode() {
        return regulationMode;
    }

    public AdnDephaseur setRegulationMode(String regulationMode) {
        this.regulationMode = regulationMode;
        return this;
    }

    public float getSeuil() {
        return seuil;
    }

    public AdnDephaseur setSeuil(float seuil) {
        this.seuil = seuil;
        return this;
    }

    public float getConsigne() {
        return consigne;
    }

    public AdnDephaseur setConsigne(float consigne) {
        this.consigne = consigne;
        return this;
    }
}
