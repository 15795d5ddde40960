/*
 * Converts every generator of an IIDM network into an ADN group record and adds it to the ADN
 * network, together with optional capability diagrams and remote-regulation entries. convert
 * chooses the subtransient flag from the short-circuit parameters when the context is a Courcirc
 * context. convertGenerator then allocates a number through the context mapper, works out whether
 * regulation is local or remote, builds the group, and fills its reactive limits, short-circuit
 * reactance, setpoints and, for Hades2 contexts, balance compensation data. The caller's list is
 * shared across calls and collects the names of groups whose voltage regulation gets switched off.
 * The order of steps matters, because later steps read or overwrite values set by earlier ones.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ReactiveCapabilityCurve;
import com.powsybl.iidm.network.ReactiveLimitsKind;
import com.powsybl.iidm.network.extensions.ActivePowerControl;
import com.powsybl.iidm.network.extensions.CoordinatedReactiveControl;
import com.powsybl.iidm.network.extensions.GeneratorShortCircuit;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.shortcircuit.ShortCircuitParameters;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static conversion routines; the private constructor keeps it from being
 * instantiated.
 */
final class GeneratorHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorHelper.class);

    private GeneratorHelper() {
    }

    /**
     * Converts generators one at a time in network order, so names appended to
     * generatorsVoltageRegulatorSwitchedOff follow that order. A Courcirc context passes its
     * isSubTransStudy flag; any other context goes through the overload that passes false.
     */
    public static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context,
                               List<String> generatorsVoltageRegulatorSwitchedOff, Reporter reporter) {
        for (Generator generator : network.getGenerators()) {
            if (context instanceof CourcircAdnConversionContext) {
                ShortCircuitParameters params = ((CourcircAdnConversionContext) context).getShortCircuitParameters();
                convertGenerator(generator, adnNetwork, context, generatorsVoltageRegulatorSwitchedOff,
                                 params.isSubTransStudy(), reporter);
            } else {
                convertGenerator(generator, adnNetwork, context, generatorsVoltageRegulatorSwitchedOff, reporter);
            }
        }
    }

    /**
     * Defaults subTransStudy to false, so convertShortCircuits uses the transient rather than the
     * subtransient reactance.
     */
    static void convertGenerator(Generator generator, AdnNetwork adnNetwork, ADNConversionContext context,
                                 List<String> generatorsVoltageRegulatorSwitchedOff, Reporter reporter) {
        convertGenerator(generator, adnNetwork, context, generatorsVoltageRegulatorSwitchedOff, false, reporter);
    }

    /**
     * Builds one AdnGroupe and registers it with adnNetwork only at the very end, after every
     * field has been set. Node numbers can be null when a terminal has no node mapping in the
     * context.
     */
    static void convertGenerator(Generator generator, AdnNetwork adnNetwork, ADNConversionContext context,
                                 List<String> generatorsVoltageRegulatorSwitchedOff, boolean subTransStudy, Reporter reporter) {
        // Allocates the group number in the GROUPE subset keyed by generator id; the same number
        // is reused as the group reference in any remote-regulation entry.
        int num = context.getMapper().newInt(ADNSubset.GROUPE, generator.getId());
        String id = generator.getId();
        Integer noeudNum = ADNHelper.getNoeudNum(context, generator.getTerminal());
        Integer regNum = ADNHelper.getNoeudNum(context, generator.getRegulatingTerminal());
        int posteNum = ADNHelper.getPosteNum(context, generator.getTerminal());
        // Remote means the regulating node differs from the generator's own node; when both node
        // numbers are null the regulation still counts as local.
        boolean remoteRegulation = !hasLocalRegulationTerminal(context, generator);
        boolean regulationOn;
        // With no node for the regulating terminal, regulation is forced off whatever
        // isVoltageRegulatorOn returns, and a warning is both reported and logged.
        if (regNum == null) {
            reporter.report(Report.builder()
                    .withKey("disconnectedTerminalGenerator")
                    .withDefaultMessage("Regulating terminal of connected generator ${generator} is disconnected. Regulation is disabled.")
                    .withValue("generator", generator.getId())
                    .withSeverity(TypedValue.WARN_SEVERITY)
                    .build());
            LOGGER.warn("Regulating terminal of connected generator {} is disconnected. Regulation is disabled.", generator.getId());
            regulationOn = false;
        } else {
            regulationOn = generator.isVoltageRegulatorOn();
        }
        // The last two flags are mutually exclusive. For example, regulation on with a local
        // terminal gives (true, false), remote gives (false, true), and regulation off gives
        // (false, false).
        AdnGroupe groupe = adnNetwork.getFactory().newGroupe(num, id, posteNum, noeudNum,
                generator.getMinP(), generator.getMaxP(),
                regulationOn && !remoteRegulation,
                regulationOn && remoteRegulation);
        groupe.setGenreAndType(generator.getEnergySource());
        // Remote-regulation entries are produced only for Hades2 contexts whose ADN load-flow
        // parameters enable remote voltage generators.
        if (context instanceof Hades2ADNConversionContext) {
            Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
            if (hades2Context.getAdnLoadFlowParameters().isRemoteVoltageGenerators()) {
                convertRegulationGenerator(num, hades2Context, adnNetwork, generator);
            }
        }
        // A separate P/Q diagram is emitted only for a capability curve with more than three
        // points. For example, a four-point curve gets one, while a three-point curve or min/max
        // limits rely solely on convertReactiveLimits.
        if (ReactiveLimitsKind.CURVE.equals(generator.getReactiveLimits().getKind()) && generator.getReactiveLimits(ReactiveCapabilityCurve.class).getPointCount() > 3) {
            convertNDiagram(generator, groupe, context, adnNetwork);
        }
        ADNHelper.convertReactiveLimits(context, groupe, generator, generator.getMaxP(), generator.getMinP());
        convertShortCircuits(generator, groupe, subTransStudy);
        convertVariables(context, generator, groupe, reporter);
        convertCompensator(context, generator, groupe, reporter);
        // Must stay after convertVariables because voltageRegulationFix reads the Pc stored there;
        // the two-winding-transformer split-admittance flag is passed in as cvgCompatibility.
        if (context instanceof Hades2ADNConversionContext) {
            Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
            voltageRegulationFix(groupe, generatorsVoltageRegulatorSwitchedOff, hades2Context.getLoadFlowParameters().isTwtSplitShuntAdmittance(), reporter);
        }
        // Runs after convertVariables so that the 100 written here replaces the Vc computed from
        // targetV; connected groups keep their computed value.
        if (context instanceof CourcircAdnConversionContext) {
            // Disconnected generators get a target voltage of 100 % of the nominal voltage
            if (!groupe.isConnected()) {
                LOGGER.info("For short circuits simulations, target voltage of disconnected groups such as {} are considered at nominal voltage", generator.getId());
                groupe.setVc(100.0);
            }
        }
        adnNetwork.addGenerator(groupe);
    }

    /**
     * Returns true when both node numbers are equal or both are null. For example, regulating node
     * null with generator node 7 gives false, and 7 with 7 gives true.
     */
    private static boolean hasLocalRegulationTerminal(ADNConversionContext context, Generator generator) {
        Integer regNum = ADNHelper.getNoeudNum(context, generator.getRegulatingTerminal());
        Integer genNum = ADNHelper.getNoeudNum(context, generator.getTerminal());
        if (regNum == null) {
            return genNum == null;
        } else {
            return regNum.equals(genNum);
        }
    }

    /**
     * Adds a remote-group entry only when regulation is remote and the regulating node is known;
     * otherwise nothing is added for this generator.
     */
    private static void convertRegulationGenerator(int numGroup, ADNConversionContext context, AdnNetwork adnNetwork, Generator generator) {
        Integer noeudNum = ADNHelper.getNoeudNum(context, generator.getRegulatingTerminal());
        if (!hasLocalRegulationTerminal(context, generator) && noeudNum != null) {
            int numReg = ADNHelper.getRegulationNum(context, noeudNum, adnNetwork, generator);
            // Without the coordinated reactive control extension the share is set to -1.
            float qPourcent = Optional.ofNullable(generator.<CoordinatedReactiveControl>getExtension(CoordinatedReactiveControl.class))
                    .map(control -> (float) control.getQPercent())
                    .orElse(-1.0f);
            AdnRemoteGroup<?> remoteGroup = adnNetwork.getFactory().newRemoteGroup(numReg, numGroup, qPourcent);
            adnNetwork.addRemoteGroup(remoteGroup);
        }
    }

    /**
     * Numbers the diagram in the DIAGRAMME subset keyed by generator id, links the group to it
     * through numDiag, and copies every curve point in curve order, narrowed to float.
     */
    private static void convertNDiagram(Generator generator, AdnGroupe groupe, ADNConversionContext context, AdnNetwork adnNetwork) {
        int numDiag = context.getMapper().newInt(ADNSubset.DIAGRAMME, generator.getId());
        groupe.setNumDiag(numDiag);
        AdnDiagrammeNP diagrammeNP = adnNetwork.getFactory().newDiagrammeNP(numDiag);
        for (ReactiveCapabilityCurve.Point point : generator.getReactiveLimits(ReactiveCapabilityCurve.class).getPoints()) {
            diagrammeNP.addPoint((float) point.getP(), (float) point.getMinQ(), (float) point.getMaxQ());
        }
        adnNetwork.addDiagrammeNP(diagrammeNP);
    }

    /**
     * Reactances are scaled by a ratio derived from the generator's nominal voltage. A missing
     * extension leaves only the xprimd default, and a NaN step-up reactance leaves tfogrpX unset.
     */
    private static void convertShortCircuits(Generator generator, AdnGroupe groupe, boolean subTransStudy) {
        GeneratorShortCircuit generatorShortCircuits = generator.getExtension(GeneratorShortCircuit.class);
        if (generatorShortCircuits != null) {
            double nominalV = generator.getTerminal().getVoltageLevel().getNominalV();
            float conversionRatio = ADNHelper.getImpedanceConversionRatio(nominalV);
            if (!subTransStudy) {
                groupe.setXprimdValue(generatorShortCircuits.getDirectTransX() * conversionRatio);
            } else {
                groupe.setXprimdValue(generatorShortCircuits.getDirectSubtransX() * conversionRatio);
            }

            if (!Double.isNaN(generatorShortCircuits.getStepUpTransformerX())) {
                groupe.setTfogrpX((float) (generatorShortCircuits.getStepUpTransformerX() * conversionRatio));
            }
        } else {
            // Default value
            groupe.setXprimdValue(ADNHelper.NO_VALUE);
        }
    }

    /**
     * Stores setpoints and measured flows after passing each through ADNHelper.checkValue, and
     * resets contrainte to 0.
     */
    private static void convertVariables(ADNConversionContext context, Generator generator, AdnGroupe groupe, Reporter reporter) {
        float pc = ADNHelper.checkValue(generator.getTargetP());
        double targetV = getTargetV(context, generator, reporter);
        // Vc is a percentage of nominal voltage; for example a target of 399 kV on a 380 kV level
        // gives 105.0. A NaN from getTargetV is passed through checkValue like any other value.
        double vc = ADNHelper.checkValue(targetV * 100.0 / generator.getTerminal().getVoltageLevel().getNominalV());
        // IIDM terminal flows use the load convention, so a generator injecting power reads
        // negative; negating them makes, for example, P = -150 become 150.
        double p = ADNHelper.checkValue(-generator.getTerminal().getP()); // Reverted to load sign convention (equilibrium)
        double q = ADNHelper.checkValue(-generator.getTerminal().getQ()); // Reverted to load sign convention (equilibrium)
        double qco = ADNHelper.checkValue(generator.getTargetQ());
        groupe.setPc(pc)
                .setVc(vc)
                .setP(p)
                .setQ(q)
                .setQco(qco)
                .setContrainte(0);
    }

    /**
     * Only Hades2 contexts get compensator data; for other contexts these group fields are left as
     * the factory created them.
     */
    private static void convertCompensator(ADNConversionContext context, Generator generator, AdnGroupe groupe, Reporter reporter) {
        if (context instanceof Hades2ADNConversionContext) {
            Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
            CompensBean compensBean = calculCompens(generator, hades2Context, reporter);
            groupe.setCompensator(compensBean.value)
                    .setCompensatorCoeff(compensBean.coeff)
                    .setCompensatorStatis(compensBean.statis);
        }
    }

    /**
     * Acts only on groups that regulate voltage and are connected. Both switch-off cases fall
     * through to record the name and clear regulation, while every other case returns early and
     * leaves regulation unchanged.
     */
    private static void voltageRegulationFix(AdnGroupe adnGroupe, List<String> generatorsVoltageRegulatorSwitchedOff, boolean cvgCompatibility, Reporter reporter) {
        if (adnGroupe.isVoltageRegulationOn() && adnGroupe.isConnected()) {
            // A reactive range below 1 switches regulation off whether or not cvgCompatibility is
            // set.
            if (adnGroupe.getMaxReactiveRange() < 1) {
                reporter.report(Report.builder()
                        .withKey("smallReactiveRangeGenerator")
                        .withDefaultMessage("Reactive range is too small for generator ${generator}, voltage regulation will be turned off.")
                        .withValue("generator", adnGroupe.getName())
                        .withSeverity(TypedValue.WARN_SEVERITY)
                        .build());
                LOGGER.warn("Reactive range is too small for generator {}, voltage regulation will be turned off.", adnGroupe.getName());
            } else if (cvgCompatibility) {
                // Pc within 0.0001 of zero while Pmin exceeds 0.0001 is treated as a stopped unit;
                // for example Pc 0 with Pmin 50 MW switches regulation off.
                if (Math.abs(adnGroupe.getPc()) < 0.0001 && adnGroupe.getPmin() > 0.0001) {
                    reporter.report(Report.builder()
                            .withKey("generatorAssumedStopped")
                            .withDefaultMessage("Active power is 0 for generator ${generator} with Pmin > 0 (${pmin} MW), voltage regulation will be turned off.")
                            .withValue("generator", adnGroupe.getName())
                            .withTypedValue("pmin", adnGroupe.getPmin(), "ACTIVE_POWER")
                            .withSeverity(TypedValue.WARN_SEVERITY)
                            .build());
                    LOGGER.warn("Active power is 0 for generator {} with Pmin > 0 ({} MW), voltage regulation will be turned off.", adnGroupe.getName(), adnGroupe.getPmin());
                } else {
                    return;
                }
            } else {
                return;
            }
            generatorsVoltageRegulatorSwitchedOff.add(adnGroupe.getName());
            adnGroupe.setRegulating(Boolean.FALSE);
        }
    }

    /**
     * Starts from coeff 0, statis 4 and compensating true, lets the ActivePowerControl extension
     * override statis and value, then derives coeff from the load-flow balance settings.
     */
    private static CompensBean calculCompens(Generator generator, Hades2ADNConversionContext hades2Context, Reporter reporter) {
        LoadFlowParameters lfParameters = hades2Context.getLoadFlowParameters();
        ActivePowerControl<Generator> activePowerControl = generator.getExtension(ActivePowerControl.class);
        CompensBean compens = new CompensBean();
        compens.coeff = 0.0f;
        compens.statis = 4.0f;
        compens.value = true;
        if (activePowerControl != null) {
            if (activePowerControl.isParticipate()) {
                // The droop becomes the statism. If the next check fails, it is overwritten with 0
                // anyway.
                compens.statis = activePowerControl.getDroop();
                compens.value = true;
            } else {
                compens.statis = 0.0f;
                compens.value = false;
            }
        }
        // All four conditions must hold: distributed slack, participation per ADNHelper, a
        // connected terminal and a non-zero target P. Otherwise the else branch disables
        // compensation even when the extension asked to participate.
        if (lfParameters.isDistributedSlack() &&
                ADNHelper.participateToBalance(lfParameters, generator) &&
                generator.getTerminal().isConnected() &&
                Math.abs(generator.getTargetP()) > 0.0) {
            switch (lfParameters.getBalanceType()) {
                case PROPORTIONAL_TO_GENERATION_P:
                    // Coefficient proportional to output; for example target P -120 MW gives 120.
                    compens.coeff = (float) Math.abs(generator.getTargetP());
                    break;
                case PROPORTIONAL_TO_GENERATION_P_MAX:
                    // An absolute Pmax of 5000 MW or more excludes the generator from balancing
                    // instead of letting it dominate the share.
                    if (Math.abs(generator.getMaxP()) >= 5000.0) {
                        reporter.report(Report.builder()
                                .withKey("oddPmaxValueGenerator")
                                .withDefaultMessage("Odd Pmax value (${pmax}) for generator ${generator}, will probably be responsible of bad balance")
                                .withValue("generator", generator.getId())
                                .withTypedValue("pmax", generator.getMaxP(), "ACTIVE_POWER")
                                .withSeverity(TypedValue.WARN_SEVERITY)
                                .build());
                        LOGGER.warn("Odd Pmax value ({}) for generator {}, will probably be responsible of bad balance", generator.getMaxP(), generator.getId());
                        compens.statis = 0f;
                        compens.value = false;
                    } else if (ADNHelper.checkValue(generator.getTargetP()) > generator.getMaxP() ||
                            ADNHelper.checkValue(generator.getTargetP()) < generator.getMinP()) {
                        reporter.report(Report.builder()
                                .withKey("activePowerOutsideReactiveLimitsGenerator")
                                .withDefaultMessage("Active power setpoint (${activePower}) outside reactive limits for generator ${generator}")
                                .withValue("generator", generator.getId())
                                .withTypedValue("activePower", ADNHelper.checkValue(generator.getTargetP()), "ACTIVE_POWER")
                                .withSeverity(TypedValue.WARN_SEVERITY)
                                .build());
                        LOGGER.warn("Active power setpoint ({}) outside reactive limits for generator {}", ADNHelper.checkValue(generator.getTargetP()), generator.getId());
                        compens.statis = 0f;
                        compens.value = false;
                    } else {
                        // The zero check guards the division. For example, Pmax 500 with droop 4
                        // gives coeff 125, while a zero droop leaves coeff at 0.
                        if (compens.statis != 0.0f) {
                            compens.coeff = (float) Math.abs(generator.getMaxP() / compens.statis);
                        }
                    }
                    break;
                // Load-based balancing gives generators no compensating role, so these two balance
                // types switch compensation off.
                case PROPORTIONAL_TO_LOAD:
                case PROPORTIONAL_TO_CONFORM_LOAD:
                    compens.statis = 0f;
                    compens.value = false;
                    break;
                default:
                    // Reached only by a balance type not listed above; it fails the conversion
                    // instead of guessing.
                    throw new AssertionError("Unexpected BalanceType value: " + lfParameters.getBalanceType());
            }
        } else {
            compens.value = false;
            compens.statis = 0f;
        }
        return compens;
    }

    /**
     * A local terminal returns targetV as is. A remote terminal with no node gives NaN. Otherwise
     * the remote target is rescaled to the local level by the ratio of nominal voltages, for
     * example 236.25 kV at a 225 kV bus seen from a 20 kV level gives 21.0 kV.
     */
    private static double getTargetV(ADNConversionContext context, Generator generator, Reporter reporter) {
        if (hasLocalRegulationTerminal(context, generator)) {
            return generator.getTargetV();
        } else {
            Integer regNum = ADNHelper.getNoeudNum(context, generator.getRegulatingTerminal());
            if (regNum == null) {
                return Double.NaN;
            } else {
                double localNominalV = generator.getTerminal().getVoltageLevel().getNominalV();
                double remoteNominalV = generator.getRegulatingTerminal().getVoltageLevel().getNominalV();
                double localTargetV = generator.getTargetV() * localNominalV / remoteNominalV;

                // Only Hades2 contexts report the rescaling: at debug level when remote voltage
                // generators are enabled, as a warning otherwise. Other contexts rescale silently.
                if (context instanceof Hades2ADNConversionContext) {
                    Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
                    if (hades2Context.getAdnLoadFlowParameters().isRemoteVoltageGenerators()) {
                        reporter.report(Report.builder()
                                .withKey("rescaleTargetVGenerator")
                                .withDefaultMessage("Rescale target voltage of generator ${generator} with remote control: ${targetV} -> ${localTargetV}")
                                .withValue("generator", generator.getId())
                                .withValue("targetV", generator.getTargetV())
                                .withValue("localTargetV", localTargetV)
                                .withSeverity(TypedValue.DEBUG_SEVERITY)
                                .build());
                        LOGGER.debug("Rescale target voltage of generator {} with remote control: {} -> {}", generator.getId(), generator.getTargetV(), localTargetV);
                    } else {
                        reporter.report(Report.builder()
                                .withKey("rescaleTargetVGenerator")
                                .withDefaultMessage("Rescale target voltage of generator ${generator} with remote control: ${targetV} -> ${localTargetV}")
                                .withValue("generator", generator.getId())
                                .withValue("targetV", generator.getTargetV())
                                .withValue("localTargetV", localTargetV)
                                .withSeverity(TypedValue.WARN_SEVERITY)
                                .build());
                        LOGGER.warn("Rescale target voltage of generator {} with remote control: {} -> {}", generator.getId(), generator.getTargetV(), localTargetV);
                    }
                }
                return localTargetV;
            }
        }
    }

    /**
     * Carries calculCompens results into the group: value is whether the generator compensates,
     * coeff its participation weight, statis its statism.
     */
    public static class CompensBean {
        boolean value;
        float coeff;
        float statis;
    }
}
