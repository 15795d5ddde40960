package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ShuntCompensator;
import com.powsybl.iidm.network.Terminal;

/**
 * Creates one ADN shunt (MCS) per shunt compensator, with its Q and the B of its sections in
 * service.
 */
final class ShuntHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (ShuntCompensator sc : network.getShuntCompensators()) {
            Terminal terminal = sc.getTerminal();
            int num = context.getMapper().newInt(ADNSubset.MCS, sc.getId());
            // Q is negated into the generator convention. With B = -0.012 and a ratio of 1600,
            // calculatedB is -19.2.
            AdnShunt shunt = adnNetwork.getFactory().newShunt(num, sc.getId(), ADNHelper.getPosteNum(context, terminal), ADNHelper.getNoeudNum(context, terminal));
            // ADNUpdater compares the calculated B with the sections' B through the same ratio.
            shunt.setQ(ADNHelper.checkValue(-terminal.getQ()))
                    .setCalculatedB(sc.getB() * ADNHelper.getAdmittanceConversionRatio(terminal.getVoltageLevel().getNominalV()));
            adnNetwork.addShunt(shunt);
        }
    }

    private ShuntHelper() {
    }
}
