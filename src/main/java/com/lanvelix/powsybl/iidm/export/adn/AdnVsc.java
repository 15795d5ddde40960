package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN HVDC line between two VSC stations.
 */
public class AdnVsc extends AdnHvdcLine {

    /**
     * Station numbers come from the STATION_VSC subset of the mapper.
     */
    public AdnVsc(int num, String name, int stationNum1, int stationNum2) {
        super(num, name, stationNum1, stationNum2);
    }
}
