/*
 * Stand-in for the maker's IIDM extension library, which is not available: only the members that
 * this project calls.
 */
package com.lanvelix.powsybl.iidm.network.extensions.shortcircuits;

import com.powsybl.iidm.network.Battery;

public class BatteryShortCircuits extends AbstractShortCircuits<Battery> {

    public BatteryShortCircuits(Battery battery, float transientReactance, float stepUpTransformerReactance) {
        super(battery, transientReactance, stepUpTransformerReactance);
    }

    @Override
    public String getName() {
        return "batteryShortCircuits";
    }
}
