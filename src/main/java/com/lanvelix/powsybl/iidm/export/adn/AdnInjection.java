package com.lanvelix.powsybl.iidm.export.adn;

/**
 * An ADN element attached to one node of a substation; the node number is null when it is
 * disconnected.
 */
abstract class AdnInjection extends AdnElement {

    private final int posteNum;
    /**
     * Integer, not int, so null can mark no node.
     */
    private final Integer noeudNum;

    AdnInjection(int num, String name, int posteNum, Integer noeudNum) {
        super(num, name);
        this.posteNum = posteNum;
        this.noeudNum = noeudNum;
    }

    public int getPosteNum() {
        return posteNum;
    }

    public Integer getNoeudNum() {
        return noeudNum;
    }

    public boolean isConnected() {
        // Connection is read only from the node number: a null node always means disconnected.
        return noeudNum != null;
    }
}
