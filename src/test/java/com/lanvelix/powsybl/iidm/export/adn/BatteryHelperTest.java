/*
 * Checks that a Hades2 conversion context exports a battery as an ADN generator (GROUPE). The
 * exported generator carries the battery's voltage regulation, its short-circuit reactances and
 * its droop-based slack participation. A battery without a voltage regulation extension is
 * exported with regulation off and Vc 999999.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.lanvelix.powsybl.iidm.network.extensions.VoltageRegulation;
import com.lanvelix.powsybl.iidm.network.extensions.shortcircuits.BatteryShortCircuits;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Battery;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.extensions.ActivePowerControlAdder;
import com.powsybl.iidm.network.test.BatteryNetworkFactory;
import com.powsybl.loadflow.LoadFlowParameters;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BatteryHelperTest {

    @Test
    void exportsBatteryThroughGeneratorAdapter() {
        Network network = BatteryNetworkFactory.create();
        Battery battery = network.getBattery("BAT2");
        // The battery regulates locally at 410 kV, which becomes Vc = 410 × 100 / 400 = 102.5.
        battery.addExtension(VoltageRegulation.class, new VoltageRegulation<>(battery, true, battery.getTerminal(), 410));
        // Both values are scaled by 100 over 400 squared: 20 gives 0.0125 and 5 gives 0.003125.
        battery.addExtension(BatteryShortCircuits.class, new BatteryShortCircuits(battery, 20f, 5f));
        battery.newExtension(ActivePowerControlAdder.class).withParticipate(true).withDroop(5f).add();
        // The load-flow parameters passed to the context decide how slack participation is
        // exported for the battery.
        LoadFlowParameters parameters = new LoadFlowParameters().setDistributedSlack(true)
                .setBalanceType(LoadFlowParameters.BalanceType.PROPORTIONAL_TO_GENERATION_P_MAX);
        Hades2ADNConversionContext context = new Hades2ADNConversionContext(parameters, new StringToIntMapper<>(ADNSubset.class));
        AdnNetwork adn = ADNConverterTest.convert(network, context);

        AdnGroupe groupe = adn.getGenerator(context.getMapper().getInt(ADNSubset.GROUPE, "BAT2"));
        assertEquals(100f, groupe.getPc());
        assertTrue(groupe.isVoltageRegulationOn());
        assertFalse(groupe.isRemoteRegulation());
        assertEquals(410 * 100 / 400.0, groupe.getVc(), 1e-6);
        assertEquals(20 * 100 / (400.0 * 400), groupe.getXprimdValue(), 1e-9);
        assertEquals(5 * 100 / (400.0 * 400), groupe.getTfogrpX(), 1e-9);
        assertTrue(groupe.isCompensator());
        assertEquals(5f, groupe.getCompensatorStatis());
        // maxP 200 MW over the droop of 5
        assertEquals(40f, groupe.getCompensatorCoeff(), 1e-6);

        // BAT has none of the extensions added above.
        AdnGroupe withoutRegulation = adn.getGenerator(context.getMapper().getInt(ADNSubset.GROUPE, "BAT"));
        assertFalse(withoutRegulation.isVoltageRegulationOn());
        assertEquals(999999, withoutRegulation.getVc());
    }
}
