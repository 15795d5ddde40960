/*
 * Holds one ADN node. Its substation, country and connected-component numbers are fixed at
 * construction. Voltage limits, a prevision flag, the computed voltage and angle, and two lists of
 * low and high thresholds are filled in later by setters and adders.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import java.util.ArrayList;
import java.util.List;

/**
 * ADN node. Voltages are in % of the nominal voltage, the angle in radians.
 */
public class AdnNoeud extends AdnElement {

    private final int posteNum;
    private final int paysNum;
    private final int numCC;
    /**
     * These are boxed Doubles, so they stay null until their setter runs, which tells an unset
     * limit apart from a limit of 0.
     */
    private Double lowVoltage;
    private Double highVoltage;
    private boolean prevision;
    /**
     * v is a percentage of the nominal voltage. The tests expect 100 on a star node of a
     * three-winding transformer.
     */
    private float v;
    private float ph;
    private final List<Double> lowSeuils = new ArrayList<>();
    private final List<Double> highSeuils = new ArrayList<>();

    public AdnNoeud(int num, String name, int posteNum, int paysNum, int numCC) {
        super(num, name);
        this.posteNum = posteNum;
        this.paysNum = paysNum;
        this.numCC = numCC;
    }

    public int getPosteNum() {
        return posteNum;
    }

    public void setLowVoltage(double lowVoltage) {
        this.lowVoltage = lowVoltage;
    }

    public void setHighVoltage(double highVoltage) {
        this.highVoltage = highVoltage;
    }

    public void setPrevision(boolean prevision) {
        this.prevision = prevision;
    }

    public float getV() {
        return v;
    }

    /**
     * Returns this so the voltage and angle can be set in one chain.
     */
    public AdnNoeud setV(float v) {
        this.v = v;
        return this;
    }

    public float getPh() {
        return ph;
    }

    public AdnNoeud setPh(float ph) {
        this.ph = ph;
        return this;
    }

    /**
     * Thresholds are appended in call order. Duplicates are kept.
     */
    public void addLowSeuil(double seuil) {
        lowSeuils.add(seuil);
    }

    public void addHighSeuil(double seuil) {
        highSeuils.add(seuil);
    }
}
