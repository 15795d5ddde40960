/*
 * Converts each load into an ADN consumption and decides whether P0 and Q0 go to the affected part
 * or the fixed part. A load is compensated only under a Hades2ADNConversionContext whose
 * parameters enable distributed slack, balance proportional to load or to conform load, and let
 * this load participate. create takes ids and raw values instead of a Load, so it can also build
 * consumptions for elements that are not loads.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Load;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.util.Identifiables;
import com.powsybl.loadflow.LoadFlowParameters;

/**
 * Creates one ADN load per network load. A load that takes part in the slack distribution has
 * its P0 and Q0 in the affected part, any other in the fixed part.
 */
final class LoadHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (Load load : network.getLoads()) {
            Terminal terminal = load.getTerminal();
            // With a plain ADNConversionContext every load stays in the fixed part.
            boolean compensate = false;
            if (context instanceof Hades2ADNConversionContext) {
                LoadFlowParameters lfParameters = ((Hades2ADNConversionContext) context).getLoadFlowParameters();
                // Example from the tests: with PROPORTIONAL_TO_GENERATION_P_MAX, LOAD keeps 600 in
                // PeFixe. With PROPORTIONAL_TO_LOAD it moves to PeAff and PeFixe stays 0.
                compensate = lfParameters.isDistributedSlack()
                        && (lfParameters.getBalanceType() == LoadFlowParameters.BalanceType.PROPORTIONAL_TO_LOAD || lfParameters.getBalanceType() == LoadFlowParameters.BalanceType.PROPORTIONAL_TO_CONFORM_LOAD)
                        && ADNHelper.participateToBalance(lfParameters, load);
            }
            // The bus id is null when the helper finds no bus for the terminal.
            adnNetwork.addLoad(create(adnNetwork.getFactory(), context, load.getId(), Identifiables.getNullableId(ADNHelper.getBus(context, terminal)),
                    terminal.getVoltageLevel().getId(), load.getP0(), load.getQ0(), compensate));
        }
    }

    static AdnConso create(AdnNetworkFactory factory, ADNConversionContext context, String id, String busId, String voltageLevelId,
                           double p0, double q0, boolean compensate) {
        int num = context.getMapper().newInt(ADNSubset.CONSO, id);
        // The substation number is read with getInt, not created, so the voltage level must
        // already have been numbered in the POSTE subset by SubstationHelper.create.
        AdnConso conso = factory.newConso(num, id, context.getMapper().getInt(ADNSubset.POSTE, voltageLevelId), ADNHelper.getNoeudNum(context, busId));
        if (compensate) {
            return conso.setPeAff(ADNHelper.checkValue(p0)).setQeAff(ADNHelper.checkValue(q0));
        }
        return conso.setPeFixe(ADNHelper.checkValue(p0)).setQeFixe(ADNHelper.checkValue(q0));
    }

    private LoadHelper() {
    }
}
