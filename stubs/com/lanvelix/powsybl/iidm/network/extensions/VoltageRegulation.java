/*
 * Stand-in for the maker's IIDM extension library, which is not available: only the members that
 * this project calls.
 */
package com.lanvelix.powsybl.iidm.network.extensions;

import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.iidm.network.Terminal;

/**
 * Voltage regulation of an injection that has none in IIDM, such as a battery.
 */
public class VoltageRegulation<T> extends AbstractExtension<T> {

    private final boolean voltageRegulatorOn;
    private final Terminal regulatingTerminal;
    private final double targetV;

    public VoltageRegulation(T extendable, boolean voltageRegulatorOn, Terminal regulatingTerminal, double targetV) {
        super(extendable);
        this.voltageRegulatorOn = voltageRegulatorOn;
        this.regulatingTerminal = regulatingTerminal;
        this.targetV = targetV;
    }

    @Override
    public String getName() {
        return "voltageRegulation";
    }

    public boolean isVoltageRegulatorOn() {
        return voltageRegulatorOn;
    }

    public Terminal getRegulatingTerminal() {
        return regulatingTerminal;
    }

    public double getTargetV() {
        return targetV;
    }
}
