/*
 * Converts the lines and the two- and three-winding transformers of a powsybl Network into ADN
 * objects, and later maps branch ids back to the integer numbers they were given. convert runs
 * three passes in a fixed order, each with its own sub-reporter, and every branch ends in
 * convertBranch, which either turns a near-zero-impedance line into a coupler or builds a quad.
 * Building a quad derives a fixed ratio, attaches ratio or phase tap changer laws and current
 * limits, and numbers each object through the context's mapper. The lookup methods at the end read
 * the QUADRIPOLE and COUPLAGE numbers that the mapper stored. A three-winding transformer becomes
 * a star: an added substation and bus at rated U0, plus one quad per leg.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.iidm.network.Branch;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Country;
import com.powsybl.iidm.network.CurrentLimits;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.Line;
import com.powsybl.iidm.network.LoadingLimits;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.PhaseTapChanger;
import com.powsybl.iidm.network.PhaseTapChangerStep;
import com.powsybl.iidm.network.RatioTapChanger;
import com.powsybl.iidm.network.RatioTapChangerStep;
import com.powsybl.iidm.network.Substation;
import com.powsybl.iidm.network.TapChanger;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.ThreeWindingsTransformer;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.iidm.network.util.Identifiables;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static conversion steps. All per-run state lives in the ADNConversionContext
 * mapper and the AdnNetwork passed in, so calls for different networks share nothing here except
 * the logger.
 */
