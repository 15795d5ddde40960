/*
 * Holds one ADN generating unit. The active power bounds and the kind of regulation are fixed at
 * construction; setpoints, computed P and Q, compensator settings, diagram number, reactance
 * values and reactive limits are filled in afterwards. Voltage regulation is kept as a nullable
 * Boolean, so it can be switched off or cleared after construction while the remote flag stays
 * fixed. getMaxReactiveRange compares the two reactive ranges passed to setReactiveLimits.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.EnergySource;

/**
 * ADN generating unit. P and Q are the computed injections, Pc and Qco the setpoints in MW and
 * Mvar, Vc the voltage setpoint in % of the nominal voltage.
 */
public class AdnGroupe extends AdnInjection {

    /**
     * The active power bounds are fixed at construction; only pmin has a getter here.
     */
    private final double pmin;
    private final double pmax;
    /**
     * Boxed so that it can hold null; isVoltageRegulationOn reads null as off.
     */
    private Boolean regulating;
    private final boolean remoteRegulation;
    private EnergySource genreAndType;
    private float pc;
    private double vc;
    private double qco;
    private int contrainte;
    private double p;
    private double q;
    private boolean compensator;
    private float compensatorCoeff;
    private float compensatorStatis;
    /**
     * Stays 0 until setNumDiag is called.
     */
    private int numDiag;
    private double xprimdValue;
    /**
     * Boxed, so getTfogrpX returns null until setTfogrpX is called, which tells "not set" apart
     * from 0.
     */
    private Float tfogrpX;
    private float qminPmin;
    private float qmaxPmin;
    private float qminPmax;
    private float qmaxPmax;

    public AdnGroupe(int num, String name, int posteNum, Integer noeudNum, double pmin, double pmax,
                     boolean localRegulation, boolean remoteRegulation) {
        super(num, name, posteNum, noeudNum);
        this.pmin = pmin;
        this.pmax = pmax;
        // Regulation starts on if either kind is asked for: local false with remote true gives
        // true, and the remote flag on its own records that the regulation is remote.
        this.regulating = localRegulation || remoteRegulation;
        this.remoteRegulation = remoteRegulation;
    }

    public double getPmin() {
        return pmin;
    }

    public boolean isVoltageRegulationOn() {
        // Compares with Boolean.TRUE, so a null left by setRegulating(null) reads as off instead
        // of failing on unboxing.
        return Boolean.TRUE.equals(regulating);
    }

    public void setRegulating(Boolean regulating) {
        this.regulating = regulating;
    }

    public boolean isRemoteRegulation() {
        return remoteRegulation;
    }

    public void setGenreAndType(EnergySource genreAndType) {
        this.genreAndType = genreAndType;
    }

    public float getPc() {
        return pc;
    }

    public AdnGroupe setPc(float pc) {
        this.pc = pc;
        return this;
    }

    public double getVc() {
        return vc;
    }

    public AdnGroupe setVc(double vc) {
        this.vc = vc;
        return this;
    }

    public AdnGroupe setQco(double qco) {
        this.qco = qco;
        return this;
    }

    public void setContrainte(int contrainte) {
        this.contrainte = contrainte;
    }

    public double getP() {
        return p;
    }

    public AdnGroupe setP(double p) {
        this.p = p;
        return this;
    }

    public double getQ() {
        return q;
    }

    public AdnGroupe setQ(double q) {
        this.q = q;
        return this;
    }

    public boolean isCompensator() {
        return compensator;
    }

    public AdnGroupe setCompensator(boolean compensator) {
        this.compensator = compensator;
        return this;
    }

    public float getCompensatorCoeff() {
        return compensatorCoeff;
    }

    public AdnGroupe setCompensatorCoeff(float compensatorCoeff) {
        this.compensatorCoeff = compensatorCoeff;
        return this;
    }

    public float getCompensatorStatis() {
        return compensatorStatis;
    }

    public AdnGroupe setCompensatorStatis(float compensatorStatis) {
        this.compensatorStatis = compensatorStatis;
        return this;
    }

    public void setNumDiag(int numDiag) {
        this.numDiag = numDiag;
    }

    public double getXprimdValue() {
        return xprimdValue;
    }

    public void setXprimdValue(double xprimdValue) {
        this.xprimdValue = xprimdValue;
    }

    public Float getTfogrpX() {
        return tfogrpX;
    }

    public void setTfogrpX(float tfogrpX) {
        // The primitive is boxed on assignment, so after this call getTfogrpX is never null.
        this.tfogrpX = tfogrpX;
    }

    /**
     * Reactive limits at minimum and at maximum active power, in Mvar.
     */
    public void setReactiveLimits(float qminPmin, float qmaxPmin, float qminPmax, float qmaxPmax) {
        // The order is min then max at Pmin, then min then max at Pmax; swapping arguments would
        // change the ranges in getMaxReactiveRange.
        this.qminPmin = qminPmin;
        this.qmaxPmin = qmaxPmin;
        this.qminPmax = qminPmax;
        this.qmaxPmax = qmaxPmax;
    }

    /**
     * The larger of the reactive ranges at minimum and at maximum active power.
     */
    public double getMaxReactiveRange() {
        // Each range is max minus min at one end of the active power span. With -50 to 80 Mvar at
        // Pmin and -30 to 60 Mvar at Pmax, the ranges are 130 and 90, and the result is 130.
        // Before any call to setReactiveLimits, all four values are 0 and the result is 0.
        return Math.max(qmaxPmin - qminPmin, qmaxPmax - qminPmax);
    }
}
