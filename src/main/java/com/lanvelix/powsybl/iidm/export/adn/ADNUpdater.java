/*
 * Copies computed results held in an AdnNetwork back onto the IIDM Network, writing terminal
 * flows, bus voltages and angles, tap positions and, on request, setpoints and regulation states.
 * The public update walks each equipment family in a fixed order. For each item it fetches the
 * matching AdnNetwork record through the shared StringToIntMapper, keyed by an ADNSubset and the
 * equipment id or an id derived from it. Buses are written first because the generator, shunt, VSC
 * and tap changer steps later read those voltages back from the network. Converter stations are
 * updated before their HVDC line, since the line check reads the P they just received.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Battery;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.HvdcConverterStation;
import com.powsybl.iidm.network.HvdcLine;
import com.powsybl.iidm.network.Line;
import com.powsybl.iidm.network.Load;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.PhaseTapChanger;
import com.powsybl.iidm.network.RatioTapChanger;
import com.powsybl.iidm.network.ShuntCompensator;
import com.powsybl.iidm.network.StaticVarCompensator;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.ThreeWindingsTransformer;
import com.powsybl.iidm.network.TwoWindingsTransformer;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.iidm.network.VscConverterStation;
import com.powsybl.iidm.network.extensions.HvdcAngleDroopActivePowerControl;
import com.powsybl.iidm.network.extensions.HvdcAngleDroopActivePowerControlAdder;
import com.powsybl.iidm.network.extensions.ThreeWindingsTransformerToBeEstimated;
import com.powsybl.iidm.network.extensions.TwoWindingsTransformerToBeEstimated;
import com.lanvelix.powsybl.iidm.network.extensions.cvg.StandbyAutomaton;

import java.util.Optional;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADNUpdater {

    /**
     * Used only by setRegulatedTapPosition, to warn about a tap offset that falls outside the
     * changer's range.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ADNUpdater.class);

    private final Network network;

    /**
     * Turns an (ADNSubset, id) pair into the integer index that each AdnNetwork getter expects;
     * every update step depends on ids having been registered under the right subset.
     */
    private final StringToIntMapper<ADNSubset> mapper;

    /**
     * When true, voltages go onto bus-breaker view buses; otherwise they go onto bus view buses;
     * the ids looked up under NOEUD are the ids of that view's buses.
     */
    private final boolean withCouplers;

    public ADNUpdater(Network network, StringToIntMapper<ADNSubset> mapper, boolean withCouplers) {
        this.network = network;
        this.mapper = mapper;
        this.withCouplers = withCouplers;
    }

    /**
     * Defaults to the bus view, so coupler-level buses are not addressed individually.
     */
    public ADNUpdater(Network network, StringToIntMapper<ADNSubset> mapper) {
        this(network, mapper, false);
    }

    private Iterable<Bus> getBuses(Network n) {
        if (withCouplers) {
            return n.getBusBreakerView().getBuses();
        } else {
            return n.getBusView().getBuses();
        }
    }

    /**
     * Exact comparison with the ADNHelper.NO_VALUE sentinel; only that value becomes NaN, and
     * every other value, NaN included, passes through unchanged.
     */
    private static double checkValue(double value) {
        return value == ADNHelper.NO_VALUE ? Double.NaN : value;
    }

    /**
     * The group record is fetched before the connection test, so a battery must be mapped under
     * GROUPE even when it is off any bus; no target values are touched for batteries.
     */
    private void updateBattery(Battery b, AdnNetwork adnNetwork) {
        Terminal t = b.getTerminal();
        AdnGroupe adnGroupe = adnNetwork.getGenerator(mapper.getInt(ADNSubset.GROUPE, b.getId()));
        if (t.getBusView().getBus() != null) {
            double p = adnGroupe.getP();
            double q = adnGroupe.getQ();
            // Network terminals carry the opposite sign of the group record, e.g. a record P of 50
            // and Q of -10 are written as P -50 and Q 10.
            t.setP(-checkValue(p)).setQ(-checkValue(q));
        } else {
            t.setP(Double.NaN).setQ(Double.NaN);
        }
    }

    /**
     * Writes side 1 and side 2 flows of a record mapped under QUADRIPOLE; a null terminal is
     * skipped, which lets dangling lines and three-winding legs reuse this for one side only; ids
     * mapped only under COUPLAGE receive nothing.
     */
    private void updateBranch(AdnNetwork adnNetwork, Terminal t1, Terminal t2, String id) {
        if (mapper.isMapped(ADNSubset.QUADRIPOLE, id)) {
            AdnQuad adnQuad = adnNetwork.getQuad(mapper.getInt(ADNSubset.QUADRIPOLE, id));
            if (t1 != null) {
                // A terminal without a bus view bus gets NaN flows, so flows left from an earlier
                // state are not kept.
                if (t1.getBusView().getBus() != null) {
                    t1.setP(checkValue(adnQuad.getP1())).setQ(checkValue(adnQuad.getQ1()));
                } else {
                    t1.setP(Double.NaN).setQ(Double.NaN);
                }
            }
            if (t2 != null) {
                if (t2.getBusView().getBus() != null) {
                    t2.setP(checkValue(adnQuad.getP2())).setQ(checkValue(adnQuad.getQ2()));
                } else {
                    t2.setP(Double.NaN).setQ(Double.NaN);
                }
            }
        } else if (!mapper.isMapped(ADNSubset.COUPLAGE, id)) {
            // Reached when an id is registered under neither QUADRIPOLE nor COUPLAGE, meaning the
            // branch set and the mapper disagree.
            throw new AssertionError();
        }
    }

    private void updateBuses(Network network, AdnNetwork adnNetwork) {
        // Resets every bus-breaker bus first, so any bus the second pass does not write ends with
        // NaN rather than a stale value.
        for (Bus b : network.getBusBreakerView().getBuses()) {
            b.setV(Double.NaN);
            b.setAngle(Double.NaN);
        }
        for (Bus b : getBuses(network)) {
            AdnNoeud adnNoeud = adnNetwork.getBus(mapper.getInt(ADNSubset.NOEUD, b.getId()));
            // Record V is a percentage of nominal voltage, e.g. 102 at a 400 kV level gives 102 *
            // 400 / 100 = 408 kV; a sentinel V becomes NaN and stays NaN after scaling.
            b.setV(checkValue(adnNoeud.getV()) * b.getVoltageLevel().getNominalV() / 100);
            // Record phase is in radians; it is converted to degrees and passed through a float
            // cast, so it keeps float precision only.
            b.setAngle((float) Math.toDegrees(checkValue(adnNoeud.getPh())));
        }
    }

    private void updateConverterStation(AdnNetwork adnNetwork, HvdcConverterStation<?> converterStation,
        boolean updateAfterEstimation) {
        Terminal terminal = converterStation.getTerminal();
        switch (converterStation.getHvdcType()) {
            case VSC:
                AdnVscStation adnVscStation = adnNetwork.getVscStation(mapper.getInt(ADNSubset.STATION_VSC, converterStation.getId()));
                if (terminal.getBusView().getBus() != null) {
                    // VSC values are written as read, with neither the sentinel check nor the sign
                    // inversion used for groups.
                    terminal.setP(adnVscStation.getP()).setQ(adnVscStation.getQ());
                } else {
                    terminal.setP(Double.NaN).setQ(Double.NaN);
                }
                if (updateAfterEstimation) {
                    VscConverterStation vscConverterStation = (VscConverterStation)converterStation;
                    // Takes the voltage that updateBuses already wrote on the regulating bus, or
                    // NaN when the regulating terminal has no bus view bus; the VSC type case is
                    // what allows the cast above.
                    double voltageSetpoint = Optional.ofNullable(vscConverterStation.getRegulatingTerminal().getBusView().getBus()).map(Bus::getV).orElse(Double.NaN);
                    vscConverterStation.setVoltageSetpoint(voltageSetpoint);
                }
                break;
            case LCC:
                AdnLccStation adnLccStation = adnNetwork.getLccStation(mapper.getInt(ADNSubset.STATION_LCC, converterStation.getId()));
                if (terminal.getBusView().getBus() != null) {
                    // LCC reactive power comes from the station consumption field, and when the
                    // terminal is off any bus only P is reset here.
                    terminal.setP(adnLccStation.getP());
                    terminal.setQ(adnLccStation.getQConsomStation());
                } else {
                    terminal.setP(Double.NaN);
                }
                break;
            default:
                // Any converter type other than VSC or LCC stops the whole update.
                throw new AssertionError("HVDC type not supported: " + converterStation.getHvdcType());
        }
    }

    private void updateDanglingLine(DanglingLine dl, AdnNetwork adnNetwork) {
        Terminal t = dl.getTerminal();
        // Only side 1 is passed, so only the network-side terminal gets flows from the QUADRIPOLE
        // record.
        updateBranch(adnNetwork, dl.getTerminal(), null, dl.getId());
        // The boundary node is registered under NOEUD with the dangling line's own id; having no
        // bus, its voltage and angle are stored as string properties "v" and "angle", scaled as in
        // updateBuses.
        AdnNoeud adnNoeud = adnNetwork.getBus(mapper.getInt(ADNSubset.NOEUD, dl.getId()));
        dl.setProperty("v", Float.toString((float) (checkValue(adnNoeud.getV()) * t.getVoltageLevel().getNominalV() / 100)));
        dl.setProperty("angle", Float.toString((float) Math.toDegrees(checkValue(adnNoeud.getPh()))));
    }

    private void updateGenerator(Generator g, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        Terminal t = g.getTerminal();
        // The same record supplies the terminal flows and, after estimation, the targets; record
        // values keep the group sign when used as targets.
        AdnGroupe adnGroupe = adnNetwork.getGenerator(mapper.getInt(ADNSubset.GROUPE, g.getId()));
        double p = adnGroupe.getP();
        double q = adnGroupe.getQ();
        if (t.getBusView().getBus() != null) {
            t.setP(-checkValue(p)).setQ(-checkValue(q));
        } else {
            t.setP(Double.NaN).setQ(Double.NaN);
        }

        if (updateAfterEstimation) {
            // Set target values after estimation
            Terminal regulatingTerminal = g.getRegulatingTerminal();
            if (regulatingTerminal.isConnected()) {
                // Target P gets the record P without inversion, e.g. a record P of 50 gives
                // targetP 50 while the terminal shows -50.
                g.setTargetP(checkValue(p));
                // Update voltage setpoint
                if (g.isVoltageRegulatorOn()) {
                    // Reads the voltage written by updateBuses on the regulating bus, so
                    // updateBuses must have run before this.
                    g.setTargetV(regulatingTerminal.getBusView().getBus().getV());
                } else {
                    g.setTargetQ(checkValue(q));
                }
            } else {
                // With a disconnected regulating terminal, no target is refreshed and voltage
                // regulation is switched off.
                g.setVoltageRegulatorOn(false);
            }
            // Switch-off reactive regulation for a non-connected generators
            if (!t.isConnected()) {
                // Runs after the branch above and overrides it, so a disconnected generator ends
                // with regulation off and targetQ 0 whatever was set just before.
                g.setVoltageRegulatorOn(false);
                g.setTargetQ(0);
            }
        }
    }

    private void updateHvdcLine(HvdcLine hvdcLine, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        // Nothing changes on the line itself unless targets are requested.
        if (updateAfterEstimation) {
            // Relies on the converter terminal P values written by updateConverterStation in the
            // same loop pass, and throws before any setpoint is touched.
            checkModeAndActivePowerSignConsistency(hvdcLine);
            if (hvdcLine.getConverterStation1().getHvdcType() == HvdcConverterStation.HvdcType.VSC) {
                if (hvdcLine.getConvertersMode() == HvdcLine.ConvertersMode.SIDE_1_RECTIFIER_SIDE_2_INVERTER) {
                    VscConverterStation vscConverterStation1 = (VscConverterStation) hvdcLine.getConverterStation1();
                    // The setpoint is taken from the rectifier side: station 1 in
                    // SIDE_1_RECTIFIER_SIDE_2_INVERTER mode, otherwise station 2.
                    hvdcLine.setActivePowerSetpoint(vscConverterStation1.getRegulatingTerminal().getP());
                } else {
                    VscConverterStation vscConverterStation2 = (VscConverterStation) hvdcLine.getConverterStation2();
                    hvdcLine.setActivePowerSetpoint(vscConverterStation2.getRegulatingTerminal().getP());
                }
                AdnVsc vsc = adnNetwork.getVsc(mapper.getInt(ADNSubset.VSC, hvdcLine.getId()));
                // In AC emulation mode the record P0 is written into the angle droop extension,
                // and the extension is created with that P0 when absent.
                if (vsc.getModePilotageP().equals(HvdcHelper.AC_EMULATION)) {
                    if (hvdcLine.getExtension(HvdcAngleDroopActivePowerControl.class) != null) {
                        hvdcLine.getExtension(HvdcAngleDroopActivePowerControl.class).setP0(vsc.getP0());
                    } else {
                        hvdcLine.newExtension(HvdcAngleDroopActivePowerControlAdder.class).withP0(vsc.getP0()).add();
                    }
                }
            } else {
                // Any line whose station 1 is not VSC is read as LCC; its active power setpoint is
                // left unchanged and only P0 may be updated.
                AdnLcc lcc = adnNetwork.getLcc(mapper.getInt(ADNSubset.LCC, hvdcLine.getId()));
                if (lcc.getModePilotageP().equals(HvdcHelper.AC_EMULATION)) {
                    if (hvdcLine.getExtension(HvdcAngleDroopActivePowerControl.class) != null) {
                        hvdcLine.getExtension(HvdcAngleDroopActivePowerControl.class).setP0(lcc.getP0());
                    } else {
                        hvdcLine.newExtension(HvdcAngleDroopActivePowerControlAdder.class).withP0(lcc.getP0()).add();
                    }
                }
            }
        }
    }

    private void updateLoad(Load l, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        Terminal t = l.getTerminal();
        AdnConso adnConso = adnNetwork.getLoad(mapper.getInt(ADNSubset.CONSO, l.getId()));
        // Total consumption is the fixed part plus the second part, e.g. 30 + 5 = 35 MW; a
        // sentinel in either part makes the sum NaN.
        double p = checkValue(adnConso.getPeFixe()) + checkValue(adnConso.getPeAff());
        double q = checkValue(adnConso.getQeFixe()) + checkValue(adnConso.getQeAff());

        if (t.getBusView().getBus() != null) {
            // Loads keep the record sign, unlike groups, shunts and static var compensators, which
            // are inverted.
            t.setP(p).setQ(q);
        } else {
            t.setP(Double.NaN).setQ(Double.NaN);
        }

        if (updateAfterEstimation) {
            if (t.isConnected()) {
                // A disconnected load gets P0 and Q0 of 0 rather than the computed values.
                l.setP0(p).setQ0(q);
            } else {
                l.setP0(0).setQ0(0);
            }
        }
    }

    private void updatePhaseTapChanger(TwoWindingsTransformer twt, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        PhaseTapChanger ptc = twt.getPhaseTapChanger();
        if (ptc != null) {
            // With no TwoWindingsTransformerToBeEstimated extension the position counts as not
            // estimated.
            boolean shouldEstimatePhaseTapChangerPosition = (twt.getExtension(TwoWindingsTransformerToBeEstimated.class) != null) ?
                twt.getExtension(TwoWindingsTransformerToBeEstimated.class).shouldEstimatePhaseTapChanger() : false;

            // DC computation case
            if (updateAfterEstimation && !shouldEstimatePhaseTapChangerPosition) {
                // When targets are requested but the position was not estimated, the tap goes to
                // the neutral position if one exists, else to the lowest tap; the record is not
                // read.
                OptionalInt ptcOptionalNeutralPosition = ptc.getNeutralPosition();
                if (ptcOptionalNeutralPosition.isPresent()) {
                    ptc.setTapPosition(ptcOptionalNeutralPosition.getAsInt());
                } else {
                    ptc.setTapPosition(ptc.getLowTapPosition());
                }
            } else { // AC computation case
                // Without updateAfterEstimation this path is always taken; the record plot is an
                // offset from the lowest tap, e.g. low tap -16 and plot 20 give position 4.
                AdnDephaseur adnDephaseur = adnNetwork.getDephaseur(mapper.getInt(ADNSubset.DEPHASEUR, twt.getId()));
                ptc.setTapPosition(adnDephaseur.getPlot() + ptc.getLowTapPosition());
            }

            // Set target values after estimation
            if (updateAfterEstimation) {
                if (ptc.isRegulating() && ptc.getRegulationTerminal() != null) {
                    if (ptc.getRegulationMode() == PhaseTapChanger.RegulationMode.ACTIVE_POWER_CONTROL) {
                        // Active power control takes the P of the regulation terminal's bus view
                        // bus, as now held in the network.
                        ptc.setRegulationValue(ptc.getRegulationTerminal().getBusView().getBus().getP());
                    } else if (ptc.getRegulationMode() == PhaseTapChanger.RegulationMode.CURRENT_LIMITER) {
                        // Current limiter takes the smaller permanent limit of the two sides, e.g.
                        // 1000 A and 800 A give 800 A.
                        ptc.setRegulationValue(Math.min(twt.getCurrentLimits1().getPermanentLimit(),
                                twt.getCurrentLimits2().getPermanentLimit()));
                    }
                }
            }
        }
    }

    private void updatePhaseTapChanger(ThreeWindingsTransformer twt, AdnNetwork adnNetwork, boolean updateAfterEstimation, int phaseTapChangerNumber) {
        PhaseTapChanger ptc = null;
        boolean shouldEstimatePhaseTapChangerPosition = false;
        String ptcNumberToString = "";
        // The number selects the leg, its estimation flag and the id suffix; e.g. transformer "T3"
        // with number 2 looks up "T3_2" under DEPHASEUR.
        switch (phaseTapChangerNumber) {
            case 1:
                ptc = twt.getLeg1().getPhaseTapChanger();
                shouldEstimatePhaseTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimatePhaseTapChanger1() : false;
                ptcNumberToString = "_1";
                break;
            case 2:
                ptc = twt.getLeg2().getPhaseTapChanger();
                shouldEstimatePhaseTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimatePhaseTapChanger2() : false;
                ptcNumberToString = "_2";
                break;
            case 3:
                ptc = twt.getLeg3().getPhaseTapChanger();
                shouldEstimatePhaseTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimatePhaseTapChanger3() : false;
                ptcNumberToString = "_3";
                break;
            default:
                // Only numbers 1, 2 and 3 are accepted.
                throw new IllegalArgumentException("Phase tap changer number must be 1, 2 or 3 and not " + phaseTapChangerNumber);
        }
        if (ptc != null) {
            // DC computation case
            if (updateAfterEstimation && !shouldEstimatePhaseTapChangerPosition) {
                OptionalInt ptcOptionalNeutralPosition = ptc.getNeutralPosition();
                if (ptcOptionalNeutralPosition.isPresent()) {
                    ptc.setTapPosition(ptcOptionalNeutralPosition.getAsInt());
                } else {
                    ptc.setTapPosition(ptc.getLowTapPosition());
                }
            } else { // AC computation case
                // The suffixed id lets each leg have its own DEPHASEUR record; the plot is again
                // an offset from the lowest tap.
                AdnDephaseur adnDephaseur = adnNetwork.getDephaseur(mapper.getInt(ADNSubset.DEPHASEUR, twt.getId() + ptcNumberToString));
                ptc.setTapPosition(adnDephaseur.getPlot() + ptc.getLowTapPosition());
            }

            // Set target values after estimation
            if (updateAfterEstimation) {
                if (ptc.isRegulating() && ptc.getRegulationTerminal() != null) {
                    if (ptc.getRegulationMode() == PhaseTapChanger.RegulationMode.ACTIVE_POWER_CONTROL) {
                        ptc.setRegulationValue(ptc.getRegulationTerminal().getBusView().getBus().getP());
                    } else if (ptc.getRegulationMode() == PhaseTapChanger.RegulationMode.CURRENT_LIMITER) {
                        // Whatever leg's changer this is, the regulation value comes from leg 1's
                        // permanent current limit.
                        ptc.setRegulationValue(twt.getLeg1().getCurrentLimits().getPermanentLimit());
                    }
                }
            }
        }
    }

    private void updateRatioTapChanger(TwoWindingsTransformer twt, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        RatioTapChanger rtc = twt.getRatioTapChanger();
        if (rtc != null) {
            // With no extension, the ratio tap changer counts as not estimated.
            boolean shouldEstimateRatioTapChangerPosition = (twt.getExtension(TwoWindingsTransformerToBeEstimated.class) != null) ?
                twt.getExtension(TwoWindingsTransformerToBeEstimated.class).shouldEstimateRatioTapChanger() : false;

            // DC computation case
            if (updateAfterEstimation && !shouldEstimateRatioTapChangerPosition) {
                OptionalInt rtcOptionalNeutralPosition = rtc.getNeutralPosition();
                if (rtcOptionalNeutralPosition.isPresent()) {
                    rtc.setTapPosition(rtcOptionalNeutralPosition.getAsInt());
                } else {
                    rtc.setTapPosition(rtc.getLowTapPosition());
                }
            } else { // AC computation case
                AdnRegleur adnRegleur = adnNetwork.getRegleur(mapper.getInt(ADNSubset.REGLEUR, twt.getId()));
                // Goes through setRegulatedTapPosition, which leaves the position unchanged and
                // logs a warning when the offset exceeds the tap range.
                setRegulatedTapPosition(adnRegleur, rtc);
            }

            // Set target values after estimation
            if (updateAfterEstimation) {
                // Runs after either branch above, so target V is refreshed from the regulated bus
                // whether or not the position was estimated, and only when that bus exists.
                if (rtc.getRegulationTerminal() != null && rtc.isRegulating()) {
                    Bus bus = rtc.getRegulationTerminal().getBusView().getBus();
                    if (bus != null) {
                        rtc.setTargetV(bus.getV());
                    }
                }
            }
        }
    }

    private void updateRatioTapChanger(ThreeWindingsTransformer twt, AdnNetwork adnNetwork, boolean updateAfterEstimation, int ratioTapChangerNumber) {
        RatioTapChanger rtc = null;
        boolean shouldEstimateRatioTapChangerPosition = false;
        String rtcNumberToString = "";
        // Same leg selection and id suffix scheme as for the phase tap changers, with records read
        // under REGLEUR.
        switch (ratioTapChangerNumber) {
            case 1:
                rtc = twt.getLeg1().getRatioTapChanger();
                shouldEstimateRatioTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimateRatioTapChanger1() : false;
                rtcNumberToString = "_1";
                break;
            case 2:
                rtc = twt.getLeg2().getRatioTapChanger();
                shouldEstimateRatioTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimateRatioTapChanger2() : false;
                rtcNumberToString = "_2";
                break;
            case 3:
                rtc = twt.getLeg3().getRatioTapChanger();
                shouldEstimateRatioTapChangerPosition = (twt.getExtension(ThreeWindingsTransformerToBeEstimated.class) != null) ?
                    twt.getExtension(ThreeWindingsTransformerToBeEstimated.class).shouldEstimateRatioTapChanger3() : false;
                rtcNumberToString = "_3";
                break;
            default:
                throw new IllegalArgumentException("Ratio tap changer number must be 1, 2 or 3 and not " + ratioTapChangerNumber);
        }
        // DC computation case
        if (rtc != null && updateAfterEstimation && !shouldEstimateRatioTapChangerPosition) {
            OptionalInt rtcOptionalNeutralPosition = rtc.getNeutralPosition();
            if (rtcOptionalNeutralPosition.isPresent()) {
                rtc.setTapPosition(rtcOptionalNeutralPosition.getAsInt());
            } else {
                rtc.setTapPosition(rtc.getLowTapPosition());
            }
        } else { // AC computation case
            if (rtc != null) {
                AdnRegleur adnRegleur = adnNetwork.getRegleur(mapper.getInt(ADNSubset.REGLEUR, twt.getId() + rtcNumberToString));
                setRegulatedTapPosition(adnRegleur, rtc);

                // Set target values after estimation
                if (updateAfterEstimation && rtc.getRegulationTerminal() != null && rtc.isRegulating() && rtc.getRegulationTerminal().getBusView().getBus() != null) {
                    rtc.setTargetV(rtc.getRegulationTerminal().getBusView().getBus().getV());
                }
            }
        }
    }

    private void updateShunt(ShuntCompensator sc, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        Terminal t = sc.getTerminal();
        AdnShunt adnShunt = adnNetwork.getShunt(mapper.getInt(ADNSubset.MCS, sc.getId()));

        if (t.getBusView().getBus() != null) {
            // Only Q is written, with the record sign inverted; P on a shunt terminal is not
            // touched.
            t.setQ(-checkValue(adnShunt.getQ()));
        } else {
            t.setQ(Double.NaN);
        }

        if (updateAfterEstimation) {
            Terminal regulatingTerminal = sc.getRegulatingTerminal();
            if (regulatingTerminal.isConnected()) {
                // Reads the voltage written by updateBuses on the regulating bus.
                sc.setTargetV(regulatingTerminal.getBusView().getBus().getV());
            } else {
                sc.setVoltageRegulatorOn(false);
            }
            // Switch-off voltage regulation for a non-connected shunts
            if (!t.isConnected()) {
                sc.setVoltageRegulatorOn(false);
            }
            // Reinitialize Deadband to zero (no deadband)
            sc.setTargetDeadband(0.);
        } else {
            // Update section switched-on from the new computed nominal susceptance
            double updatedB = adnShunt.getCalculatedB();
            double conversionRatio = ADNHelper.getAdmittanceConversionRatio(sc.getTerminal().getVoltageLevel().getNominalV());
            // The record susceptance is compared with the current one scaled to record units; an
            // exact match or NaN leaves the section count as it is.
            if (!Double.isNaN(updatedB) && updatedB != sc.getB() * conversionRatio) {
                // Find the new computed number of section switched-on
                boolean updatedSection = false;
                // Scans every count from 0 to the maximum and keeps the first whose scaled
                // susceptance lies within 1e-7 of the record, e.g. a record value equal to getB(2)
                // times the ratio gives section count 2.
                for (int i = 0; i <= sc.getMaximumSectionCount(); i++) {
                    if (Math.abs(updatedB - sc.getB(i) * conversionRatio) < Math.pow(10, -7)) {
                        sc.setSectionCount(i);
                        updatedSection = true;
                        break;
                    }
                }
                if (!updatedSection) {
                    // No section count reproduces the record susceptance, so the update stops
                    // instead of guessing a count.
                    throw new AssertionError("Updated nominal susceptance does not correspond to any existing section for shunt compensator " + sc.getId());
                }
            }
        }
    }

    private void updateStaticVarCompensator(StaticVarCompensator svc, AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        Terminal t = svc.getTerminal();
        VoltageLevel vl = t.getVoltageLevel();
        AdnCspr adnCspr = adnNetwork.getCspr(mapper.getInt(ADNSubset.CSPR, svc.getId()));

        if (t.getBusView().getBus() != null) {
            // Only Q is written, with the record sign inverted, as for shunts.
            t.setQ(-checkValue(adnCspr.getQ()));
        } else {
            t.setQ(Double.NaN);
        }

        // Set regulation parameters after estimation only
        if (!updateAfterEstimation) {
            return;
        }
        Terminal regulatingTerminal = svc.getRegulatingTerminal();
        if (regulatingTerminal.isConnected()) {
            StandbyAutomaton standbyAutomaton = svc.getExtension(StandbyAutomaton.class);
            // Standby is cleared only when the extension exists and the record reports the device
            // in service; the setpoint is a percentage of nominal, e.g. Vimp 100 at a 225 kV level
            // gives 225 kV.
            if (standbyAutomaton != null && adnCspr.isOnEtatMarche()) {
                standbyAutomaton.setStandby(false);
                svc.setVoltageSetpoint(adnCspr.getVimp() / 100.f * vl.getNominalV());
            }
            if (svc.getRegulationMode() == StaticVarCompensator.RegulationMode.REACTIVE_POWER) {
                // In reactive power mode the setpoint matches the Q just written on the terminal.
                svc.setReactivePowerSetpoint(-checkValue(adnCspr.getQ()));
            }
        } else {
            svc.setRegulationMode(StaticVarCompensator.RegulationMode.OFF);
        }
        // Switch-off regulation for a non-connected static var compensator
        if (!t.isConnected()) {
            // Checked after the regulating-terminal case, so a disconnected device always ends
            // with regulation OFF.
            svc.setRegulationMode(StaticVarCompensator.RegulationMode.OFF);
        }
    }

    private void updateThreeWindingsTransformerStarBus(ThreeWindingsTransformer twt, AdnNetwork adnNetwork) {
        // The star node is registered under NOEUD with the transformer's id; its voltage is scaled
        // by the rated star voltage instead of a level's nominal voltage and stored as "v" and
        // "angle" properties.
        AdnNoeud adnNoeudM = adnNetwork.getBus(mapper.getInt(ADNSubset.NOEUD, twt.getId()));
        twt.setProperty("v", Float.toString((float) (checkValue(adnNoeudM.getV()) * twt.getRatedU0() / 100)));
        twt.setProperty("angle", Float.toString((float) Math.toDegrees(checkValue(adnNoeudM.getPh()))));
    }

    /**
     * Writes flows, voltages and record tap positions without touching targets; this mode also
     * recomputes shunt section counts from the record susceptance.
     */
    public void update(AdnNetwork adnNetwork) {
        update(adnNetwork, false);
    }

    /**
     * @param adnNetwork
     * @param updateAfterEstimation Also update target values and regulation states:
     *                             - Switch-off regulation of generators, shunts and static var compensators that are disconnected or whose regulating terminal is disconnected
     *                             - Set target voltage of the connected generators whose voltage regulation is still on as the computed voltage
     *                             - Set target voltage of the shunts with a connected regulating terminal as the computed voltage
     *                             - Set target reactive power of the generators with voltage regulation switched-off as the computed reactive power
     */
    public void update(AdnNetwork adnNetwork, boolean updateAfterEstimation) {
        // Must come first: later steps read bus voltages back from the network for their targets.
        updateBuses(network, adnNetwork);
        for (Generator g : network.getGenerators()) {
            updateGenerator(g, adnNetwork, updateAfterEstimation);
        }
        for (Battery b : network.getBatteries()) {
            updateBattery(b, adnNetwork);
        }
        for (Load l : network.getLoads()) {
            updateLoad(l, adnNetwork, updateAfterEstimation);
        }
        for (ShuntCompensator sc : network.getShuntCompensators()) {
            updateShunt(sc, adnNetwork, updateAfterEstimation);
        }
        for (Line l : network.getLines()) {
            // Lines use both terminals with their own id, so each must be mapped under QUADRIPOLE
            // or COUPLAGE.
            updateBranch(adnNetwork, l.getTerminal1(), l.getTerminal2(), l.getId());
        }
        for (DanglingLine dl : network.getDanglingLines()) {
            updateDanglingLine(dl, adnNetwork);
        }
        for (StaticVarCompensator svc : network.getStaticVarCompensators()) {
            updateStaticVarCompensator(svc, adnNetwork, updateAfterEstimation);
        }
        for (TwoWindingsTransformer twt : network.getTwoWindingsTransformers()) {
            // Flows are written before tap changes; the phase tap changer's current limiter case
            // reads the transformer's limits.
            updateBranch(adnNetwork, twt.getTerminal1(), twt.getTerminal2(), twt.getId());
            updateRatioTapChanger(twt, adnNetwork, updateAfterEstimation);
            updatePhaseTapChanger(twt, adnNetwork, updateAfterEstimation);
        }
        for (ThreeWindingsTransformer twt : network.getThreeWindingsTransformers()) {
            Terminal t1 = twt.getLeg1().getTerminal();
            Terminal t2 = twt.getLeg2().getTerminal();
            Terminal t3 = twt.getLeg3().getTerminal();

            String leg1Id = BranchHelper.getLeg1Id(twt);
            String leg2Id = BranchHelper.getLeg2Id(twt);
            String leg3Id = BranchHelper.getLeg3Id(twt);

            // Each leg has its own branch id from BranchHelper, and only that leg's terminal is
            // passed, as side 1.
            updateBranch(adnNetwork, t1, null, leg1Id);
            updateBranch(adnNetwork, t2, null, leg2Id);
            updateBranch(adnNetwork, t3, null, leg3Id);
            updateRatioTapChanger(twt, adnNetwork, updateAfterEstimation, 1);
            updateRatioTapChanger(twt, adnNetwork, updateAfterEstimation, 2);
            updateRatioTapChanger(twt, adnNetwork, updateAfterEstimation, 3);
            updatePhaseTapChanger(twt, adnNetwork, updateAfterEstimation, 1);
            updatePhaseTapChanger(twt, adnNetwork, updateAfterEstimation, 2);
            updatePhaseTapChanger(twt, adnNetwork, updateAfterEstimation, 3);
            // Runs for every three-winding transformer, so each must have a NOEUD entry under its
            // own id.
            updateThreeWindingsTransformerStarBus(twt, adnNetwork);
        }
        for (HvdcLine hvdcLine : network.getHvdcLines()) {
            HvdcConverterStation<?> converterStation1 = hvdcLine.getConverterStation1();
            HvdcConverterStation<?> converterStation2 = hvdcLine.getConverterStation2();
            // Both stations get their P before updateHvdcLine, whose consistency check reads them.
            updateConverterStation(adnNetwork, converterStation1, updateAfterEstimation);
            updateConverterStation(adnNetwork, converterStation2, updateAfterEstimation);
            updateHvdcLine(hvdcLine, adnNetwork, updateAfterEstimation);
        }
    }

    private void checkModeAndActivePowerSignConsistency(HvdcLine hvdcLine) {
        // SIDE_1_RECTIFIER_SIDE_2_INVERTER requires station 1 P >= 0 and station 2 P <= 0, e.g. P1
        // of -10 throws; a NaN P makes every comparison false and is never flagged.
        boolean inconsistentRectifierSide = hvdcLine.getConvertersMode() == HvdcLine.ConvertersMode.SIDE_1_RECTIFIER_SIDE_2_INVERTER &&
                (hvdcLine.getConverterStation1().getTerminal().getP() < 0 || hvdcLine.getConverterStation2().getTerminal().getP() > 0);
        boolean inconsistentInverterSide = hvdcLine.getConvertersMode() == HvdcLine.ConvertersMode.SIDE_1_INVERTER_SIDE_2_RECTIFIER &&
                (hvdcLine.getConverterStation1().getTerminal().getP() > 0 || hvdcLine.getConverterStation2().getTerminal().getP() < 0);
        if (inconsistentRectifierSide || inconsistentInverterSide) {
            throw new PowsyblException("Inconsistent HVDC line mode and active power value at line terminals");
        }
    }

    private static void setRegulatedTapPosition(AdnRegleur adnRegleur, RatioTapChanger rtc) {
        // The plot is an offset from the lowest tap; e.g. taps 1 to 33 accept plots up to 32, so
        // plot 32 gives tap 33 while plot 33 only logs the would-be position 34.
        if (adnRegleur.getPlot() <= rtc.getHighTapPosition() - rtc.getLowTapPosition()) {
            rtc.setTapPosition(adnRegleur.getPlot() + rtc.getLowTapPosition());
        } else {
            LOGGER.warn("Invalid tap position {} not included in [{},{}]", adnRegleur.getPlot() + rtc.getLowTapPosition(), rtc.getLowTapPosition(), rtc.getHighTapPosition());
        }
    }
}