public final class BranchHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchHelper.class);

    /**
     * Values passed to setPlotType and setButeeType by getButeeTypeStr and convertConstantRatio,
     * chosen from where the current tap sits in the changer's range.
     */
    private static final String NO_BUTEE = "NO_BUTEE";
    private static final String BUTEE_HAUTE = "BUTEE_HAUTE";
    private static final String BUTEE_BASSE = "BUTEE_BASSE";

    /**
     * Dephaseur regulation modes, picked in convertPhaseTapChanger from the powsybl regulation
     * mode.
     */
    private static final String TD_FIXE = "TD_FIXE";
    private static final String TD_EN_LIMITATION_A = "TD_EN_LIMITATION_A";
    private static final String TD_EN_SUIVI_MW = "TD_EN_SUIVI_MW";

    /**
     * Quad types returned by detectQuadType from which tap changers are present and whether a
     * fixed ratio exists.
     */
    private static final String LIGNE = "LIGNE";
    private static final String REGLEUR = "REGLEUR";
    private static final String TD = "TD";
    private static final String TDREGLEUR = "TDREGLEUR";

    private static final String ORIGINE = "ORIGINE";
    private static final String RAPFIX_ORIGINE = "RAPFIX_ORIGINE";

    /**
     * The regleur type follows hasLoadTapChangingCapabilities, and the regleur mode says whether
     * voltage regulation is active.
     */
    private static final String REGLAGE_A_VIDE = "REGLAGE_A_VIDE";
    private static final String REGLAGE_EN_CHARGE = "REGLAGE_EN_CHARGE";

    private static final String HORS_REGLAGE = "HORS_REGLAGE";
    private static final String EN_REGLAGE = "EN_REGLAGE";

    /**
     * Threshold on hypot(r, x), in the same units as the r and x passed to convertBranch. It is
     * applied only to lines: transformers below it are still exported as quads.
     */
    public static final double LOW_IMPEDANCE = 1E-4;

    /**
     * Tells convertBranch and convertBranchAsQuad what kind of source branch is being converted.
     * LINE allows the coupler replacement, and T3W forces a fixed ratio.
     */
    enum BranchType {
        LINE, T2W, T3W
    }

    /**
     * Distributes a winding's shunt admittance between both sides
     */
    static class LegHelper {
        private final double g1;
        private final double g2;
        private final double b1;
        private final double b2;

        double getG1() {
            return g1;
        }

        double getG2() {
            return g2;
        }

        double getB1() {
            return b1;
        }

        double getB2() {
            return b2;
        }

        /**
         * With a Hades2 context, the twtSplitShuntAdmittance flag decides between halving and
         * keeping everything on side 1. Any other context always halves. Example: g = 2e-6 gives
         * g1 = g2 = 1e-6 when split, or g1 = 2e-6 and g2 = 0 when not.
         */
        LegHelper(double g, double b, ADNConversionContext context) {
            if (context instanceof Hades2ADNConversionContext) {
                if (((Hades2ADNConversionContext) context).getLoadFlowParameters().isTwtSplitShuntAdmittance()) {
                    g1 = g / 2;
                    g2 = g / 2;
                    b1 = b / 2;
                    b2 = b / 2;
                } else {
                    g1 = g;
                    g2 = 0;
                    b1 = b;
                    b2 = 0;
                }
            } else {
                g1 = g / 2;
                g2 = g / 2;
                b1 = b / 2;
                b2 = b / 2;
            }
        }
    }

    /**
     * The sub-reporters group messages per branch kind. Three-winding transformers come last, and
     * each one adds its own star substation and bus while it is converted.
     */
    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context, Reporter reporter) {
        Reporter lineConverterReporter = reporter.createSubReporter("lineConversion", "Conversion of lines");
        convertLines(network, adnNetwork, context, lineConverterReporter);

        Reporter twoWindingsTransformerConverterReporter = reporter.createSubReporter("twoWindingsTransformerConversion", "Conversion of two windings transformers");
        convertTwoWindingsTransformers(network, adnNetwork, context, twoWindingsTransformerConverterReporter);

        Reporter threeWindingsTransformerConverterReporter = reporter.createSubReporter("threeWindingsTransformerConversion", "Conversion of three windings transformers");
        convertThreeWindingsTransformers(network, adnNetwork, context, threeWindingsTransformerConverterReporter);
    }

    private static void convertLines(Network network, AdnNetwork adnNetwork, ADNConversionContext context, Reporter reporter) {
        // Line shunt admittances already exist per side, so they go through as is, without
        // LegHelper. The rated voltages are NaN, which makes convertBranchAsQuad treat the branch
        // as having no windings. No tap changers are passed.
        for (Line line : network.getLines()) {
            Terminal terminal1 = line.getTerminal1();
            Terminal terminal2 = line.getTerminal2();
            VoltageLevel voltageLevel1 = terminal1.getVoltageLevel();
            VoltageLevel voltageLevel2 = terminal2.getVoltageLevel();
            // The bus may be null, for example for a disconnected terminal. getNullableId then
            // passes a null id on, and convertBranch receives that null.
            Bus bus1 = ADNHelper.getBus(context, terminal1);
            Bus bus2 = ADNHelper.getBus(context, terminal2);
            convertBranch(adnNetwork, context, line.getId(), BranchType.LINE,
                Identifiables.getNullableId(bus1), Identifiables.getNullableId(bus2), voltageLevel1.getId(), voltageLevel2.getId(),
                voltageLevel1.getNominalV(), voltageLevel2.getNominalV(),
                line.getR(), line.getX(), line.getG1(), line.getB1(), line.getG2(), line.getB2(),
                Double.NaN, Double.NaN, terminal1.getP(), terminal1.getQ(), terminal2.getP(), terminal2.getQ(), 
                null, null, line.getCurrentLimits1(), line.getCurrentLimits2(), reporter);
        }
    }

    private static void convertTwoWindingsTransformers(Network network, AdnNetwork adnNetwork, ADNConversionContext context, Reporter reporter) {
        for (TwoWindingsTransformer transformer : network.getTwoWindingsTransformers()) {
            Terminal terminal1 = transformer.getTerminal1();
            Terminal terminal2 = transformer.getTerminal2();
            VoltageLevel voltageLevel1 = terminal1.getVoltageLevel();
            VoltageLevel voltageLevel2 = terminal2.getVoltageLevel();
            Bus bus1 = ADNHelper.getBus(context, terminal1);
            Bus bus2 = ADNHelper.getBus(context, terminal2);
            // A two-winding transformer has a single g and b, so LegHelper decides how much of the
            // shunt goes to each side of the quad.
            LegHelper twt = new LegHelper(transformer.getG(), transformer.getB(), context);
            convertBranch(adnNetwork, context, transformer.getId(), BranchType.T2W,
                Identifiables.getNullableId(bus1), Identifiables.getNullableId(bus2), voltageLevel1.getId(), voltageLevel2.getId(),
                voltageLevel1.getNominalV(), voltageLevel2.getNominalV(),
                transformer.getR(), transformer.getX(), twt.getG1(), twt.getB1(), twt.getG2(), twt.getB2(),
                transformer.getRatedU1(), transformer.getRatedU2(), terminal1.getP(), terminal1.getQ(), 
                terminal2.getP(), terminal2.getQ(), 
                transformer.getRatioTapChanger(), transformer.getPhaseTapChanger(), transformer.getCurrentLimits1(), 
                transformer.getCurrentLimits2(), reporter);
        }
    }

    /**
     * Leg ids are the transformer id plus a fixed suffix, for example "T3" gives "T3_1". These ids
     * are used both when the quad is created and when getLeg1Num looks it up, so both sides must
     * build them the same way.
     */
    static String getLeg1Id(ThreeWindingsTransformer twt) {
        return twt.getId() + "_1";
    }

    static String getLeg2Id(ThreeWindingsTransformer twt) {
        return twt.getId() + "_2";
    }

    static String getLeg3Id(ThreeWindingsTransformer twt) {
        return twt.getId() + "_3";
    }

    private static void convertThreeWindingsTransformers(Network network, AdnNetwork adnNetwork, ADNConversionContext context, Reporter reporter) {
        for (ThreeWindingsTransformer transformer : network.getThreeWindingsTransformers()) {
            ThreeWindingsTransformer.Leg leg1 = transformer.getLeg1();
            ThreeWindingsTransformer.Leg leg2 = transformer.getLeg2();
            ThreeWindingsTransformer.Leg leg3 = transformer.getLeg3();

            Terminal terminal1 = leg1.getTerminal();
            Terminal terminal2 = leg2.getTerminal();
            Terminal terminal3 = leg3.getTerminal();

            VoltageLevel voltageLevel1 = terminal1.getVoltageLevel();
            VoltageLevel voltageLevel2 = terminal2.getVoltageLevel();
            VoltageLevel voltageLevel3 = terminal3.getVoltageLevel();

            Bus bus1 = ADNHelper.getBus(context, terminal1);
            Bus bus2 = ADNHelper.getBus(context, terminal2);
            Bus bus3 = ADNHelper.getBus(context, terminal3);

            // The star bus takes its country from leg 1's voltage level. It is null when that
            // level has no substation or the substation has no country.
            Optional<Substation> substation = voltageLevel1.getSubstation();
            Country country = substation.flatMap(Substation::getCountry).orElse(null);
            // The star bus takes the connected-component number of the first non-null bus in leg
            // order 1, 2, 3. If all three legs are unconnected, it stays -1.
            int ccNumM = -1;
            if (bus1 != null) {
                ccNumM = ADNHelper.getCcNum(bus1);
            } else if (bus2 != null) {
                ccNumM = ADNHelper.getCcNum(bus2);
            } else if (bus3 != null) {
                ccNumM = ADNHelper.getCcNum(bus3);
            }

            // The star substation and bus are named after the transformer id and are added before
            // the legs. Each leg then refers to them by name as its side 2, through the mapper
            // lookups in convertBranchAsQuad.
            AdnPoste posteM = SubstationHelper.create(adnNetwork.getFactory(), context, transformer.getId(), transformer.getRatedU0());
            adnNetwork.addSubstation(posteM);

            String strV = transformer.getProperty("v");
            String strAngle = transformer.getProperty("angle");

            // Optional "v" and "angle" properties seed the star bus state. An absent property
            // gives NaN, while a malformed one makes Float.parseFloat throw NumberFormatException
            // and stops the export.
            float v = strV != null ? Float.parseFloat(strV) : Float.NaN;
            float angle = strAngle != null ? Float.parseFloat(strAngle) : Float.NaN;

            AdnNoeud noeudM = BusHelper.create(adnNetwork, context, transformer.getId(), posteM.getName(), posteM.getNominalV(),
                    country, ccNumM, Double.NaN, Double.NaN, v, angle);
            adnNetwork.addBus(noeudM);

            LegHelper leg1Helper = new LegHelper(leg1.getG(), leg1.getB(), context);
            LegHelper leg2Helper = new LegHelper(leg2.getG(), leg2.getB(), context);
            LegHelper leg3Helper = new LegHelper(leg3.getG(), leg3.getB(), context);

            String leg1Id = getLeg1Id(transformer);
            // For each leg, side 2 is the star bus at rated U0 used as both nominal and rated
            // voltage, so its per-unit rated voltage is 100. It gets NaN flows and no current
            // limits, and only side 1 carries the leg's limits.
            convertBranch(adnNetwork, context, leg1Id, BranchType.T3W,
                Identifiables.getNullableId(bus1), noeudM.getName(), voltageLevel1.getId(), posteM.getName(), voltageLevel1.getNominalV(), transformer.getRatedU0(),
                leg1.getR(), leg1.getX(), leg1Helper.getG1(), leg1Helper.getB1(), leg1Helper.getG2(), leg1Helper.getB2(),
                leg1.getRatedU(), transformer.getRatedU0(), terminal1.getP(), terminal1.getQ(), Double.NaN, Double.NaN,
                leg1.getRatioTapChanger(), leg1.getPhaseTapChanger(), leg1.getCurrentLimits(), null, reporter);

            String leg2Id = getLeg2Id(transformer);
            convertBranch(adnNetwork, context, leg2Id, BranchType.T3W,
                Identifiables.getNullableId(bus2), noeudM.getName(), voltageLevel2.getId(), posteM.getName(), voltageLevel2.getNominalV(), transformer.getRatedU0(),
                leg2.getR(), leg2.getX(), leg2Helper.getG1(), leg2Helper.getB1(), leg2Helper.getG2(), leg2Helper.getB2(),
                leg2.getRatedU(), transformer.getRatedU0(), terminal2.getP(), terminal2.getQ(), Double.NaN, Double.NaN,
                leg2.getRatioTapChanger(), leg2.getPhaseTapChanger(), leg2.getCurrentLimits(), null, reporter);

            String leg3Id = getLeg3Id(transformer);
            convertBranch(adnNetwork, context, leg3Id, BranchType.T3W,
                Identifiables.getNullableId(bus3), noeudM.getName(), voltageLevel3.getId(), posteM.getName(), voltageLevel3.getNominalV(), transformer.getRatedU0(),
                leg3.getR(), leg3.getX(), leg3Helper.getG1(), leg3Helper.getB1(), leg3Helper.getG2(), leg3Helper.getB2(),
                leg3.getRatedU(), transformer.getRatedU0(), terminal3.getP(), terminal3.getQ(), Double.NaN, Double.NaN,
                leg3.getRatioTapChanger(), leg3.getPhaseTapChanger(), leg3.getCurrentLimits(), null, reporter);
        }
    }

    static void convertBranch(AdnNetwork adnNetwork, ADNConversionContext context, String id, BranchType type, String busId1, String busId2, String voltageLevelId1, String voltageLevelId2, double nominalVoltage1, double nominalVoltage2,
                              double r, double x, double g1, double b1, double g2, double b2, double ratedU1, double ratedU2,
                              double p1, double q1, double p2, double q2,
                              RatioTapChanger rtc, PhaseTapChanger ptc,
                              CurrentLimits currentLimits1, CurrentLimits currentLimits2, Reporter reporter) {
        // low impedance branches will be replaced by couplers
        double z = Math.hypot(r, x);
        // Only LINE branches are replaced, even when a transformer's impedance is below the
        // threshold. Example: r = 0 and x = 5e-5 give z = 5e-5, under 1e-4, so that line becomes a
        // coupler and gets a COUPLAGE number instead of a QUADRIPOLE one.
        if (z < LOW_IMPEDANCE && BranchType.LINE.equals(type)) {
            convertBranchAsNonImpedantCoupler(adnNetwork, context, id, busId1, busId2, reporter);
        } else {
            convertBranchAsQuad(adnNetwork, context, id, type, busId1, busId2, voltageLevelId1, voltageLevelId2, nominalVoltage1, nominalVoltage2,
                    r, x, g1, b1, g2, b2, ratedU1, ratedU2, p1, q1, p2, q2, rtc, ptc, currentLimits1, currentLimits2, reporter);
        }
    }

    /**
     * The line's r, x, shunts, flows and limits are all dropped. The two buses are joined
     * directly, and getBranchNum later finds the id under COUPLAGE.
     */
    private static void convertBranchAsNonImpedantCoupler(AdnNetwork adnNetwork, ADNConversionContext context, String id, String busId1, String busId2, Reporter reporter) {
        reporter.report(Report.builder()
                .withKey("convertBranchAsNonImpedantCoupler")
                .withDefaultMessage("Replace branch ${branch} by a non impedant coupler")
                .withValue("branch", id)
                .withSeverity(TypedValue.WARN_SEVERITY)
                .build());
        LOGGER.warn("Replace branch {} by a non impedant coupler", id);
        Integer busNum1 = ADNHelper.getNoeudNum(context, busId1);
        Integer busNum2 = ADNHelper.getNoeudNum(context, busId2);
        // The coupler number is newly allocated under COUPLAGE for the branch id. The shown code
        // calls this method only from convertBranch, once per line id.
        AdnCouplage adnCouplage = adnNetwork.getFactory().newCouplage(context.getMapper().newInt(ADNSubset.COUPLAGE, id), id, busNum1, busNum2);
        adnCouplage.setType("NON_IMPEDANT");
        adnCouplage.setPosition(1);
        adnNetwork.addCouplage(adnCouplage);
    }

    private static void convertBranchAsQuad(AdnNetwork adnNetwork, ADNConversionContext context, String id, BranchType type, String busId1, String busId2, String voltageLevelId1, String voltageLevelId2, double nominalVoltage1, double nominalVoltage2,
                                            double r, double x, double g1, double b1, double g2, double b2, double ratedU1, double ratedU2, 
                                            double p1, double q1, double p2, double q2, RatioTapChanger rtc, PhaseTapChanger ptc,
                                            CurrentLimits currentLimits1, CurrentLimits currentLimits2, Reporter reporter) {
        // A new QUADRIPOLE number is allocated per id. The voltage-level ids, by contrast, must
        // already be mapped under POSTE, since getInt only reads them back.
        int num = context.getMapper().newInt(ADNSubset.QUADRIPOLE, id);
        Integer busNum1 = ADNHelper.getNoeudNum(context, busId1);
        Integer busNum2 = ADNHelper.getNoeudNum(context, busId2);
        int posteNum1 = context.getMapper().getInt(ADNSubset.POSTE, voltageLevelId1);
        int posteNum2 = context.getMapper().getInt(ADNSubset.POSTE, voltageLevelId2);

        AdnQuad adnQuad = adnNetwork.getFactory().newQuad(num, id, posteNum1, busNum1, posteNum2, busNum2);

        float rfix = Float.NaN;

        // Both NaN means a line. Its per-unit rated voltages are 100, and a fixed ratio appears
        // only when the two ends have different nominal voltages. Example: 400 kV to 225 kV gives
        // rfix = 400 / 225 ≈ 1.778, which later makes the quad a REGLEUR with a one-step law.
        if (Double.isNaN(ratedU1) && Double.isNaN(ratedU2)) {
            adnQuad.setUnomEnrOr(100.0f);
            adnQuad.setUnomEnrEx(100.0f);

            if (nominalVoltage1 != nominalVoltage2) {
                rfix = (float) (nominalVoltage1 / nominalVoltage2);
            }
        } else {
            // All callers here pass both rated voltages or neither, so having exactly one of them
            // is treated as impossible.
            if (Double.isNaN(ratedU1) || Double.isNaN(ratedU2)) {
                throw new AssertionError("Should not happen");
            }

            // Rated voltage as a percentage of the side's nominal voltage. Example: ratedU1 = 400
            // on a 380 kV level gives 105.26, and ratedU2 = 225 on a 225 kV level gives 100.
            float unom1 = (float) (ratedU1 / nominalVoltage1 * 100.0);
            float unom2 = (float) (ratedU2 / nominalVoltage2 * 100.0);
            adnQuad.setUnomEnrOr(unom1);
            adnQuad.setUnomEnrEx(unom2);

            // rfix stays NaN only for a two-winding transformer with equal rated and nominal
            // voltages, no ratio changer and a phase changer. That is the one case detectQuadType
            // turns into a plain TD. Worked ratio with the values above: (225/225) / (400/380) ≈
            // 0.95.
            if (ratedU1 != ratedU2 || nominalVoltage1 != nominalVoltage2
                || BranchType.T3W.equals(type)
                || rtc != null || ptc == null) {
                rfix = (float) ((ratedU2 / nominalVoltage2) / (ratedU1 / nominalVoltage1));
            }
        }
        // The admittance conversion ratio is taken from the side-2 nominal voltage only, even when
        // the two sides differ.
        float conversionRatio = ADNHelper.getAdmittanceConversionRatio(nominalVoltage2);
        AdnQuad.RxgbConversion rxgb = new AdnQuad.RxgbConversion(conversionRatio, r, x, g1, b1, g2, b2, id, context, reporter);
        adnQuad.setRxgb(rxgb);

        // The type must be chosen with the final rfix, because a phase-only quad becomes TD or
        // TDREGLEUR depending on whether rfix is NaN.
        adnQuad.setType(detectQuadType(rtc, ptc, rfix));

        // Link to regleur/dephaseur defined later
        adnQuad.setDephaseurNum(0);
        // These zeros stay in place when the branch has no tap changer and rfix is NaN, as for a
        // plain LINE quad.
        adnQuad.setRegleurNum(0);

        // convert current limits
        float limitReduction1 = 1;
        // Outside a Hades2 context the limits are not reduced, and permanent-limit violation
        // detection stays on.
        float limitReduction2 = 1;
        boolean detectPermanentLimitViolation = true;
        if (context instanceof Hades2ADNConversionContext) {
            Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
            limitReduction1 = hades2Context.getAdnLoadFlowParameters().getPermanentLimitReduction((float) nominalVoltage1);
            limitReduction2 = hades2Context.getAdnLoadFlowParameters().getPermanentLimitReduction((float) nominalVoltage2);
            detectPermanentLimitViolation = hades2Context.getAdnLoadFlowParameters().isDetectPermanentLimitViolation();
        }
        ADNHelper.setImap(adnQuad, currentLimits1, currentLimits2, nominalVoltage1, nominalVoltage2, limitReduction1, limitReduction2, detectPermanentLimitViolation);

        // checkValue is applied to each flow, because lines converted before a load flow, and the
        // star side of each three-winding leg, carry NaN here.
        adnQuad.setP1(ADNHelper.checkValue(p1)).setP2(ADNHelper.checkValue(p2))
                .setQ1(ADNHelper.checkValue(q1)).setQ2(ADNHelper.checkValue(q2));

        // A ratio changer takes precedence: its regleur also carries rfix. convertConstantRatio is
        // used only when there is no ratio changer but a fixed ratio still has to be expressed.
        if (rtc != null) {
            convertRatioTapChanger(context, adnNetwork, adnQuad, rfix, rtc);
        } else if (!Float.isNaN(rfix)) {
            convertConstantRatio(context, adnNetwork, adnQuad, rfix);
        }

        // A phase changer is converted independently, so a quad can end up with both a regleur and
        // a dephaseur.
        if (ptc != null) {
            convertPhaseTapChanger(context, adnNetwork, adnQuad, ptc, (float) nominalVoltage1, (float) nominalVoltage2);
        }

        // Only Hades2 contexts export temporary limits, through the overload that takes the
        // load-flow parameters. Other contexts export the permanent limit alone with no reduction.
        if (context instanceof Hades2ADNConversionContext) {
            if (currentLimits1 != null) {
                addLimits(adnQuad, 1, currentLimits1, (float) nominalVoltage1, ((Hades2ADNConversionContext) context).getAdnLoadFlowParameters());
            }
            if (currentLimits2 != null) {
                addLimits(adnQuad, 2, currentLimits2, (float) nominalVoltage2, ((Hades2ADNConversionContext) context).getAdnLoadFlowParameters());
            }
        } else {
            if (currentLimits1 != null) {
                addLimits(adnQuad, 1, currentLimits1, (float) nominalVoltage1, 1);
            }
            if (currentLimits2 != null) {
                addLimits(adnQuad, 2, currentLimits2, (float) nominalVoltage2, 1);
            }
        }
        adnNetwork.addQuad(adnQuad);
    }

    /**
     * Ratio changer plus phase changer gives TDREGLEUR. Ratio changer only gives REGLEUR. Phase
     * changer only gives TD, or TDREGLEUR when a fixed ratio exists. With no changer, the result
     * is LIGNE, or REGLEUR when a fixed ratio exists.
     */
    private static String detectQuadType(RatioTapChanger rtc, PhaseTapChanger ptc, float rfix) {
        if (rtc != null) {
            if (ptc != null) {
                return TDREGLEUR;
            } else {
                return REGLEUR;
            }
        } else if (ptc != null) {
            return Float.isNaN(rfix) ? TD : TDREGLEUR;
        } else {
            return Float.isNaN(rfix) ? LIGNE : REGLEUR;
        }
    }

    private static void convertRatioTapChanger(ADNConversionContext context, AdnNetwork adnNetwork, AdnQuad adnQuad, float rfix, RatioTapChanger tapChanger) {
        // create LOI
        int loiNum = context.getMapper().newInt(ADNSubset.LOI, adnQuad.getName() + "_loi_regleur");
        // The law has one step per tap position, low to high inclusive, which should match
        // getStepCount. The regleur's plot later indexes these steps from 0.
        AdnLoi adnLoi = adnNetwork.getFactory().newLoi(loiNum, tapChanger.getStepCount());

        for (int position = tapChanger.getLowTapPosition(); position <= tapChanger.getHighTapPosition(); position++) {
            RatioTapChangerStep step = tapChanger.getStep(position);
            float rho = (float) step.getRho();
            // Step r and x are percentage corrections on the quad's base values. Example: step r =
            // 10 turns a base of 0.5 into 0.55. The base is read back from the quad, so this runs
            // after setRxgb.
            double r = adnQuad.getResistance() * (1 + step.getR() / 100);
            double x = adnQuad.getReactance() * (1 + step.getX() / 100);
            float z = (float) Math.hypot(r, x);
            // The loss angle atan2(r, x) is written only when the context asks for it. Ratio steps
            // have no phase shift, so the last argument is null.
            adnLoi.addStep(rho, z, context.isComputedLossAngle() ? (float) Math.atan2(r, x) : null, null);
        }
        adnNetwork.addLoi(adnLoi);

        // create regleur
        int regleurNum = context.getMapper().newInt(ADNSubset.REGLEUR, adnQuad.getName());
        String type = tapChanger.hasLoadTapChangingCapabilities() ? REGLAGE_EN_CHARGE : REGLAGE_A_VIDE;
        AdnRegleur adnRegleur = adnNetwork.getFactory().newRegleur(regleurNum, ORIGINE, RAPFIX_ORIGINE, rfix, type);

        // Regulation is exported only when the changer can act under load and is regulating. The
        // target is a percentage of the regulated terminal's nominal voltage, for example 231 kV
        // on a 225 kV level gives 102.67.
        if (tapChanger.hasLoadTapChangingCapabilities() && tapChanger.isRegulating()) {
            float vc = ADNHelper.checkValue(tapChanger.getTargetV() * 100 / tapChanger.getRegulationTerminal().getVoltageLevel().getNominalV());
            Bus bus = ADNHelper.getBus(context, tapChanger.getRegulationTerminal());
            Integer busNum = ADNHelper.getNoeudNum(context, bus);
            adnRegleur.setRegNd(busNum).setVc(vc).setRegMode(EN_REGLAGE);
        } else {
            adnRegleur.setVc(ADNHelper.NO_VALUE);
            adnRegleur.setRegMode(HORS_REGLAGE);
            adnRegleur.setRegNd(null);
        }

        adnRegleur.setRegLoi(loiNum);
        // Plot is the zero-based step index. Example: low tap -16 and current tap 0 give plot 16.
        // Without a known tap position it falls back to 0, the low step.
        int plot;
        if (tapChanger.findTapPosition().isPresent()) {
            plot = tapChanger.getTapPosition() - tapChanger.getLowTapPosition();
        } else {
            plot = 0;
        }
        adnRegleur.setPlot(plot)
                .setPlotType(getButeeTypeStr(tapChanger));
        adnNetwork.addRegleur(adnRegleur);

        // link regleur to the quad
        adnQuad.setRegleurNum(regleurNum);
    }

    /**
     * A single-step law with rho 1 and the quad's own impedance. The ratio itself is carried by
     * rfix on the regleur, which is off-load and never regulates.
     */
    private static void convertConstantRatio(ADNConversionContext context, AdnNetwork adnNetwork, AdnQuad adnQuad, float rfix) {
        // create LOI
        int loiNum = context.getMapper().newInt(ADNSubset.LOI, adnQuad.getName() + "_loi_regleur");
        int nbplot = 1;
        AdnLoi adnLoi = adnNetwork.getFactory().newLoi(loiNum, nbplot);

        int rho = 1;
        float r = adnQuad.getResistance();
        float x = adnQuad.getReactance();
        float z = (float) Math.hypot(r, x);
        adnLoi.addStep(rho, z, context.isComputedLossAngle() ? (float) Math.atan2(r, x) : null, null);

        adnNetwork.addLoi(adnLoi);

        // create regleur
        int regleurNum = context.getMapper().newInt(ADNSubset.REGLEUR, adnQuad.getName());
        AdnRegleur adnRegleur = adnNetwork.getFactory().newRegleur(regleurNum, ORIGINE, RAPFIX_ORIGINE, rfix, REGLAGE_A_VIDE);
        adnRegleur.setRegMode(HORS_REGLAGE);
        adnRegleur.setVc(ADNHelper.NO_VALUE);
        adnRegleur.setRegNd(null);
        adnRegleur.setRegLoi(loiNum);
        // The only step is both the low and high position, and it is reported as BUTEE_BASSE,
        // matching the order in which getButeeTypeStr checks a one-position changer.
        adnRegleur.setPlot(0)
                .setPlotType(BUTEE_BASSE);
        adnNetwork.addRegleur(adnRegleur);

        // link regleur to the quad
        adnQuad.setRegleurNum(regleurNum);
    }

    private static void convertPhaseTapChanger(ADNConversionContext context, AdnNetwork adnNetwork, AdnQuad adnQuad, PhaseTapChanger tapChanger,
                                               float nominalVoltage1, float nominalVoltage2) {
        // create LOI
        int loiNum = context.getMapper().newInt(ADNSubset.LOI, adnQuad.getName() + "_loi_dephaseur");
        int nbPlot = tapChanger.getStepCount();
        AdnLoi adnLoi = adnNetwork.getFactory().newLoi(loiNum, nbPlot);

        for (int position = tapChanger.getLowTapPosition(); position <= tapChanger.getHighTapPosition(); position++) {
            PhaseTapChangerStep step = tapChanger.getStep(position);
            // Step alpha is in degrees and the law stores radians, so 10 degrees becomes about
            // 0.1745.
            float deph = (float) Math.toRadians(step.getAlpha());
            float rho = (float) step.getRho();
            double r = adnQuad.getResistance() * (1 + step.getR() / 100);
            double x = adnQuad.getReactance() * (1 + step.getX() / 100);
            float z = (float) Math.hypot(r, x);
            adnLoi.addStep(rho, z, context.isComputedLossAngle() ? (float) Math.atan2(r, x) : null, deph);
        }
        adnNetwork.addLoi(adnLoi);

        // create dephaseur
        int dephaseurNum = context.getMapper().newInt(ADNSubset.DEPHASEUR, adnQuad.getName());
        AdnDephaseur adnDephaseur = adnNetwork.getFactory().newDephaseur(dephaseurNum, ORIGINE, loiNum);

        // Without a known tap position, the plot is 0, which is the low tap, as for the ratio changer.
        int plot = tapChanger.findTapPosition().orElse(tapChanger.getLowTapPosition()) - tapChanger.getLowTapPosition();
        adnDephaseur.setPlot(plot)
                .setButeeType(getButeeTypeStr(tapChanger));

        if (tapChanger.isRegulating()) {
            switch (tapChanger.getRegulationMode()) {
                case CURRENT_LIMITER:
                    // The current threshold is scaled by the higher of the two nominal voltages.
                    // Example: a regulation value of 1000 with 400 kV and 225 kV sides gives 1000
                    // × 400 / 100 = 4000.
                    adnDephaseur.setRegulationMode(TD_EN_LIMITATION_A)
                            .setSeuil(ADNHelper.checkValue(tapChanger.getRegulationValue() * Math.max(nominalVoltage1, nominalVoltage2) / 100)); // current limit
                    break;
                case ACTIVE_POWER_CONTROL:
                    adnDephaseur.setRegulationMode(TD_EN_SUIVI_MW)
                            .setConsigne(ADNHelper.checkValue(tapChanger.getRegulationValue())); // flow target
                    break;
                case FIXED_TAP:
                    adnDephaseur.setRegulationMode(TD_FIXE);
                    break;
                default:
                    // This covers any regulation mode value not handled above, which aborts the
                    // whole conversion.
                    throw new AssertionError("Unexpected RegulationMode value: " + tapChanger.getRegulationMode());
            }
        } else {
            adnDephaseur.setRegulationMode(TD_FIXE);
        }

        adnNetwork.addDephaseur(adnDephaseur);

        // link dephaseur to the quad
        adnQuad.setDephaseurNum(dephaseurNum);
    }

    private static void addLimits(AdnQuad adnQuad, int side, CurrentLimits currentLimits, float nominalVoltage, ADNLoadFlowParameters parameters) {
        // A NaN permanent limit makes the whole export fail instead of writing an unusable limit.
        // The same rule holds in the other overload.
        if (Double.isNaN(currentLimits.getPermanentLimit())) {
            throw new PowsyblException("Cannot convert current limits to ADN");
        }
        float perUnitCoeff = ADNHelper.getCurrentConversionRatio(nominalVoltage);

        if (!currentLimits.getTemporaryLimits().isEmpty()) {
            // Worked example with coefficient k: permanent 1000, then temporaries 1200 at 600 s
            // and 1500 at 60 s, in the order getTemporaryLimits returns them. The writes are
            // (1000k, 600) and then (1200k, 60), so 1500 itself is never written. The reduction
            // for each entry is looked up with that entry's duration.
            double prev = currentLimits.getPermanentLimit() * perUnitCoeff;
            for (LoadingLimits.TemporaryLimit tl : currentLimits.getTemporaryLimits()) {
                // each entry uses the previous (higher-priority) limit value with this limit's duration
                float val = (float) prev;
                float limitReduction = parameters.getTemporaryLimitReduction(nominalVoltage, tl.getAcceptableDuration());
                float valModele = (float) (prev * limitReduction);

                int tempo = tl.getAcceptableDuration();
                adnQuad.addCurrentLimits(side, val, valModele, tempo);
                prev = tl.getValue() * perUnitCoeff;
            }
        } else {
            // With no temporary limits, the permanent limit is written once with Integer.MAX_VALUE
            // as its duration and reduced by the voltage-dependent permanent factor.
            float val = (float) currentLimits.getPermanentLimit() * perUnitCoeff;
            float limitReduction = parameters.getPermanentLimitReduction(nominalVoltage);
            float valModele = (float) currentLimits.getPermanentLimit() * perUnitCoeff * limitReduction;
            adnQuad.addCurrentLimits(side, val, valModele, Integer.MAX_VALUE);
        }
    }

    /**
     * Non-Hades2 path: temporary limits are ignored. One permanent entry is written, scaled by the
     * given reduction, which the shown callers always pass as 1.
     */
    private static void addLimits(AdnQuad adnQuad, int side, CurrentLimits currentLimits, float nominalVoltage, float limitReduction) {
        if (Double.isNaN(currentLimits.getPermanentLimit())) {
            throw new PowsyblException("Cannot convert current limits to ADN");
        }
        float perUnitCoeff = ADNHelper.getCurrentConversionRatio(nominalVoltage);

        float val = (float) currentLimits.getPermanentLimit() * perUnitCoeff;
        float valModele = (float) currentLimits.getPermanentLimit() * perUnitCoeff * limitReduction;
        adnQuad.addCurrentLimits(side, val, valModele, Integer.MAX_VALUE);
    }

    /**
     * The low position is checked first, so a changer whose low and high taps coincide reports
     * BUTEE_BASSE. An unknown tap position gives NO_BUTEE.
     */
    private static String getButeeTypeStr(TapChanger<?, ?> tc) {
        if (tc.findTapPosition().isPresent()) {
            if (tc.getTapPosition() == tc.getLowTapPosition()) {
                return BUTEE_BASSE;
            }
            if (tc.getTapPosition() == tc.getHighTapPosition()) {
                return BUTEE_HAUTE;
            }
        }
        return NO_BUTEE;
    }

    /**
     * Branches and dangling lines are both resolved by id through the same
     * QUADRIPOLE-then-COUPLAGE lookup.
     */
    public static int getBranchNum(ADNConversionContext context, Branch branch) {
        return getBranchNum(context, branch.getId());
    }

    public static int getDanglingLineNum(ADNConversionContext context, DanglingLine danglingLine) {
        return getBranchNum(context, danglingLine.getId());
    }

    public static int getLeg1Num(ADNConversionContext context, ThreeWindingsTransformer twt) {
        return getBranchNum(context, getLeg1Id(twt));
    }

    public static int getLeg2Num(ADNConversionContext context, ThreeWindingsTransformer twt) {
        return getBranchNum(context, getLeg2Id(twt));
    }

    public static int getLeg3Num(ADNConversionContext context, ThreeWindingsTransformer twt) {
        return getBranchNum(context, getLeg3Id(twt));
    }

    /**
     * QUADRIPOLE is checked first because convertBranch gives each id either a quad number or a
     * coupler number, never both. An id mapped under neither goes to the COUPLAGE getInt, whose
     * failure behaviour is up to the mapper.
     */
    private static int getBranchNum(ADNConversionContext context, String id) {
        return context.getMapper().isMapped(ADNSubset.QUADRIPOLE, id) ? context.getMapper().getInt(ADNSubset.QUADRIPOLE, id) :
                context.getMapper().getInt(ADNSubset.COUPLAGE, id);
    }

    /**
     * Not instantiable; every member is static.
     */
    private BranchHelper() {
    }
}
