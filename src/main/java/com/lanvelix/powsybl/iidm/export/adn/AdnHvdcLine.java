package com.lanvelix.powsybl.iidm.export.adn;

/**
 * An ADN HVDC line between two converter stations, with its active power control mode and P0 in
 * MW.
 */
abstract class AdnHvdcLine extends AdnElement {

    /**
     * Numbers of the converter stations at each end, fixed at construction.
     */
    private final int stationNum1;
    private final int stationNum2;
    /**
     * Null until setModePilotageP is called.
     */
    private String modePilotageP;
    private float p0;

    /**
     * Package-private, so only classes in this package extend it.
     */
    AdnHvdcLine(int num, String name, int stationNum1, int stationNum2) {
        super(num, name);
        this.stationNum1 = stationNum1;
        this.stationNum2 = stationNum2;
    }

    public int getStationNum1() {
        return stationNum1;
    }

    public int getStationNum2() {
        return stationNum2;
    }

    public String getModePilotageP() {
        return modePilotageP;
    }

    public void setModePilotageP(String modePilotageP) {
        this.modePilotageP = modePilotageP;
    }

    public float getP0() {
        return p0;
    }

    public void setP0(float p0) {
        this.p0 = p0;
    }
}
