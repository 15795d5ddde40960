/*
 * Checks that ADNUpdater writes values held in an AdnNetwork back into the IIDM network it was
 * exported from. It uses the mapper filled during conversion to find each equipment's ADN number.
 * One test exports an unchanged network, updates it straight back, and compares before and after
 * snapshots of bus, terminal, tap and shunt values. The other tests set values on ADN objects the
 * way a solver would and check what lands in the network, both with plain update and with
 * update(adn, true), which also changes targets and tap positions marked for estimation.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.lanvelix.powsybl.iidm.network.extensions.cvg.StandbyAutomaton;
import com.powsybl.commons.PowsyblException;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.PhaseTapChanger;
import com.powsybl.iidm.network.ShuntCompensator;
import com.powsybl.iidm.network.StaticVarCompensator;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.extensions.HvdcAngleDroopActivePowerControl;
import com.powsybl.iidm.network.extensions.HvdcAngleDroopActivePowerControlAdder;
import com.powsybl.iidm.network.extensions.TwoWindingsTransformerToBeEstimatedAdder;
import com.powsybl.iidm.network.test.FourSubstationsNodeBreakerFactory;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class ADNUpdaterTest {

    /**
     * Builds a sorted map keyed by equipment id plus a suffix, so two snapshots can be compared
     * key by key. Terminals are numbered by their index in the connectable. This relies on each
     * two-winding transformer having both a ratio and a phase tap changer.
     */
    private static Map<String, Double> state(Network network) {
        Map<String, Double> state = new TreeMap<>();
        for (Bus bus : network.getBusView().getBuses()) {
            state.put(bus.getId() + " v", bus.getV());
            state.put(bus.getId() + " angle", bus.getAngle());
        }
        network.getConnectableStream().forEach(c -> {
            List<? extends Terminal> terminals = c.getTerminals();
            for (int i = 0; i < terminals.size(); i++) {
                state.put(c.getId() + " p" + i, terminals.get(i).getP());
                state.put(c.getId() + " q" + i, terminals.get(i).getQ());
            }
        });
        network.getTwoWindingsTransformerStream().forEach(t -> {
            state.put(t.getId() + " rtc", (double) t.getRatioTapChanger().getTapPosition());
            state.put(t.getId() + " ptc", (double) t.getPhaseTapChanger().getTapPosition());
        });
        network.getThreeWindingsTransformerStream().forEach(t -> t.getLegStream()
                .filter(leg -> leg.getRatioTapChanger() != null)
                .forEach(leg -> state.put(t.getId() + leg.getRatedU() + " rtc", (double) leg.getRatioTapChanger().getTapPosition())));
        network.getShuntCompensatorStream().forEach(sc -> state.put(sc.getId() + " section", (double) sc.getSectionCount()));
        return state;
    }

    @Test
    void exportThenUpdateGivesTheNetworkBack() {
        Network network = ADNConverterTest.createNetwork();
        Map<String, Double> before = state(network);
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);
        // Plain update, with no estimation flag, is used here, so only computed values are written
        // back.
        new ADNUpdater(network, context.getMapper()).update(adn);

        Map<String, Double> after = state(network);
        before.forEach((key, value) -> {
            // Only values that were set before the update are compared; keys that were NaN are
            // ignored whatever the update writes.
            if (!Double.isNaN(value)) {
                // The tolerance is relative, with a floor: 1e-4 times the magnitude, but at least
                // 1e-4. For example, 404 kV may differ by up to 0.0404.
                assertEquals(value, after.get(key), 1e-4 * Math.max(1, Math.abs(value)), key);
            }
        });
    }

    private static int num(ADNConversionContext context, ADNSubset subset, String id) {
        return context.getMapper().getInt(subset, id);
    }

    @Test
    void writesTheComputedValues() {
        Network network = ADNConverterTest.createNetwork();
        StaticVarCompensator svc = network.getStaticVarCompensator("SVC");
        svc.addExtension(StandbyAutomaton.class, new StandbyAutomaton(svc, true));
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);
        // A compensator marked as on standby is exported as not running.
        assertFalse(adn.getCspr(num(context, ADNSubset.CSPR, "SVC")).isOnEtatMarche());

        // what the solver writes
        adn.getBus(num(context, ADNSubset.NOEUD, "S2VL1_0")).setV(101).setPh(0.01f);
        // A dangling line has no IIDM bus for its far end, so its voltage is stored as the string
        // property "v".
        adn.getBus(num(context, ADNSubset.NOEUD, "DL")).setV(99).setPh(-0.02f);
        // ADN production is positive, while the IIDM terminal takes the opposite sign, so the
        // checks below expect -90 and -20.
        adn.getGenerator(num(context, ADNSubset.GROUPE, "GH1")).setP(90).setQ(20);
        adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "LINE_S3S4")).setP1(100).setQ1(5).setP2(-99).setQ2(-4);
        // The load's terminal P is the sum of the fixed part and the PeAff part: 70 + 5 = 75.
        adn.getLoad(num(context, ADNSubset.CONSO, "LD1")).setPeFixe(70).setPeAff(5);
        adn.getRegleur(num(context, ADNSubset.REGLEUR, "TWT")).setPlot(2);
        adn.getDephaseur(num(context, ADNSubset.DEPHASEUR, "TWT")).setPlot(3);
        adn.getRegleur(num(context, ADNSubset.REGLEUR, "3WT_2")).setPlot(5);
        ShuntCompensator shunt = network.getShuntCompensator("SHUNT");
        // The computed susceptance is built from section 0's B, and the expected result is a
        // section count of 0 and a terminal Q of -12.
        adn.getShunt(num(context, ADNSubset.MCS, "SHUNT")).setQ(12).setCalculatedB(shunt.getB(0) * 1600);
        adn.getCspr(num(context, ADNSubset.CSPR, "SVC")).setOnEtatMarche(true).setVimp(98).setQ(30);
        // The leg's tap is read before the update, so the check can show that plot 5 was not
        // applied to it.
        int rtc3Tap = network.getThreeWindingsTransformer("3WT").getLeg2().getRatioTapChanger().getTapPosition();
        // The setpoint is read before the update to show that running without estimation leaves it
        // unchanged.
        double voltageSetpoint = svc.getVoltageSetpoint();
        new ADNUpdater(network, context.getMapper()).update(adn);

        Bus bus = network.getBusView().getBus("S2VL1_0");
        assertEquals(404, bus.getV(), 1e-4);
        assertEquals(Math.toDegrees(0.01), bus.getAngle(), 1e-4);
        assertEquals(Float.toString(99f), network.getDanglingLine("DL").getProperty("v"));
        Terminal gh1 = network.getGenerator("GH1").getTerminal();
        assertEquals(-90, gh1.getP());
        assertEquals(-20, gh1.getQ());
        Terminal line = network.getLine("LINE_S3S4").getTerminal2();
        assertEquals(-99, line.getP());
        assertEquals(-4, line.getQ());
        assertEquals(75, network.getLoad("LD1").getTerminal().getP());
        TwoWindingsTransformer twt = network.getTwoWindingsTransformer("TWT");
        assertEquals(1, twt.getRatioTapChanger().getTapPosition());
        assertEquals(3, twt.getPhaseTapChanger().getTapPosition());
        assertEquals(rtc3Tap, network.getThreeWindingsTransformer("3WT").getLeg2().getRatioTapChanger().getTapPosition());
        assertEquals(0, shunt.getSectionCount());
        assertEquals(-12, shunt.getTerminal().getQ());
        assertEquals(-30, svc.getTerminal().getQ());
        // the standby state and the setpoint change only after an estimation
        assertTrue(svc.getExtension(StandbyAutomaton.class).isStandby());
        assertEquals(voltageSetpoint, svc.getVoltageSetpoint());
    }

    @Test
    void updatesTargetsAfterEstimation() {
        Network network = FourSubstationsNodeBreakerFactory.create();
        TwoWindingsTransformer twt = network.getTwoWindingsTransformer("TWT");
        PhaseTapChanger ptc = twt.getPhaseTapChanger();
        ADNConverterTest.addRatioTapChanger(twt);
        StaticVarCompensator svc = network.getStaticVarCompensator("SVC");
        // The compensator is put in reactive power mode, so the update with estimation sets its
        // reactive setpoint from the ADN Q with the sign flipped (30 becomes -30).
        svc.setReactivePowerSetpoint(5).setRegulationMode(StaticVarCompensator.RegulationMode.REACTIVE_POWER);
        svc.addExtension(StandbyAutomaton.class, new StandbyAutomaton(svc, true));
        HvdcLine hvdc1 = network.getHvdcLine("HVDC1");
        // The angle-droop extension makes HVDC1 export in AC emulation mode, as the next assertion
        // checks.
        hvdc1.newExtension(HvdcAngleDroopActivePowerControlAdder.class).withP0(20).withDroop(1).withEnabled(true).add();
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);
        assertEquals(HvdcHelper.AC_EMULATION, adn.getVsc(num(context, ADNSubset.VSC, "HVDC1")).getModePilotageP());

        // 101 % on this bus becomes GH1's target voltage of 404 kV after the update.
        adn.getBus(num(context, ADNSubset.NOEUD, "S1VL2_0")).setV(101);
        adn.getGenerator(num(context, ADNSubset.GROUPE, "GH1")).setP(90).setQ(20);
        adn.getGenerator(num(context, ADNSubset.GROUPE, "GTH1")).setP(95).setQ(30);
        adn.getLoad(num(context, ADNSubset.CONSO, "LD1")).setPeFixe(70).setQeFixe(8);
        adn.getVsc(num(context, ADNSubset.VSC, "HVDC1")).setP0(50);
        adn.getDephaseur(num(context, ADNSubset.DEPHASEUR, "TWT")).setPlot(3);
        adn.getRegleur(num(context, ADNSubset.REGLEUR, "TWT")).setPlot(2);
        adn.getCspr(num(context, ADNSubset.CSPR, "SVC")).setOnEtatMarche(true).setVimp(98).setQ(30);
        // With true, targets are updated as well: generator and load setpoints, the shunt and
        // compensator targets, and the HVDC droop P0.
        new ADNUpdater(network, context.getMapper()).update(adn, true);

        Generator gh1 = network.getGenerator("GH1");
        assertEquals(90, gh1.getTargetP());
        assertEquals(404, gh1.getTargetV(), 1e-4);
        Generator gth1 = network.getGenerator("GTH1");
        assertEquals(95, gth1.getTargetP());
        assertEquals(30, gth1.getTargetQ());
        assertEquals(70, network.getLoad("LD1").getP0());
        assertEquals(8, network.getLoad("LD1").getQ0());
        ShuntCompensator shunt = network.getShuntCompensator("SHUNT");
        // The shunt's target voltage is taken from its regulating bus voltage, with a zero
        // deadband.
        assertEquals(shunt.getRegulatingTerminal().getBusView().getBus().getV(), shunt.getTargetV());
        assertEquals(0, shunt.getTargetDeadband());
        assertEquals(-30, svc.getReactivePowerSetpoint());
        assertFalse(svc.getExtension(StandbyAutomaton.class).isStandby());
        // The compensator is running, so standby is cleared, and Vimp 98 % becomes a 392 kV
        // voltage setpoint.
        assertEquals(392, svc.getVoltageSetpoint(), 1e-4);
        assertEquals(50, hvdc1.getExtension(HvdcAngleDroopActivePowerControl.class).getP0());
        assertEquals(hvdc1.getConverterStation1().getTerminal().getP(), hvdc1.getActivePowerSetpoint(), 1e-4);
        // Without the to-be-estimated extension, plot 3 is not applied and the phase tap goes to
        // 16.
        assertEquals(16, ptc.getTapPosition()); // the neutral tap

        // Once both tap changers are flagged as to be estimated, the plots are applied. The ratio
        // tap changer's target voltage becomes the side 1 bus voltage.
        twt.newExtension(TwoWindingsTransformerToBeEstimatedAdder.class).withRatioTapChangerStatus(true).withPhaseTapChangerStatus(true).add();
        new ADNUpdater(network, context.getMapper()).update(adn, true);
        assertEquals(3, ptc.getTapPosition());
        assertEquals(1, twt.getRatioTapChanger().getTapPosition());
        assertEquals(twt.getTerminal1().getBusView().getBus().getV(), twt.getRatioTapChanger().getTargetV());

        // Setting this station's P to -5 makes the estimation update fail with a PowsyblException.
        adn.getVscStation(num(context, ADNSubset.STATION_VSC, "VSC1")).setP(-5);
        assertThrows(PowsyblException.class, () -> new ADNUpdater(network, context.getMapper()).update(adn, true));
    }
}
