/*
 * Checks how branches are exported to ADN quadripoles. It covers the type chosen for lines,
 * two-winding transformers, three-winding legs and phase shifters, and the fixed ratio (rfix) put
 * on a regleur. It also covers the steps of a tap-changer law and the regulation mode, setpoint
 * and tap plot exported for ratio and phase tap changers. Each case converts a standard IIDM
 * example network, changes it, and converts again with a new context.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.PhaseTapChanger;
import com.powsybl.iidm.network.RatioTapChanger;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.ValidationLevel;
import com.powsybl.iidm.network.test.EurostagTutorialExample1Factory;
import com.powsybl.iidm.network.test.PhaseShifterTestCaseFactory;
import com.powsybl.iidm.network.test.ThreeWindingsTransformerNetworkFactory;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BranchHelperTest {

    /**
     * Finds the quad through its QUADRIPOLE number in the context's mapper. The regleur helper
     * then follows the quad's regleur number.
     */
    private static AdnQuad quad(AdnNetwork adn, ADNConversionContext context, String id) {
        return adn.getQuad(context.getMapper().getInt(ADNSubset.QUADRIPOLE, id));
    }

    private static AdnRegleur regleur(AdnNetwork adn, ADNConversionContext context, String id) {
        return adn.getRegleur(quad(adn, context, id).getRegleurNum());
    }

    @Test
    void typesQuadsAndSetsFixedRatios() {
        Network network = EurostagTutorialExample1Factory.create();
        // This line joins the 24 kV and 380 kV levels, so it is exported as a REGLEUR with rfix
        // 24/380.
        network.newLine().setId("NGEN_NHV1_LINE").setVoltageLevel1("VLGEN").setBus1("NGEN").setConnectableBus1("NGEN")
                .setVoltageLevel2("VLHV1").setBus2("NHV1").setConnectableBus2("NHV1")
                .setR(1).setX(10).setG1(0).setB1(0).setG2(0).setB2(0).add();
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);

        AdnQuad line = quad(adn, context, "NHV1_NHV2_1");
        assertEquals("LIGNE", line.getType());
        // A line between equal nominal voltages is a LIGNE with regleur number 0.
        assertEquals(0, line.getRegleurNum());

        TwoWindingsTransformer ngen = network.getTwoWindingsTransformer("NGEN_NHV1");
        assertEquals("REGLEUR", quad(adn, context, "NGEN_NHV1").getType());
        AdnRegleur fixed = regleur(adn, context, "NGEN_NHV1");
        // rfix divides each side's rated voltage by that side's nominal voltage, then takes side 2
        // over side 1.
        assertEquals((float) ((ngen.getRatedU2() / 380) / (ngen.getRatedU1() / 24)), fixed.getRfix(), 1e-6);
        assertEquals("HORS_REGLAGE", fixed.getRegMode());
        // A fixed-ratio regleur is HORS_REGLAGE with Vc 999999 and a one-step law whose rho is 1.
        assertEquals(999999f, fixed.getVc());
        AdnLoi loi = adn.getLoi(fixed.getRegLoi());
        assertEquals(1, loi.getNbSteps());
        assertEquals(1, loi.getSteps().size());
        assertEquals(1f, loi.getSteps().get(0).getRho());

        assertEquals("REGLEUR", quad(adn, context, "NHV2_NLOAD").getType());

        assertEquals("REGLEUR", quad(adn, context, "NGEN_NHV1_LINE").getType());
        assertEquals(24f / 380, regleur(adn, context, "NGEN_NHV1_LINE").getRfix(), 1e-7);

        // 132 kV on every side: rfix is 1, but a leg always gets a fixed ratio regleur
        ADNConversionContext context3w = new ADNConversionContext();
        AdnNetwork adn3w = ADNConverterTest.convert(ThreeWindingsTransformerNetworkFactory.create(), context3w);
        assertEquals("REGLEUR", quad(adn3w, context3w, "3WT_1").getType());
        assertEquals(1f, regleur(adn3w, context3w, "3WT_1").getRfix());

        // PS1: 380 kV rated and nominal voltages on both sides
        Network psNetwork = PhaseShifterTestCaseFactory.create();
        ADNConversionContext psContext = new ADNConversionContext();
        AdnQuad ps = quad(ADNConverterTest.convert(psNetwork, psContext), psContext, "PS1");
        // With rated voltages equal to nominal voltages, PS1 is a plain TD with no regleur, only a
        // dephaseur.
        assertEquals("TD", ps.getType());
        assertEquals(0, ps.getRegleurNum());
        assertNotEquals(0, ps.getDephaseurNum());

        // A 400 kV rated voltage on the 380 kV side gives rfix 400/380, and the quad becomes
        // TDREGLEUR.
        psNetwork.getTwoWindingsTransformer("PS1").setRatedU2(400);
        psContext = new ADNConversionContext();
        AdnNetwork psAdn = ADNConverterTest.convert(psNetwork, psContext);
        assertEquals("TDREGLEUR", quad(psAdn, psContext, "PS1").getType());
        assertEquals(400f / 380, regleur(psAdn, psContext, "PS1").getRfix(), 1e-6);
    }

    @Test
    void exportsRatioTapChangerLawAndRegulation() {
        Network network = EurostagTutorialExample1Factory.create();
        TwoWindingsTransformer twt = network.getTwoWindingsTransformer("NHV2_NLOAD");
        RatioTapChanger rtc = twt.getRatioTapChanger();
        // The step's R and X are percent corrections, -10 and +20.
        rtc.getStep(0).setR(-10).setX(20);
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);

        AdnRegleur regleur = regleur(adn, context, "NHV2_NLOAD");
        List<AdnLoi.Step> steps = adn.getLoi(regleur.getRegLoi()).getSteps();
        assertEquals(3, steps.size());
        assertEquals((float) rtc.getStep(0).getRho(), steps.get(0).getRho());
        assertEquals((float) rtc.getStep(2).getRho(), steps.get(2).getRho());
        // per unit on the 150 kV side 2, then scaled by the step's -10 % on r and +20 % on x
        double r = twt.getR() / 225 * 0.9;
        double x = twt.getX() / 225 * 1.2;
        assertEquals(Math.hypot(r, x), steps.get(0).getZ(), 1e-6);
        assertEquals(Math.atan2(r, x), steps.get(0).getLossAngle(), 1e-6);
        // Step 1 has no correction, so its Z is the plain impedance over 225, which is 150 squared
        // over 100.
        assertEquals(Math.hypot(twt.getR(), twt.getX()) / 225, steps.get(1).getZ(), 1e-6);
        assertEquals("REGLAGE_EN_CHARGE", regleur.getType());
        assertEquals("EN_REGLAGE", regleur.getRegMode());
        assertEquals(context.getMapper().getInt(ADNSubset.NOEUD, "VLLOAD_0"), regleur.getRegNd());
        // The 158 kV target is expressed as a percentage of 150 kV, about 105.33.
        assertEquals(158 * 100 / 150.0, regleur.getVc(), 1e-4);
        // Tap 1 of 3 is a middle tap, giving NO_BUTEE. Tap 0 gives BUTEE_BASSE and tap 2 gives
        // BUTEE_HAUTE.
        assertEquals(1, regleur.getPlot());
        assertEquals("NO_BUTEE", regleur.getPlotType());

        rtc.setTapPosition(0);
        // With computed loss angles turned off, each step's loss angle is left null.
        context = new ADNConversionContext().setComputedLossAngle(false);
        adn = ADNConverterTest.convert(network, context);
        regleur = regleur(adn, context, "NHV2_NLOAD");
        assertNull(adn.getLoi(regleur.getRegLoi()).getSteps().get(0).getLossAngle());
        assertEquals(0, regleur.getPlot());
        assertEquals("BUTEE_BASSE", regleur.getPlotType());

        // A ratio tap changer that is not regulating becomes HORS_REGLAGE, with Vc 999999 and no
        // regulated node.
        rtc.setTapPosition(2).setRegulating(false);
        context = new ADNConversionContext();
        regleur = regleur(ADNConverterTest.convert(network, context), context, "NHV2_NLOAD");
        assertEquals(2, regleur.getPlot());
        assertEquals("BUTEE_HAUTE", regleur.getPlotType());
        assertEquals("HORS_REGLAGE", regleur.getRegMode());
        assertEquals(999999f, regleur.getVc());
        assertNull(regleur.getRegNd());
    }

    @Test
    void exportsPhaseShifterRegulationModes() {
        Network network = PhaseShifterTestCaseFactory.create();
        // Raising VL3 to 400 kV makes the two sides of PS1 differ, so the current threshold is
        // converted on the higher one.
        network.getVoltageLevel("VL3").setNominalV(400);
        PhaseTapChanger ptc = network.getTwoWindingsTransformer("PS1").getPhaseTapChanger();
        ptc.setRegulationMode(PhaseTapChanger.RegulationMode.CURRENT_LIMITER).setRegulationValue(200)
                .setTargetDeadband(0).setRegulating(true);
        ADNConversionContext context = new ADNConversionContext();
        AdnNetwork adn = ADNConverterTest.convert(network, context);
        AdnDephaseur dephaseur = adn.getDephaseur(quad(adn, context, "PS1").getDephaseurNum());
        assertEquals("TD_EN_LIMITATION_A", dephaseur.getRegulationMode());
        // 200 A on the higher of the 380 kV and 400 kV sides
        assertEquals(800f, dephaseur.getSeuil(), 1e-3);
        List<AdnLoi.Step> steps = adn.getLoi(dephaseur.getLoiNum()).getSteps();
        assertEquals(3, steps.size());
        for (int i = 0; i < 3; i++) {
            // Each step's alpha in degrees becomes deph in radians, as a float.
            assertEquals((float) Math.toRadians(ptc.getStep(i).getAlpha()), steps.get(i).getDeph());
        }

        // Active power control becomes TD_EN_SUIVI_MW, and the regulation value is exported
        // unchanged as the setpoint.
        ptc.setRegulationMode(PhaseTapChanger.RegulationMode.ACTIVE_POWER_CONTROL).setRegulationValue(150);
        context = new ADNConversionContext();
        adn = ADNConverterTest.convert(network, context);
        dephaseur = adn.getDephaseur(quad(adn, context, "PS1").getDephaseurNum());
        assertEquals("TD_EN_SUIVI_MW", dephaseur.getRegulationMode());
        assertEquals(150f, dephaseur.getConsigne());

        ptc.setRegulating(false);
        context = new ADNConversionContext();
        adn = ADNConverterTest.convert(network, context);
        assertEquals("TD_FIXE", adn.getDephaseur(quad(adn, context, "PS1").getDephaseurNum()).getRegulationMode());

        // without a tap position, the plot is the low tap, as for a ratio tap changer
        network.setMinimumAcceptableValidationLevel(ValidationLevel.EQUIPMENT);
        ptc.unsetTapPosition();
        context = new ADNConversionContext();
        adn = ADNConverterTest.convert(network, context);
        assertEquals(0, adn.getDephaseur(quad(adn, context, "PS1").getDephaseurNum()).getPlot());
    }
}
