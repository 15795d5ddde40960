/*
 * Holds one ADN ratio tap changer. The number, origin strings, fixed ratio rfix and type are set
 * at construction. The regulated node, setpoint vc, regulation mode, law number, tap and tap type
 * are set afterwards, most through setters that return this for chaining.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN ratio tap changer. The plot is the tap counted from the low tap.
 */
public class AdnRegleur {

    private final int num;
    private final String origine;
    private final String rapfixOrigine;
    private final float rfix;
    private final String type;
    /**
     * Boxed Integer, null until a regulated node is set.
     */
    private Integer regNd;
    private float vc;
    private String regMode;
    /**
     * 0 until set. Unlike its neighbours, setRegLoi returns void, so it cannot be chained.
     */
    private int regLoi;
    /**
     * Counted from the low tap rather than taken as the network's tap position, so with a low tap
     * of -1 the two values differ.
     */
    private int plot;
    private String plotType;

    public AdnRegleur(int num, String origine, String rapfixOrigine, float rfix, String type) {
        this.num = num;
        this.origine = origine;
        this.rapfixOrigine = rapfixOrigine;
        this.rfix = rfix;
        this.type = type;
    }

    public int getNum() {
        return num;
    }

    public float getRfix() {
        return rfix;
    }

    public String getType() {
        return type;
    }

    public Integer getRegNd() {
        return regNd;
    }

    public AdnRegleur setRegNd(Integer regNd) {
        this.regNd = regNd;
        return this;
    }

    public float getVc() {
        return vc;
    }

    public AdnRegleur setVc(float vc) {
        this.vc = vc;
        return this;
    }

    public String getRegMode() {
        return regMode;
    }

    public AdnRegleur setRegMode(String regMode) {
        this.regMode = regMode;
        return this;
    }

    public int getRegLoi() {
        return regLoi;
    }

    public void setRegLoi(int regLoi) {
        this.regLoi = regLoi;
    }

    public int getPlot() {
        return plot;
    }

    public AdnRegleur setPlot(int plot) {
        this.plot = plot;
        return this;
    }

    public String getPlotType() {
        return plotType;
    }

    public AdnRegleur setPlotType(String plotType) {
        this.plotType = plotType;
        return this;
    }
}
