package com.lanvelix.powsybl.iidm.export.adn;

/**
 * A group taking part in a remote voltage regulation, with its share of reactive power.
 */
public class AdnRemoteGroup<T extends Number> {

    private final int numReg;
    private final int numGroupe;
    /**
     * The factory always builds this with a Float. A share of -1 is stored as is.
     */
    private final T qPourcent;

    public AdnRemoteGroup(int numReg, int numGroupe, T qPourcent) {
        this.numReg = numReg;
        this.numGroupe = numGroupe;
        this.qPourcent = qPourcent;
    }

    public int getNumReg() {
        return numReg;
    }

    public int getNumGroupe() {
        return numGroupe;
    }

    public T getQPourcent() {
        return qPourcent;
    }
}
