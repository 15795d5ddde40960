package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN HVDC line between two LCC stations.
 */
public class AdnLcc extends AdnHvdcLine {

    public AdnLcc(int num, String name, int stationNum1, int stationNum2) {
        // Adds nothing to AdnHvdcLine; the subclass keeps LCC lines apart from other HVDC lines.
        super(num, name, stationNum1, stationNum2);
    }
}
