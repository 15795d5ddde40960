package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Switch;
import com.powsybl.iidm.network.VoltageLevel;

/**
 * With couplers, each switch of the bus-breaker view becomes a coupler between its two bus nodes:
 * position 1 when closed, 0 when open.
 */
final class CouplerHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (VoltageLevel voltageLevel : network.getVoltageLevels()) {
            VoltageLevel.BusBreakerView view = voltageLevel.getBusBreakerView();
            // One coupler per switch, numbered in the COUPLAGE subset by switch id, joining the
            // node numbers of its two buses.
            for (Switch sw : view.getSwitches()) {
                int num = context.getMapper().newInt(ADNSubset.COUPLAGE, sw.getId());
                AdnCouplage couplage = adnNetwork.getFactory().newCouplage(num, sw.getId(),
                        ADNHelper.getNoeudNum(context, view.getBus1(sw.getId())), ADNHelper.getNoeudNum(context, view.getBus2(sw.getId())));
                // An open switch gives 0 and every other switch gives 1. In the test, the one
                // opened switch is therefore the only 0 among 24.
                couplage.setPosition(sw.isOpen() ? 0 : 1);
                adnNetwork.addCouplage(couplage);
            }
        }
    }

    private CouplerHelper() {
    }
}
