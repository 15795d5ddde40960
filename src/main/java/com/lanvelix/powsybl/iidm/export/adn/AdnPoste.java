package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN substation: one per voltage level, and one per fictitious node.
 */
public class AdnPoste extends AdnElement {

    /**
     * In kV, as the voltage level reports it.
     */
    private final double nominalV;

    public AdnPoste(int num, String name, double nominalV) {
        super(num, name);
        this.nominalV = nominalV;
    }

    public double getNominalV() {
        return nominalV;
    }
}
