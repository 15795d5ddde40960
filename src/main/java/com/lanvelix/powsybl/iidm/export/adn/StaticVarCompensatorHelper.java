/*
 * Converts each static var compensator into an ADN CSPR at its terminal's substation and node. Its
 * Q is the terminal's Q negated, its voltage setpoint is scaled by the ratio for the level's
 * nominal voltage, and its running flag comes from the standby automaton extension.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.lanvelix.powsybl.iidm.network.extensions.cvg.StandbyAutomaton;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.StaticVarCompensator;
import com.powsybl.iidm.network.Terminal;

/**
 * Creates one ADN CSPR per static var compensator, running unless its automaton is on standby.
 */
final class StaticVarCompensatorHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (StaticVarCompensator svc : network.getStaticVarCompensators()) {
            Terminal terminal = svc.getTerminal();
            StandbyAutomaton standbyAutomaton = svc.getExtension(StandbyAutomaton.class);
            int num = context.getMapper().newInt(ADNSubset.CSPR, svc.getId());
            AdnCspr cspr = adnNetwork.getFactory().newCspr(num, svc.getId(), ADNHelper.getPosteNum(context, terminal), ADNHelper.getNoeudNum(context, terminal));
            // The sign flip turns the terminal's Q into the generator convention. The tests expect
            // SVC's Q to be 12.5415 and its Vimp to be 100.
            cspr.setQ(ADNHelper.checkValue(-terminal.getQ()))
                    .setVimp(ADNHelper.checkValue(svc.getVoltageSetpoint() * ADNHelper.getVoltageConversionRatio(terminal.getVoltageLevel().getNominalV())))
                    .setOnEtatMarche(standbyAutomaton == null || !standbyAutomaton.isStandby());
            adnNetwork.addCspr(cspr);
        }
    }

    private StaticVarCompensatorHelper() {
    }
}
