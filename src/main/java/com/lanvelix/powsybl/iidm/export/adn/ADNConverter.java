package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.reporter.Reporter;
import com.powsybl.iidm.network.Network;

import java.util.List;

/**
 * Exports a network to the ADN model. The context numbers the ADN elements; give its mapper to
 * ADNUpdater to write the computed values back into the network.
 */
public final class ADNConverter {

    /**
     * @param generatorsVoltageRegulatorSwitchedOff receives the ids of the generators whose voltage
     *                                              regulation the export switched off
     * @param batteriesVoltageRegulatorSwitchedOff  the same for batteries
     */
    public static AdnNetwork convert(Network network, ADNConversionContext context, List<String> generatorsVoltageRegulatorSwitchedOff,
                                     List<String> batteriesVoltageRegulatorSwitchedOff, Reporter reporter) {
        AdnNetwork adnNetwork = new AdnNetwork();
        // Substations and buses go first: the later helpers look up poste and node numbers in the
        // context's mapper, so those numbers must already exist.
        SubstationHelper.convert(network, adnNetwork, context);
        BusHelper.convert(network, adnNetwork, context);
        // Couplers only make sense with the bus-breaker view, where each switch is a coupler
        // between two nodes.
        if (context.isWithCouplers()) {
            CouplerHelper.convert(network, adnNetwork, context);
        }
        LoadHelper.convert(network, adnNetwork, context);
        // The two lists are filled in place by the generator and battery steps, so callers see
        // which regulations were switched off.
        GeneratorHelper.convert(network, adnNetwork, context, generatorsVoltageRegulatorSwitchedOff, reporter);
        BatteryHelper.convert(network, adnNetwork, context, batteriesVoltageRegulatorSwitchedOff, reporter);
        ShuntHelper.convert(network, adnNetwork, context);
        StaticVarCompensatorHelper.convert(network, adnNetwork, context);
        HvdcHelper.convert(network, adnNetwork, context);
        BranchHelper.convert(network, adnNetwork, context, reporter);
        DanglingLineHelper.convert(network, adnNetwork, context, reporter);
        return adnNetwork;
    }

    private ADNConverter() {
    }
}
