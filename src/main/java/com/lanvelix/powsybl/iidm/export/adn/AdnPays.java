package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN country, named by its code.
 */
public class AdnPays extends AdnElement {

    /**
     * Readable name from Country.getName(). The inherited name holds country.toString().
     */
    private final String fullName;

    public AdnPays(int num, String name, String fullName) {
        super(num, name);
        this.fullName = fullName;
    }
}
