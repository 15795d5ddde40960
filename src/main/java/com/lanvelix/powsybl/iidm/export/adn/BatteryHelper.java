/*
 * Converts each battery of the network into ADN generator data by wrapping it in an adapter that
 * presents it as a Generator and passing it to GeneratorHelper.convertGenerator, so batteries
 * follow the same conversion path as generators. The adapter reads battery data live: active and
 * reactive targets come from p0 and q0, voltage control from the VoltageRegulation extension, and
 * short-circuit and active-power-control data from battery extensions wrapped in further adapters.
 * Structural changes and the battery's own attribute setters throw UnsupportedOperationException,
 * while property setters and most setters of the two extension adapters write through to the
 * battery or its extensions.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.extensions.Extension;
import com.powsybl.commons.extensions.ExtensionAdder;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.iidm.network.Battery;
import com.powsybl.iidm.network.EnergySource;
import com.powsybl.iidm.network.Generator;
import com.powsybl.iidm.network.IdentifiableType;
import com.powsybl.iidm.network.MinMaxReactiveLimitsAdder;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.ReactiveCapabilityCurveAdder;
import com.powsybl.iidm.network.ReactiveLimits;
import com.powsybl.iidm.network.Terminal;
import com.powsybl.iidm.network.extensions.ActivePowerControl;
import com.powsybl.iidm.network.extensions.GeneratorShortCircuit;
import com.lanvelix.powsybl.iidm.network.extensions.VoltageRegulation;
import com.lanvelix.powsybl.iidm.network.extensions.shortcircuits.AbstractShortCircuits;
import com.lanvelix.powsybl.iidm.network.extensions.shortcircuits.BatteryShortCircuits;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BatteryHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatteryHelper.class);

    private BatteryHelper() {
    }

    /**
     * A fresh adapter is built for each battery, and the list and reporter are handed unchanged to
     * GeneratorHelper on every call.
     */
    public static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context,
                               List<String> batteriesVoltageRegulatorSwitchedOff, Reporter reporter) {
        for (Battery battery : network.getBatteries()) {
            GeneratorHelper.convertGenerator(new GeneratorAdapter(battery), adnNetwork, context, batteriesVoltageRegulatorSwitchedOff, reporter);
        }
    }
    /**
     * A view of one Battery as a Generator whose only state is the wrapped battery; getters
     * delegate to the battery or derive values from its extensions.
     */
    private static class GeneratorAdapter implements Generator {
        private static final String EXCEPTION_MESSAGE = "Unsupported for the wrapped final Battery";

        private final Battery battery;

        GeneratorAdapter(Battery battery) {
            this.battery = battery;
        }

        @Override
        public EnergySource getEnergySource() {
            // Every adapted battery reports OTHER, whatever the battery is.
            return EnergySource.OTHER;
        }

        public Generator setEnergySource(EnergySource energySource) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public Network getNetwork() {
            return battery.getNetwork();
        }

        @Override
        public double getMaxP() {
            return battery.getMaxP();
        }

        public Generator setMaxP(double maxP) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public double getMinP() {
            return battery.getMinP();
        }

        public Generator setMinP(double minP) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public boolean isVoltageRegulatorOn() {
            // Regulation counts as on only when the battery has a VoltageRegulation extension and
            // that extension says it is on; a battery without the extension is treated as not
            // regulating.
            VoltageRegulation<Battery> voltageRegulation =
                battery.getExtension(VoltageRegulation.class);
            return voltageRegulation != null && voltageRegulation.isVoltageRegulatorOn();
        }

        @Override
        public Generator setVoltageRegulatorOn(boolean voltageRegulatorOn) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public Terminal getRegulatingTerminal() {
            VoltageRegulation<Battery> voltageRegulation =
                battery.getExtension(VoltageRegulation.class);
            // Same condition as isVoltageRegulatorOn: with regulation off or the extension absent,
            // the battery's own terminal is returned instead of null, so callers get a terminal
            // even for a non-regulating battery.
            if (voltageRegulation != null && voltageRegulation.isVoltageRegulatorOn()) {
                return voltageRegulation.getRegulatingTerminal();
            }
            return battery.getTerminal();
        }

        public Generator setRegulatingTerminal(Terminal terminal) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public double getTargetV() {
            VoltageRegulation<Battery> voltageRegulation =
                battery.getExtension(VoltageRegulation.class);
            if (voltageRegulation != null && voltageRegulation.isVoltageRegulatorOn()) {
                return voltageRegulation.getTargetV();
            }
            // NaN means no voltage target; for example, a battery whose extension stores a target
            // but has regulation switched off still yields NaN.
            return Double.NaN;
        }

        @Override
        public Generator setTargetV(double targetV) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public double getTargetP() {
            // The generator's target P is taken from the battery's p0, and target Q below from q0.
            return battery.getP0();
        }

        @Override
        public Generator setTargetP(double targetP) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public double getTargetQ() {
            return battery.getQ0();
        }

        @Override
        public Generator setTargetQ(double targetQ) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        /**
         * Rated apparent power cannot be read through the adapter; calling this throws just like
         * the setters.
         */
        public double getRatedS() {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public Generator setRatedS(double ratedS) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public Terminal getTerminal() {
            return battery.getTerminal();
        }

        public IdentifiableType getType() {
            return battery.getType();
        }

        public List<? extends Terminal> getTerminals() {
            return battery.getTerminals();
        }

        public void remove(boolean removeDanglingSwitches) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public void remove() {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public String getId() {
            return battery.getId();
        }

        public String getNameOrId() {
            return battery.getNameOrId();
        }

        public boolean hasProperty() {
            return battery.hasProperty();
        }

        public boolean hasProperty(String key) {
            return battery.hasProperty(key);
        }

        public String getProperty(String key) {
            return battery.getProperty(key);
        }

        public String getProperty(String key, String defaultValue) {
            return battery.getProperty(key, defaultValue);
        }

        /**
         * Unlike the attribute setters, property changes are written straight to the wrapped
         * battery.
         */
        public String setProperty(String key, String value) {
            return battery.setProperty(key, value);
        }

        public boolean removeProperty(String key) {
            return battery.removeProperty(key);
        }

        public Set<String> getPropertyNames() {
            return battery.getPropertyNames();
        }

        public <E extends Extension<Generator>> void addExtension(Class<? super E> aClass, E e) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        /**
         * Only two generator extensions are translated: ActivePowerControl is wrapped from the
         * battery's own ActivePowerControl, and GeneratorShortCircuit from the battery's
         * BatteryShortCircuits extension. The class is compared by identity, so a subclass key
         * returns null, as does a battery missing the matching extension. A new adapter is built
         * on each call, so separate calls give distinct objects that share the same battery
         * extension.
         */
        @Override
        public <E extends Extension<Generator>> E getExtension(Class<? super E> aClass) {
            if (aClass == ActivePowerControl.class) {
                ActivePowerControl<Battery> batteryExtension = battery.getExtension(ActivePowerControl.class);
                if (batteryExtension == null) {
                    return null;
                }
                return (E) new ActivePowerControlAdapter(this, batteryExtension);
            } else if (aClass == GeneratorShortCircuit.class) {
                AbstractShortCircuits<Battery> batteryExtension = battery.getExtension(BatteryShortCircuits.class);
                if (batteryExtension == null) {
                    return null;
                }
                return (E) new GeneratorShortCircuitAdapter(batteryExtension, this);
            }
            return null;
        }

        public <E extends Extension<Generator>> E getExtensionByName(String name) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public <E extends Extension<Generator>> boolean removeExtension(Class<E> aClass) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public <E extends Extension<Generator>> Collection<E> getExtensions() {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public <E extends Extension<Generator>, B extends ExtensionAdder<Generator, E>> B newExtension(Class<B> type) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        @Override
        public ReactiveLimits getReactiveLimits() {
            // Reactive limits are returned unchanged from the battery, so min/max limits or a
            // capability curve set on it apply to the adapted generator too.
            return battery.getReactiveLimits();
        }

        @Override
        public <L extends ReactiveLimits> L getReactiveLimits(Class<L> aClass) {
            return battery.getReactiveLimits(aClass);
        }

        public ReactiveCapabilityCurveAdder newReactiveCapabilityCurve() {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }

        public MinMaxReactiveLimitsAdder newMinMaxReactiveLimits() {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }
    }

    /**
     * Presents a battery's ActivePowerControl as a Generator's; participation and droop are read
     * from and written to the battery extension, while getExtendable returns the generator adapter
     * instead of the battery.
     */
    private static class ActivePowerControlAdapter implements ActivePowerControl<Generator> {
        private static final String EXCEPTION_MESSAGE = "Unsupported for the wrapped final ActivePowerControlAdapter";

        private final ActivePowerControl<Battery> batteryActivePowerControl;

        private final Generator generator;

        ActivePowerControlAdapter(Generator generator, ActivePowerControl<Battery> batteryActivePowerControl) {
            this.generator = generator;
            this.batteryActivePowerControl = batteryActivePowerControl;
        }

        @Override
        public boolean isParticipate() {
            return batteryActivePowerControl.isParticipate();
        }

        @Override
        public void setParticipate(boolean participate) {
            // Writes through, so changing participation here changes the battery's extension in
            // the network.
            batteryActivePowerControl.setParticipate(participate);
        }

        @Override
        public float getDroop() {
            return batteryActivePowerControl.getDroop();
        }

        @Override
        public void setDroop(float droop) {
            batteryActivePowerControl.setDroop(droop);
        }

        @Override
        public Generator getExtendable() {
            return generator;
        }

        @Override
        public void setExtendable(Generator extendable) {
            throw new UnsupportedOperationException(EXCEPTION_MESSAGE);
        }
    }

    /**
     * Maps the battery's short-circuit reactances onto GeneratorShortCircuit: transient and
     * step-up transformer reactances are read and written through, while direct subtransient
     * reactance is fixed at zero.
     */
    private static final class GeneratorShortCircuitAdapter implements GeneratorShortCircuit {
        private final AbstractShortCircuits<Battery> batteryExtension;
        private final GeneratorAdapter generatorAdapter;

        private GeneratorShortCircuitAdapter(AbstractShortCircuits<Battery> batteryExtension, GeneratorAdapter generatorAdapter) {
            this.batteryExtension = batteryExtension;
            this.generatorAdapter = generatorAdapter;
        }

        @Override
        public String getName() {
            return GeneratorShortCircuit.super.getName();
        }

        @Override
        public Generator getExtendable() {
            return generatorAdapter;
        }

        @Override
        public void setExtendable(Generator generator) {
            throw new UnsupportedOperationException("Unsupported for the wrapped final Battery");
        }

        @Override
        public double getDirectSubtransX() {
            // Always 0.0, because the matching setter below stores nothing.
            return 0.0;
        }

        @Override
        public GeneratorShortCircuitAdapter setDirectSubtransX(double directSubTransX) {
            // The value is dropped and only a warning naming the battery id is logged; the adapter
            // is still returned for chaining.
            LOGGER.warn("directSubTransX is ignored for BatteryShortCircuit of {} and set to 0", batteryExtension.getExtendable().getId());
            return this;
        }

        @Override
        public double getDirectTransX() {
            return batteryExtension.getTransientReactance();
        }

        @Override
        public GeneratorShortCircuitAdapter setDirectTransX(double directTransX) {
            // The value is narrowed to float for storage, so for example 0.1 reads back as the
            // nearest float widened to double, about 0.10000000149.
            batteryExtension.setTransientReactance((float) directTransX);
            return this;
        }

        @Override
        public double getStepUpTransformerX() {
            return batteryExtension.getStepUpTransformerReactance();
        }

        @Override
        public GeneratorShortCircuitAdapter setStepUpTransformerX(double stepUpTransformerX) {
            // Same float narrowing as the transient reactance setter.
            batteryExtension.setStepUpTransformerReactance((float) stepUpTransformerX);
            return this;
        }
    }
}
