/*
 * Tests network conversion to ADN end to end: a merged sample with every element kind, bus-breaker
 * switches as couplers including a round trip through ADNUpdater, the solver load-flow context,
 * the short-circuit context, and BranchHelper's number lookups. Each test builds a network,
 * converts it, then finds ADN elements by the numbers the context's mapper gave to network ids.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.ReporterModel;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Switch;
import com.powsybl.iidm.network.ThreeWindingsTransformer;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.iidm.network.extensions.GeneratorShortCircuitAdder;
import com.powsybl.iidm.network.extensions.SlackTerminal;
import com.powsybl.iidm.network.test.BatteryNetworkFactory;
import com.powsybl.iidm.network.test.DanglingLineNetworkFactory;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.iidm.network.test.FourSubstationsNodeBreakerFactory;
import com.powsybl.iidm.network.test.ThreeWindingsTransformerNetworkFactory;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.shortcircuit.ShortCircuitParameters;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ADNConverterTest {

    /**
     * The figure expected wherever the converter writes no value, as for imapEx and the reactance
     * of a disconnected generator below.
     */
    private static final float NO_VALUE = 999999f;

    /**
     * Buses, generators, batteries, loads, a shunt, a static var compensator, lines, a 2-winding
     * transformer with ratio and phase tap changers, a 3-winding one, a dangling line, and VSC and
     * LCC HVDC lines.
     */
    static Network createNetwork() {
        // Four node-breaker substations, merged with the three-winding transformer, dangling line
        // and battery samples.
        Network network = FourSubstationsNodeBreakerFactory.create();
        network.merge(ThreeWindingsTransformerNetworkFactory.create(), DanglingLineNetworkFactory.create(), BatteryNetworkFactory.create());
        addRatioTapChanger(network.getTwoWindingsTransformer("TWT"));
        return network;
    }

    /**
     * Taps -1 to 1, regulating the voltage of side 1.
     */
    static void addRatioTapChanger(TwoWindingsTransformer twt) {
        // Three steps with rho 0.95, 1 and 1.05 and no impedance change. Tap 0 is the middle step,
        // because the low tap is -1.
        twt.newRatioTapChanger().setLowTapPosition(-1).setTapPosition(0)
                .setLoadTapChangingCapabilities(true).setRegulating(true).setTargetV(230).setTargetDeadband(1).setRegulationTerminal(twt.getTerminal1())
                .beginStep().setRho(0.95).setR(0).setX(0).setG(0).setB(0).endStep()
                .beginStep().setRho(1).setR(0).setX(0).setG(0).setB(0).endStep()
                .beginStep().setRho(1.05).setR(0).setX(0).setG(0).setB(0).endStep()
                .add();
    }

    static AdnNetwork convert(Network network, ADNConversionContext context) {
        // The two lists are fresh and then dropped, and the reporter discards reports, for tests
        // that check neither.
        return ADNConverter.convert(network, context, new ArrayList<>(), new ArrayList<>(), Reporter.NO_OP);
    }

    private static Hades2ADNConversionContext hades2Context(LoadFlowParameters parameters) {
        // Each call gets a new mapper, so numbers from one context cannot be used to look up
        // elements of another.
        return new Hades2ADNConversionContext(parameters, new StringToIntMapper<>(ADNSubset.class));
    }

    private static int num(ADNConversionContext context, ADNSubset subset, String id) {
        // Looks up a number the conversion already gave to that id.
        return context.getMapper().getInt(subset, id);
    }

    @Test
    void exportsEveryKindOfElement() {
        Network network = createNetwork();
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = convert(network, context);

        // Expected counts in the order listed. For example, 13 substations means one per voltage
        // level, and 0 couplers because the default context does not convert switches.
        assertEquals(Arrays.asList(2, 13, 13, 0, 9, 5, 4, 1, 10, 10, 1, 1, 2, 2, 1, 1),
                Arrays.asList(adn.getCountries().size(), adn.getSubstations().size(), adn.getBuses().size(), adn.getCouplages().size(),
                        adn.getQuads().size(), adn.getLois().size(), adn.getRegleurs().size(), adn.getDephaseurs().size(),
                        adn.getGenerators().size(), adn.getLoads().size(), adn.getShunts().size(), adn.getCsprs().size(),
                        adn.getVscStations().size(), adn.getLccStations().size(), adn.getVscs().size(), adn.getLccs().size()));

        AdnNoeud noeud = adn.getBus(num(context, ADNSubset.NOEUD, "S2VL1_0"));
        // V is a percentage of the nominal voltage. The angle is in radians, so 0.7347 degrees is
        // expected through Math.toRadians.
        assertEquals(102.21175, noeud.getV(), 1e-4);
        assertEquals(Math.toRadians(0.7347), noeud.getPh(), 1e-6);
        assertEquals(100, adn.getBus(num(context, ADNSubset.NOEUD, "3WT")).getV());

        AdnGroupe gh1 = adn.getGenerator(num(context, ADNSubset.GROUPE, "GH1"));
        assertEquals(85.357, gh1.getP(), 1e-4);
        assertEquals(512.0814, gh1.getQ(), 1e-4);
        assertEquals(100, gh1.getVc(), 1e-6);
        assertEquals(num(context, ADNSubset.NOEUD, "S1VL2_0"), gh1.getNoeudNum());
        assertEquals(100, adn.getGenerator(num(context, ADNSubset.GROUPE, "BAT2")).getPc());

        AdnConso ld1 = adn.getLoad(num(context, ADNSubset.CONSO, "LD1"));
        // A plain context puts the whole load in the fixed part.
        assertEquals(80, ld1.getPeFixe());
        assertEquals(0, ld1.getPeAff());

        AdnShunt shunt = adn.getShunt(num(context, ADNSubset.MCS, "SHUNT"));
        assertEquals(-1920, shunt.getQ());
        // The section B of -0.012 times the admittance ratio of 1600 gives -19.2.
        assertEquals(-0.012 * 1600, shunt.getCalculatedB(), 1e-9);
        AdnCspr cspr = adn.getCspr(num(context, ADNSubset.CSPR, "SVC"));
        assertEquals(12.5415, cspr.getQ(), 1e-4);
        assertEquals(100, cspr.getVimp(), 1e-6);
        assertTrue(cspr.isOnEtatMarche());

        AdnVsc vsc = adn.getVsc(num(context, ADNSubset.VSC, "HVDC1"));
        assertEquals(HvdcHelper.P_IMPOSEE, vsc.getModePilotageP());
        assertEquals(10, vsc.getP0());
        assertEquals(num(context, ADNSubset.STATION_VSC, "VSC2"), vsc.getStationNum2());
        // Station Q is the terminal's value taken as is, so the tolerance is 1e-9.
        assertEquals(-512.0814, adn.getVscStation(vsc.getStationNum1()).getQ(), 1e-9);
        assertEquals(80.88, adn.getLccStation(num(context, ADNSubset.STATION_LCC, "LCC1")).getP(), 1e-9);

        AdnQuad line = adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "LINE_S3S4"));
        assertEquals("LIGNE", line.getType());
        assertEquals(240.0036, line.getP1(), 1e-4);
        assertEquals(931 * 4, line.getImapOr(), 1e-3);
        assertEquals(931 * 4, line.getImapEx(), 1e-3);
        // 0.01 Ω over the ratio of 1600, as RxgbConversion divides r.
        assertEquals(0.01 / 1600, line.getResistance(), 1e-9);
        // A transformer with both ratio and phase changers is typed TDREGLEUR. A three-winding leg
        // is typed REGLEUR, with its side 2 on the star node named after the transformer.
        assertEquals("TDREGLEUR", adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "TWT")).getType());
        AdnQuad leg1 = adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "3WT_1"));
        assertEquals("REGLEUR", leg1.getType());
        assertEquals(num(context, ADNSubset.NOEUD, "3WT"), leg1.getNoeudNum2());

        // The dangling line becomes a branch to its own node carrying P2 = -50, plus a 50
        // consumption in the fixed part.
        AdnQuad dl = adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "DL"));
        assertEquals(num(context, ADNSubset.NOEUD, "DL"), dl.getNoeudNum2());
        assertEquals(-50, dl.getP2());
        assertEquals(50, adn.getLoad(num(context, ADNSubset.CONSO, "DL")).getPeFixe());
    }

    @Test
    void exportsBusBreakerSwitchesAsCouplers() {
        Network network = FourSubstationsNodeBreakerFactory.create();
        VoltageLevel.BusBreakerView view = network.getVoltageLevel("S1VL2").getBusBreakerView();
        Switch sw = view.getSwitches().iterator().next();
        sw.setOpen(true);
        ADNConversionContext context = new ADNConversionContext().setWithCouplers(true);
        AdnNetwork adn = convert(network, context);

        // With couplers there is one ADN node per bus of the bus-breaker view.
        assertEquals(network.getBusBreakerView().getBusStream().count(), adn.getBuses().size());
        assertEquals(24, adn.getCouplages().size());
        AdnCouplage couplage = adn.getCouplage(num(context, ADNSubset.COUPLAGE, sw.getId()));
        assertEquals(0, couplage.getPosition());
        assertEquals(num(context, ADNSubset.NOEUD, view.getBus1(sw.getId()).getId()), couplage.getNoeudNum1());
        assertEquals(num(context, ADNSubset.NOEUD, view.getBus2(sw.getId()).getId()), couplage.getNoeudNum2());
        // One switch was opened, so 23 of the 24 couplers are at position 1.
        assertEquals(23, adn.getCouplages().stream().filter(c -> c.getPosition() == 1).count());

        String busId = view.getBus1(sw.getId()).getId();
        adn.getBus(num(context, ADNSubset.NOEUD, busId)).setV(101);
        new ADNUpdater(network, context.getMapper(), true).update(adn);
        // ADNUpdater turns the percentage back into kV: 101 % of 400 kV is 404 kV.
        assertEquals(404, view.getBus(busId).getV(), 1e-4);
    }

    @Test
    void exportsForTheSolverLoadFlow() {
        Network network = EurostagTutorialExample1Factory.createWithFixedCurrentLimits();
        Generator gen = network.getGenerator("GEN");
        gen.setMaxP(800).setRegulatingTerminal(network.getLoad("LOAD").getTerminal());
        gen.newMinMaxReactiveLimits().setMinQ(0).setMaxQ(0.5).add();
        network.getLine("NHV1_NHV2_2").setR(0).setX(0.01);
        // The slack terminal is read because setReadSlackBus is true, and the tests expect it on
        // the context afterwards.
        SlackTerminal.attach(network.getBusView().getBus("VLHV1_0"));
        // Lines between 300 and 400 kV get a permanent reduction of 0.9, and temporaries of up to
        // 600 s get 0.8.
        ADNLoadFlowParameters adnParameters = new ADNLoadFlowParameters().setLimitReductions(Collections.singletonList(
                new ADNLimitReductionsParameters().setMinVoltage(300).setMaxVoltage(400).setPermanent(0.9f)
                        .setTemporaries(Collections.singletonList(new ADNTemporaryLimitParameters().setMaxDuration(600).setReduction(0.8f)))));
        LoadFlowParameters parameters = new LoadFlowParameters().setReadSlackBus(true).setDistributedSlack(true)
                .setBalanceType(LoadFlowParameters.BalanceType.PROPORTIONAL_TO_GENERATION_P_MAX);
        parameters.addExtension(ADNLoadFlowParameters.class, adnParameters);
        Hades2ADNConversionContext context = hades2Context(parameters);
        List<String> switchedOff = new ArrayList<>();
        ReporterModel reporter = new ReporterModel("test", "test");
        AdnNetwork adn = ADNConverter.convert(network, context, switchedOff, new ArrayList<>(), reporter);

        assertEquals("VLHV1_0", context.getSlackBus().getId());
        AdnGroupe groupe = adn.getGenerator(num(context, ADNSubset.GROUPE, "GEN"));
        assertTrue(groupe.isCompensator());
        assertEquals(200, groupe.getCompensatorCoeff());
        assertEquals(Collections.singletonList("GEN"), switchedOff);
        assertFalse(groupe.isVoltageRegulationOn());
        AdnRemoteGroup<?> remoteGroup = adn.getRemoteGroup(groupe.getNum());
        // The regulation is keyed by the string form of the regulated node's number, and the
        // expected share is -1.
        assertEquals(num(context, ADNSubset.REGULATION, Integer.toString(num(context, ADNSubset.NOEUD, "VLLOAD_0"))), remoteGroup.getNumReg());
        assertEquals(-1f, remoteGroup.getQPourcent());
        assertEquals(600, adn.getLoad(num(context, ADNSubset.CONSO, "LOAD")).getPeFixe());

        // 500 A on side 1; on side 2, 1100 A with temporary limits of 1200 A for 600 s, 1500 A for 60 s, and 0 s
        AdnQuad quad = adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "NHV1_NHV2_1"));
        // 500 × 3.8 × 0.9 = 1710.
        assertEquals(500 * 3.8f * 0.9f, quad.getImapOr(), 1e-3);
        assertEquals(NO_VALUE, quad.getImapEx());
        AdnQuad.CurrentLimit permanent = quad.getCurrentLimits(1).get(0);
        // The permanent limit carries Integer.MAX_VALUE as its duration, 1900 as its value and
        // 1710 as its model value.
        assertEquals(Arrays.asList(500 * 3.8f, 500 * 3.8f * 0.9f, (float) Integer.MAX_VALUE),
                Arrays.asList(permanent.getValue(), permanent.getModelValue(), (float) permanent.getDuration()));
        List<AdnQuad.CurrentLimit> limits = quad.getCurrentLimits(2);
        assertEquals(3, limits.size());
        // Index 1 holds 1200 × 3.8 = 4560, reduced by 0.8 to 3648.
        assertEquals(Arrays.asList(1200 * 3.8f, 1200 * 3.8f * 0.8f, 60f),
                Arrays.asList(limits.get(1).getValue(), limits.get(1).getModelValue(), (float) limits.get(1).getDuration()));
        // The line was given x = 0.01 and r = 0, which falls under the minimum per unit, so x is
        // raised and the minimumReactance report appears among the sub-reporters.
        assertEquals(ADNLoadFlowParameters.DEFAULT_MINIMUM_REACTANCE_PER_UNIT,
                adn.getQuad(num(context, ADNSubset.QUADRIPOLE, "NHV1_NHV2_2")).getReactance(), 1e-9);
        assertTrue(reporter.getSubReporters().stream().flatMap(r -> r.getReports().stream()).anyMatch(r -> r.getReportKey().equals("minimumReactance")));

        parameters.setBalanceType(LoadFlowParameters.BalanceType.PROPORTIONAL_TO_LOAD);
        // A new context and mapper are needed, so later lookups use loadContext. Under load
        // balance LOAD's 600 moves to the affected part and GEN is no longer a compensator.
        Hades2ADNConversionContext loadContext = hades2Context(parameters);
        adn = convert(network, loadContext);
        AdnConso load = adn.getLoad(num(loadContext, ADNSubset.CONSO, "LOAD"));
        assertEquals(600, load.getPeAff());
        assertEquals(0, load.getPeFixe());
        assertFalse(adn.getGenerator(num(loadContext, ADNSubset.GROUPE, "GEN")).isCompensator());
    }

    @Test
    void exportsForShortCircuitStudies() {
        Network network = EurostagTutorialExample1Factory.createWithMoreGenerators();
        network.getGenerator("GEN").newExtension(GeneratorShortCircuitAdder.class)
                .withDirectTransX(20).withDirectSubtransX(10).withStepUpTransformerX(5).add();
        network.getGenerator("GEN2").getTerminal().disconnect();
        CourcircAdnConversionContext context = new CourcircAdnConversionContext(new ShortCircuitParameters().setSubTransStudy(true),
                new StringToIntMapper<>(ADNSubset.class));
        AdnNetwork adn = convert(network, context);

        AdnGroupe gen = adn.getGenerator(num(context, ADNSubset.GROUPE, "GEN"));
        // 10 × 100 / 24² = 1000 / 576 ≈ 1.7361 pu. The step-up X of 5 gives ≈ 0.8681.
        assertEquals(10 * 100 / (24.0 * 24), gen.getXprimdValue(), 1e-6);
        assertEquals(5 * 100 / (24.0 * 24), gen.getTfogrpX(), 1e-6);
        // A setpoint of 24.5 kV on a 24 kV nominal gives ≈ 102.083 %.
        assertEquals(24.5 / 24 * 100, gen.getVc(), 1e-4);
        AdnGroupe gen2 = adn.getGenerator(num(context, ADNSubset.GROUPE, "GEN2"));
        // The disconnected GEN2 keeps 100 % and gets the no-value reactance.
        assertFalse(gen2.isConnected());
        assertEquals(100, gen2.getVc());
        assertEquals(999999, gen2.getXprimdValue());
    }

    @Test
    void getsTheAdnNumberOfBranchesAndLegs() {
        Network network = createNetwork();
        // With zero r and x, NHV1_NHV2_2 is exported as a NON_IMPEDANT coupler. getBranchNum then
        // gives a coupler number, whose node 2 matches that of the parallel line NHV1_NHV2_1.
        network.getLine("NHV1_NHV2_2").setR(0).setX(0);
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = convert(network, context);

        assertEquals("LINE_S3S4", adn.getQuad(BranchHelper.getBranchNum(context, network.getLine("LINE_S3S4"))).getName());
        AdnCouplage couplage = adn.getCouplage(BranchHelper.getBranchNum(context, network.getLine("NHV1_NHV2_2")));
        assertEquals("NON_IMPEDANT", couplage.getType());
        assertEquals(adn.getQuad(BranchHelper.getBranchNum(context, network.getLine("NHV1_NHV2_1"))).getNoeudNum2(), couplage.getNoeudNum2());
        ThreeWindingsTransformer twt = network.getThreeWindingsTransformer("3WT");
        // Each leg of a three-winding transformer is a branch named after the transformer with the
        // suffix _1, _2 or _3.
        assertEquals("3WT_1", adn.getQuad(BranchHelper.getLeg1Num(context, twt)).getName());
        assertEquals("3WT_2", adn.getQuad(BranchHelper.getLeg2Num(context, twt)).getName());
        assertEquals("3WT_3", adn.getQuad(BranchHelper.getLeg3Num(context, twt)).getName());
        assertEquals("DL", adn.getQuad(BranchHelper.getDanglingLineNum(context, network.getDanglingLine("DL"))).getName());
    }
}
