/*
 * Holds one ADN coupler: the two node numbers it joins, fixed at construction, and a type and a
 * position that are set afterwards.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * ADN coupler between two nodes; position 1 is closed, 0 open.
 */
public class AdnCouplage extends AdnElement {

    /**
     * Node numbers are Integer, so either side can be null.
     */
    private final Integer noeudNum1;
    private final Integer noeudNum2;
    private String type;
    /**
     * Stays 0, the open position, until setPosition is called.
     */
    private int position;

    public AdnCouplage(int num, String name, Integer noeudNum1, Integer noeudNum2) {
        super(num, name);
        this.noeudNum1 = noeudNum1;
        this.noeudNum2 = noeudNum2;
    }

    public Integer getNoeudNum1() {
        return noeudNum1;
    }

    public Integer getNoeudNum2() {
        return noeudNum2;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
