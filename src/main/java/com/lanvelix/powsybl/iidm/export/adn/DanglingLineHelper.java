/*
 * Converts each dangling line of the network into ADN objects: a fictitious substation and bus
 * named after the line, a load at that bus carrying the line's constant P0/Q0, an optional
 * generator for its generation part, and a line branch joining the real bus to the fictitious one.
 * convert walks the dangling lines once and builds these in that order. calculCompens decides the
 * generator's slack-compensation settings when a Hades2 context asks for slack distribution at
 * boundaries. Numbers for the new objects come from the context's mapper, so the voltage level
 * must already be mapped before convert runs.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.reporter.Report;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.reporter.TypedValue;
import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Country;
import com.powsybl.iidm.network.DanglingLine;
import com.powsybl.iidm.network.EnergySource;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.Substation;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.VoltageLevel;
import com.powsybl.iidm.network.util.Identifiables;
import com.powsybl.loadflow.LoadFlowParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only helper; the private constructor at the end blocks instantiation.
 */
final class DanglingLineHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DanglingLineHelper.class);

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context, Reporter reporter) {
        for (DanglingLine dl : network.getDanglingLines()) {
            Terminal t = dl.getTerminal();
            VoltageLevel vl = t.getVoltageLevel();
            // Country stays null when the voltage level has no substation or the substation has no
            // country.
            Country c = vl.getSubstation().flatMap(Substation::getCountry).orElse(null);
            // b may be null, which is why the branch below passes it through getNullableId.
            Bus b = ADNHelper.getBus(context, t);

            // The fictitious substation is keyed by the dangling line id and takes the real
            // voltage level's nominal voltage, so both branch ends share one nominal voltage.
            AdnPoste substationX = SubstationHelper.create(adnNetwork.getFactory(), context, dl.getId(), vl.getNominalV());
            adnNetwork.addSubstation(substationX);

            // The fictitious bus reuses the connected component number of the real bus, keeping
            // both in the same component.
            int ccNumX = ADNHelper.getCcNum(b);
            final String strV = dl.getProperty("v");
            final String strAngle = dl.getProperty("angle");
            // The optional "v" and "angle" properties become NaN when absent; a value that is not
            // a number makes parseFloat throw NumberFormatException.
            float v = (strV != null) ? Float.parseFloat(strV) : Float.NaN;
            float angle = (strAngle != null) ? Float.parseFloat(strAngle) : Float.NaN;
            AdnNoeud busX = BusHelper.create(adnNetwork, context, dl.getId(), substationX.getName(), substationX.getNominalV(), c, ccNumX, Double.NaN, Double.NaN, v, angle);
            adnNetwork.addBus(busX);

            // The load is compensated only for a Hades2 context with boundary distribution on,
            // distributed slack on, a load-based balance type and a dangling line that
            // participates in balance; otherwise it stays false.
            boolean compensate = false;
            if (context instanceof Hades2ADNConversionContext) {
                Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
                ADNLoadFlowParameters adnParameters = hades2Context.getAdnLoadFlowParameters();
                LoadFlowParameters lfParameters = hades2Context.getLoadFlowParameters();
                compensate = adnParameters.distributeSlackAtBoundaries() &&
                             lfParameters.isDistributedSlack() && (lfParameters.getBalanceType() == LoadFlowParameters.BalanceType.PROPORTIONAL_TO_CONFORM_LOAD || lfParameters.getBalanceType() == LoadFlowParameters.BalanceType.PROPORTIONAL_TO_LOAD) &&
                             ADNHelper.participateToBalance(lfParameters, dl);
            }
            // The load sits on the fictitious bus, so the boundary exchange P0/Q0 appears as
            // consumption at that node.
            AdnConso load = LoadHelper.create(adnNetwork.getFactory(), context, dl.getId(), busX.getName(), substationX.getName(), dl.getP0(), dl.getQ0(), compensate);
            adnNetwork.addLoad(load);

            if (dl.getGeneration() != null) {
                // The generator gets a fresh GROUPE number under the dangling line id, and its
                // node number is looked up under the same id, which matches the bus created above.
                int num = context.getMapper().newInt(ADNSubset.GROUPE, dl.getId());
                String id = dl.getId();
                Integer noeudNum = ADNHelper.getNoeudNum(context, id);
                int posteNum = context.getMapper().getInt(ADNSubset.POSTE, dl.getTerminal().getVoltageLevel().getId());
                AdnGroupe groupe = adnNetwork.getFactory().newGroupe(num, id, posteNum, noeudNum, dl.getGeneration().getMinP(), dl.getGeneration().getMaxP(), dl.getGeneration().isVoltageRegulationOn(), false);
                groupe.setGenreAndType(EnergySource.OTHER);
                // P consigne
                float pc = ADNHelper.checkValue(dl.getGeneration().getTargetP());
                // V consigne, in percent of the nominal voltage
                double targetV = dl.getGeneration().getTargetV();
                // Example: targetV 405 kV on a 400 kV level gives 405 * 100 / 400 = 101.25
                // percent.
                double vc = ADNHelper.checkValue(targetV * 100 / dl.getTerminal().getVoltageLevel().getNominalV());
                // Q consigne
                double qco = ADNHelper.checkValue(dl.getGeneration().getTargetQ());
                groupe.setPc(pc).setVc(vc).setQco(qco).setContrainte(0);

                adnNetwork.addGenerator(groupe);

                ADNHelper.convertReactiveLimits(context, groupe, dl.getGeneration(), dl.getGeneration().getMaxP(), dl.getGeneration().getMinP());

                // Without a Hades2 context or without boundary distribution, the generator gets no
                // compensation, with zero coefficient and statism.
                if (context instanceof Hades2ADNConversionContext && ((Hades2ADNConversionContext) context).getAdnLoadFlowParameters().distributeSlackAtBoundaries()) {
                    Hades2ADNConversionContext hades2Context = (Hades2ADNConversionContext) context;
                    GeneratorHelper.CompensBean compensBean = calculCompens(dl, hades2Context, reporter);
                    groupe.setCompensator(compensBean.value).setCompensatorCoeff(compensBean.coeff).setCompensatorStatis(compensBean.statis);
                } else {
                    groupe.setCompensator(false).setCompensatorCoeff(0f).setCompensatorStatis(0f);
                }
            }

            // Example: r = 0 and x = 0 give hypot 0, below LOW_IMPEDANCE, so x is raised to
            // LOW_IMPEDANCE while r is passed unchanged.
            double x = Math.hypot(dl.getR(), dl.getX()) < BranchHelper.LOW_IMPEDANCE ? BranchHelper.LOW_IMPEDANCE : dl.getX();
            // Shunt G and B are split in half between the two ends. The far-end flow is taken as
            // -P0/-Q0, the opposite of the load drawn at the fictitious bus.
            BranchHelper.convertBranch(adnNetwork, context, dl.getId(), BranchHelper.BranchType.LINE,
                    Identifiables.getNullableId(b),
                    busX.getName(), vl.getId(), substationX.getName(), vl.getNominalV(), substationX.getNominalV(),
                    dl.getR(), x, dl.getG() / 2, dl.getB() / 2, dl.getG() / 2, dl.getB() / 2,
                    Double.NaN, Double.NaN, t.getP(), t.getQ(), -dl.getP0(), -dl.getQ0(), null, null,
                    dl.getCurrentLimits(), null, reporter);
        }
    }

    /**
     * Requires a non-null generation part, which convert guarantees. Compensation starts off and
     * is switched on only for a connected, participating line with non-zero targetP under
     * distributed slack.
     */
    public static GeneratorHelper.CompensBean calculCompens(DanglingLine dl, Hades2ADNConversionContext hades2Context, Reporter reporter) {
        LoadFlowParameters lfParameters = hades2Context.getLoadFlowParameters();
        GeneratorHelper.CompensBean compens = new GeneratorHelper.CompensBean();
        compens.coeff = 0f;
        compens.statis = 0f;
        compens.value = false;

        if (lfParameters.isDistributedSlack() && ADNHelper.participateToBalance(lfParameters, dl) &&
            dl.getTerminal().isConnected() && Math.abs(dl.getGeneration().getTargetP()) > 0.0) {
            switch (lfParameters.getBalanceType()) {
                case PROPORTIONAL_TO_GENERATION_P_MAX:
                    // An absolute Pmax of 5000 or more is reported as a warning and leaves
                    // compensation off.
                    if (Math.abs(dl.getGeneration().getMaxP()) >= 5000.0) {
                        reporter.report(Report.builder().withKey("wrongPmaxValueDanglingLine").withDefaultMessage("Odd Pmax value (${pmax}) for dangling line with generation ${danglingline}, will probably be responsible of bad balance")
                                .withValue("danglingline", dl.getId()).withTypedValue("pmax", dl.getGeneration().getMaxP(), "ACTIVE_POWER").withSeverity(TypedValue.WARN_SEVERITY).build());
                        LOGGER.warn("Odd Pmax value ({}) for dangling line with generation {}, will probably be responsible of bad balance", dl.getGeneration().getMaxP(), dl.getId());
                    } else if (!(ADNHelper.checkValue(dl.getGeneration().getTargetP()) > dl.getGeneration().getMaxP())
                            && !(ADNHelper.checkValue(dl.getGeneration().getTargetP()) < dl.getGeneration().getMinP())) {
                        // Example: maxP 200 with statism 4 gives coeff 200 / 4 = 50.
                        compens.statis = 4.0f;
                        compens.coeff = (float) Math.abs(dl.getGeneration().getMaxP() / compens.statis);
                        compens.value = true;
                    } else {
                        // A targetP outside [minP, maxP] is reported and logged, and compensation
                        // stays off.
                        reporter.report(Report.builder().withKey("activePowerOutsideReactiveLimits").withDefaultMessage("Active power setpoint (${activePower}) outside reactive limits for generator ${generator}")
                                        .withValue("generator", dl.getId()).withTypedValue("activePower", ADNHelper.checkValue(dl.getGeneration().getTargetP()), "ACTIVE_POWER").withSeverity(TypedValue.WARN_SEVERITY).build());
                        LOGGER.warn("Active power setpoint ({}) outside reactive limits for generator {}", ADNHelper.checkValue(dl.getGeneration().getTargetP()), dl.getId());
                    }
                    break;
                case PROPORTIONAL_TO_GENERATION_P:
                    compens.statis = 4.0f;
                    // The coefficient follows the setpoint magnitude, so targetP -80 gives coeff
                    // 80.
                    compens.coeff = (float) Math.abs(dl.getGeneration().getTargetP());
                    compens.value = true;
                    break;
                case PROPORTIONAL_TO_LOAD:
                case PROPORTIONAL_TO_CONFORM_LOAD:
                    // handled on the load side
                    break;
                default:
                    // Any balance type not listed above is treated as impossible and throws.
                    throw new AssertionError("Unexpected BalanceType value: " + lfParameters.getBalanceType());
            }
        }
        return compens;
    }

    private DanglingLineHelper() {
    }
}
