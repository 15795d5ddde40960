package com.lanvelix.powsybl.iidm.export.adn;

/**
 * An ADN element known by its number and its name, the IIDM id it comes from.
 */
abstract class AdnElement {

    private final int num;
    private final String name;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AdnElement(int num, String name) {
        this.num = num;
        this.name = name;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }
}
