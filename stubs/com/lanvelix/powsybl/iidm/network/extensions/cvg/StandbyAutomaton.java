/*
 * Stand-in for the maker's IIDM extension library, which is not available: only the members that
 * this project calls.
 */
package com.lanvelix.powsybl.iidm.network.extensions.cvg;

import com.powsybl.commons.extensions.AbstractExtension;
import com.powsybl.iidm.network.StaticVarCompensator;

/**
 * Standby state of a static var compensator's automaton.
 */
public class StandbyAutomaton extends AbstractExtension<StaticVarCompensator> {

    private boolean standby;

    public StandbyAutomaton(StaticVarCompensator svc, boolean standby) {
        super(svc);
        this.standby = standby;
    }

    @Override
    public String getName() {
        return "standbyAutomaton";
    }

    public boolean isStandby() {
        return standby;
    }

    public void setStandby(boolean standby) {
        this.standby = standby;
    }
}
