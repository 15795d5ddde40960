/*
 * Converts each HVDC line. Both converter stations are numbered and added first, then the line is
 * added as VSC or LCC, because the line's constructor takes the station numbers. The control mode
 * and P0 come from an enabled angle-droop extension, and otherwise from the line's active power
 * setpoint.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.HvdcConverterStation;
import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.extensions.HvdcAngleDroopActivePowerControl;

/**
 * Creates each HVDC line with its two converter stations, VSC or LCC.
 */
final class HvdcHelper {

    /**
     * These strings are what modePilotageP holds, and the tests compare against them.
     */
    static final String AC_EMULATION = "AC_EMULATION";
    static final String P_IMPOSEE = "P_IMPOSEE";

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (HvdcLine hvdcLine : network.getHvdcLines()) {
            int stationNum1 = convertStation(hvdcLine.getConverterStation1(), adnNetwork, context);
            int stationNum2 = convertStation(hvdcLine.getConverterStation2(), adnNetwork, context);
            AdnHvdcLine adnLine;
            // Only station 1's type chooses the line kind. convertStation decides each station's
            // kind on its own.
            if (hvdcLine.getConverterStation1().getHvdcType() == HvdcConverterStation.HvdcType.VSC) {
                // VSC and LCC lines are numbered in separate subsets, keyed by the line id.
                AdnVsc vsc = adnNetwork.getFactory().newVsc(context.getMapper().newInt(ADNSubset.VSC, hvdcLine.getId()), hvdcLine.getId(), stationNum1, stationNum2);
                adnNetwork.addVsc(vsc);
                adnLine = vsc;
            } else {
                AdnLcc lcc = adnNetwork.getFactory().newLcc(context.getMapper().newInt(ADNSubset.LCC, hvdcLine.getId()), hvdcLine.getId(), stationNum1, stationNum2);
                adnNetwork.addLcc(lcc);
                adnLine = lcc;
            }
            // An enabled angle droop control emulates an AC line around its P0; otherwise the
            // active power setpoint is imposed.
            HvdcAngleDroopActivePowerControl droopControl = hvdcLine.getExtension(HvdcAngleDroopActivePowerControl.class);
            if (droopControl != null && droopControl.isEnabled()) {
                adnLine.setModePilotageP(AC_EMULATION);
                adnLine.setP0(droopControl.getP0());
            } else {
                adnLine.setModePilotageP(P_IMPOSEE);
                // The setpoint is cast to float. In the tests HVDC1 has no enabled droop, so it
                // gets P_IMPOSEE with P0 10.
                adnLine.setP0((float) hvdcLine.getActivePowerSetpoint());
            }
        }
    }

    private static int convertStation(HvdcConverterStation<?> station, AdnNetwork adnNetwork, ADNConversionContext context) {
        Terminal terminal = station.getTerminal();
        // The substation number is an int, while the node number is a boxed Integer that may be
        // null.
        int posteNum = ADNHelper.getPosteNum(context, terminal);
        Integer noeudNum = ADNHelper.getNoeudNum(context, terminal);
        if (station.getHvdcType() == HvdcConverterStation.HvdcType.VSC) {
            int num = context.getMapper().newInt(ADNSubset.STATION_VSC, station.getId());
            // Terminal P and Q are copied unchanged. The tests expect VSC1's Q to be -512.0814 to
            // within 1e-9.
            adnNetwork.addVscStation(adnNetwork.getFactory().newVscStation(num, station.getId(), posteNum, noeudNum)
                    .setP(terminal.getP()).setQ(terminal.getQ()));
            return num;
        }
        int num = context.getMapper().newInt(ADNSubset.STATION_LCC, station.getId());
        // For an LCC station the terminal Q goes to QConsomStation, not to a Q field.
        adnNetwork.addLccStation(adnNetwork.getFactory().newLccStation(num, station.getId(), posteNum, noeudNum)
                .setP(terminal.getP()).setQConsomStation(terminal.getQ()));
        return num;
    }

    private HvdcHelper() {
    }
}
