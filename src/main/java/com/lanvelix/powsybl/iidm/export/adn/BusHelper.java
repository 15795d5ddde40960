/*
 * Creates one ADN node for each bus of every voltage level, using bus-breaker buses when the
 * context keeps couplers and merged bus-view buses otherwise. Each bus is also registered in the
 * context's bus map under its id, and with a Hades2 context the bus matching the voltage level's
 * SlackTerminal is set as the slack bus. Node creation allocates the node number in the mapper,
 * looks up the numbers already mapped for the voltage level and country, and converts voltages,
 * limits and angle for the ADN node.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Country;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Substation;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.iidm.network.extensions.SlackTerminal;

import java.util.Collections;

final class BusHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        for (VoltageLevel voltageLevel : network.getVoltageLevels()) {
            for (Bus bus : getBuses(context, voltageLevel)) {
                context.getBuses().put(bus.getId(), bus);
                int ccNum = ADNHelper.getCcNum(bus);
                AdnNoeud adnNoeud = create(adnNetwork, context, bus.getId(), voltageLevel.getId(), voltageLevel.getNominalV(),
                    voltageLevel.getSubstation().flatMap(Substation::getCountry).orElse(null), ccNum,
                    voltageLevel.getLowVoltageLimit(), voltageLevel.getHighVoltageLimit(), bus.getV(), bus.getAngle());
                adnNetwork.addBus(adnNoeud);
                // Slack detection applies only to Hades2 contexts.
                if (context instanceof Hades2ADNConversionContext) {
                    Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
                    if (isSlackBus(hades2Context, bus)) {
                        hades2Context.setSlackBus(bus);
                    }
                }
            }
        }
    }

    /**
     * The view chosen here must match the one used in isSlackBus, because the slack bus is found
     * by identity comparison.
     */
    private static Iterable<Bus> getBuses(ADNConversionContext context, VoltageLevel vl) {
        if (context.isWithCouplers()) {
            return vl.getBusBreakerView().getBuses();
        } else {
            return vl.getBusView().getBuses();
        }
    }

    private static boolean isSlackBus(Hades2ADNConversionContext context, Bus bus) {
        // All three conditions must hold: parameters present, slack reading requested, and the bus
        // in the main synchronous component; otherwise the bus is not the slack bus.
        if (context.getLoadFlowParameters() != null && context.getLoadFlowParameters().isReadSlackBus() && bus.isInMainSynchronousComponent()) {
            SlackTerminal slackTerminal = bus.getVoltageLevel().getExtension(SlackTerminal.class);
            if (slackTerminal != null) {
                Terminal terminal = slackTerminal.getTerminal();
                if (terminal != null) {
                    // The terminal's bus is taken from the same view the buses were enumerated in,
                    // so == compares objects from one view; a disconnected terminal gives null,
                    // which matches no bus.
                    Bus slackBus = context.isWithCouplers() ? terminal.getBusBreakerView().getBus() : terminal.getBusView().getBus();
                    return slackBus == bus;
                }
            }
        }
        return false;
    }

    static AdnNoeud create(AdnNetwork adnNetwork, ADNConversionContext context, String id, String voltageLevelId,
                           double nominalV, Country country, int numCC, double vmin, double vmax, double v, double angle) {
        // newInt allocates this node's number, whereas the voltage level and country numbers use
        // getInt and expect to be mapped already.
        int num = context.getMapper().newInt(ADNSubset.NOEUD, id);
        int posteNum = context.getMapper().getInt(ADNSubset.POSTE, voltageLevelId);
        int paysNum;
        if (country != null) {
            paysNum = context.getMapper().getInt(ADNSubset.PAYS, country.toString());
        } else {
            // Nodes without a country share a single country entry, which the first such node
            // registers in the mapper and adds to the network.
            if (!context.getMapper().isMapped(ADNSubset.PAYS, "")) {
                AdnPays pays = adnNetwork.getFactory().newPays(context.getMapper().newInt(ADNSubset.PAYS, ""), "", null);
                adnNetwork.addCountries(Collections.singletonList(pays));
            }
            paysNum = context.getMapper().getInt(ADNSubset.PAYS, "");
        }
        // IIDM numCC starts a 0 and ADN convention starts to 1
        int adjustedNumCC = numCC + 1;
        AdnNoeud noeudAdn = adnNetwork.getFactory().newNoeud(num, id, posteNum, paysNum, adjustedNumCC);
        float conversionRatio = ADNHelper.getVoltageConversionRatio(nominalV);
        // NaN limits are left unset on the node and are also skipped by the threshold step below.
        if (!Double.isNaN(vmin)) {
            noeudAdn.setLowVoltage(vmin * conversionRatio);
        }
        if (!Double.isNaN(vmax)) {
            noeudAdn.setHighVoltage(vmax * conversionRatio);
        }
        noeudAdn.setPrevision(false);
        // A NaN voltage becomes 100 and a NaN angle becomes 0; otherwise the angle is converted
        // from degrees to radians, so 180 gives about 3.1416.
        float noeudV = convert2NoeudV(v, nominalV);
        float ph = convert2Ph(angle);
        noeudAdn.setV(noeudV).setPh(ph);

        // Thresholds are added only for the non-NaN limits, using the same converted values as the
        // low and high voltages set above.
        if (hasSeuilInNoeud(vmin, vmax)) {
            if (!Double.isNaN(vmin)) {
                double vminAdn = vmin * conversionRatio;
                noeudAdn.addLowSeuil(vminAdn);
            }
            if (!Double.isNaN(vmax)) {
                double vmaxAdn = vmax * conversionRatio;
                noeudAdn.addHighSeuil(vmaxAdn);
            }
        }
        return noeudAdn;
    }

    private static float convert2NoeudV(double v, double nominalV) {
        return Double.isNaN(v) ? 100.f : ADNHelper.checkValue(v * ADNHelper.getVoltageConversionRatio(nominalV));
    }

    private static boolean hasSeuilInNoeud(double vmin, double vmax) {
        return !Double.isNaN(vmin) || !Double.isNaN(vmax);
    }

    private static float convert2Ph(double angle) {
        return Double.isNaN(angle) ? 0.f : ADNHelper.checkValue(Math.toRadians(angle));
    }

    private BusHelper() {
    }
}
