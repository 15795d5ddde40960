package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.IntCounter;

/**
 * The kinds of ADN elements, each numbered from 1 by the conversion context's mapper.
 * REGULATION numbers the remote voltage regulations, one per regulated node.
 */
public enum ADNSubset implements IntCounter {
    NOEUD,
    POSTE,
    PAYS,
    QUADRIPOLE,
    COUPLAGE,
    LOI,
    REGLEUR,
    DEPHASEUR,
    GROUPE,
    DIAGRAMME,
    CONSO,
    MCS,
    CSPR,
    STATION_VSC,
    STATION_LCC,
    VSC,
    LCC,
    REGULATION;

    @Override
    public int getInitialValue() {
        // Every subset starts counting at 1.
        return 1;
    }
}
