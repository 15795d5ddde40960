package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Bus;
import com.powsybl.iidm.network.Component;
import com.powsybl.iidm.network.CurrentLimits;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.Injection;
import com.powsybl.iidm.network.ReactiveLimits;
import com.powsybl.iidm.network.ReactiveLimitsHolder;
import com.powsybl.iidm.network.Substation;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.loadflow.LoadFlowParameters;

import java.util.Set;

/**
 * Units and lookups shared by the converters. ADN works on a 100 MVA base: voltages in % of the
 * nominal voltage, impedances and admittances in per unit, angles in radians.
 */
final class ADNHelper {

    /**
     * The ADN "no value", written where IIDM has NaN.
     */
    static final float NO_VALUE = 999999f;

    /**
     * Base power in MVA for the per-unit ratios below.
     */
    private static final double SBASE = 100;

    static float checkValue(double value) {
        // Narrowed to float; a value beyond float range becomes infinity, not NO_VALUE.
        return Double.isNaN(value) ? NO_VALUE : (float) value;
    }

    /**
     * kV to % of the nominal voltage.
     */
    static float getVoltageConversionRatio(double nominalV) {
        // At 400 kV the ratio is 0.25, so 410 kV gives 102.5 %.
        return (float) (100 / nominalV);
    }

    /**
     * Ohm to per unit.
     */
    static float getImpedanceConversionRatio(double nominalV) {
        // At 400 kV: 100 / 160000 = 0.000625, so 10 ohm gives 0.00625 pu.
        return (float) (SBASE / (nominalV * nominalV));
    }

    /**
     * Siemens to per unit.
     */
    static float getAdmittanceConversionRatio(double nominalV) {
        // At 400 kV: 160000 / 100 = 1600, so 0.0001 S gives 0.16 pu.
        return (float) (nominalV * nominalV / SBASE);
    }

    /**
     * Ampere to the ADN current unit.
     */
    static float getCurrentConversionRatio(double nominalV) {
        // At 400 kV the ratio is 4, so 1000 A gives 4000.
        return (float) (nominalV / SBASE);
    }

    static Bus getBus(ADNConversionContext context, Terminal terminal) {
        // The view follows the coupler setting, so lookups use the same kind of bus as the
        // numbering; either view gives null for a disconnected terminal.
        return context.isWithCouplers() ? terminal.getBusBreakerView().getBus() : terminal.getBusView().getBus();
    }

    /**
     * -1 for no bus, or for a bus-breaker bus that no bus of the bus view holds.
     */
    static int getCcNum(Bus bus) {
        Component component = bus != null ? bus.getConnectedComponent() : null;
        return component != null ? component.getNum() : -1;
    }

    static Integer getNoeudNum(ADNConversionContext context, Terminal terminal) {
        return getNoeudNum(context, getBus(context, terminal));
    }

    static Integer getNoeudNum(ADNConversionContext context, Bus bus) {
        return bus == null ? null : getNoeudNum(context, bus.getId());
    }

    static Integer getNoeudNum(ADNConversionContext context, String busId) {
        // Null when there is no bus, which AdnInjection reads as disconnected.
        return busId == null ? null : context.getMapper().getInt(ADNSubset.NOEUD, busId);
    }

    static int getPosteNum(ADNConversionContext context, Terminal terminal) {
        // Numbered by voltage level id in the POSTE subset, so a poste here is a voltage level,
        // not a substation.
        return context.getMapper().getInt(ADNSubset.POSTE, terminal.getVoltageLevel().getId());
    }

    /**
     * One remote voltage regulation per regulated node, numbered the first time a generator
     * regulates it.
     */
    static int getRegulationNum(ADNConversionContext context, int noeudNum, AdnNetwork adnNetwork, Generator generator) {
        // The key is the regulated node number as text: node 12 gives key "12".
        String id = Integer.toString(noeudNum);
        // Looked up first so that all generators regulating the same node share one number.
        return context.getMapper().isMapped(ADNSubset.REGULATION, id) ? context.getMapper().getInt(ADNSubset.REGULATION, id)
                : context.getMapper().newInt(ADNSubset.REGULATION, id);
    }

    /**
     * True when no country is to balance, or when the injection's country is one of them.
     */
    static boolean participateToBalance(LoadFlowParameters parameters, Injection<?> injection) {
        Set<?> countries = parameters.getCountriesToBalance();
        // Without substation or country the injection does not balance, unless the set is empty.
        return countries.isEmpty() || injection.getTerminal().getVoltageLevel().getSubstation()
                .flatMap(Substation::getCountry)
                .map(countries::contains)
                .orElse(false);
    }

    static void convertReactiveLimits(ADNConversionContext context, AdnGroupe groupe, ReactiveLimitsHolder holder, double maxP, double minP) {
        ReactiveLimits limits = holder.getReactiveLimits();
        // Read at minP and at maxP, in the order setReactiveLimits takes them; NaN becomes
        // NO_VALUE.
        groupe.setReactiveLimits(checkValue(limits.getMinQ(minP)), checkValue(limits.getMaxQ(minP)),
                checkValue(limits.getMinQ(maxP)), checkValue(limits.getMaxQ(maxP)));
    }

    static void setImap(AdnQuad adnQuad, CurrentLimits currentLimits1, CurrentLimits currentLimits2, double nominalVoltage1, double nominalVoltage2,
                        float limitReduction1, float limitReduction2, boolean detectPermanentLimitViolation) {
        // Side 1 gives the origin limit, side 2 the end limit, each with its own voltage and
        // reduction.
        adnQuad.setImapOr(getImap(currentLimits1, nominalVoltage1, limitReduction1, detectPermanentLimitViolation));
        adnQuad.setImapEx(getImap(currentLimits2, nominalVoltage2, limitReduction2, detectPermanentLimitViolation));
    }

    /**
     * The reduced permanent limit; none where the side has no limits, or has temporary ones while
     * permanent limit violations are not detected.
     */
    private static float getImap(CurrentLimits currentLimits, double nominalVoltage, float limitReduction, boolean detectPermanentLimitViolation) {
        // && binds tighter than ||: no value when limits are null, or when there are temporary
        // limits and detection is off.
        if (currentLimits == null || !currentLimits.getTemporaryLimits().isEmpty() && !detectPermanentLimitViolation) {
            return NO_VALUE;
        }
        // 1000 A at 400 kV with reduction 0.9 gives 1000 × 4 × 0.9 = 3600; a NaN permanent limit
        // gives NO_VALUE.
        return checkValue(currentLimits.getPermanentLimit() * getCurrentConversionRatio(nominalVoltage) * limitReduction);
    }

    private ADNHelper() {
    }
}
