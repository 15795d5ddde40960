/*
 * Creates every kind of ADN element from its number, name and the numbers of the elements it hangs
 * on, one method per element type. Each method only forwards its arguments to the matching
 * constructor. The helpers reach it through AdnNetwork.getFactory() and then add the result to the
 * network themselves, so creating an element does not register it.
 */
package com.lanvelix.powsybl.iidm.export.adn;

/**
 * Builds the elements of an ADN network.
 */
public class AdnNetworkFactory {

    public AdnPays newPays(int num, String name, String fullName) {
        return new AdnPays(num, name, fullName);
    }

    public AdnPoste newPoste(int num, String name, double nominalV) {
        return new AdnPoste(num, name, nominalV);
    }

    public AdnNoeud newNoeud(int num, String name, int posteNum, int paysNum, int numCC) {
        return new AdnNoeud(num, name, posteNum, paysNum, numCC);
    }

    /**
     * Node numbers are boxed Integer and are forwarded as they come, null included. Substation and
     * station numbers are plain int.
     */
    public AdnCouplage newCouplage(int num, String name, Integer noeudNum1, Integer noeudNum2) {
        return new AdnCouplage(num, name, noeudNum1, noeudNum2);
    }

    public AdnQuad newQuad(int num, String name, int posteNum1, Integer noeudNum1, int posteNum2, Integer noeudNum2) {
        return new AdnQuad(num, name, posteNum1, noeudNum1, posteNum2, noeudNum2);
    }

    /**
     * A law holds only its number and step count here. The phase shifter built below refers to it
     * by loiNum, so the law's number must be chosen first.
     */
    public AdnLoi newLoi(int num, int nbSteps) {
        return new AdnLoi(num, nbSteps);
    }

    /**
     * rfix is kept as a float, as the regulator stores it, and the origin and type strings are
     * passed on unchanged.
     */
    public AdnRegleur newRegleur(int num, String origine, String rapfixOrigine, float rfix, String type) {
        return new AdnRegleur(num, origine, rapfixOrigine, rfix, type);
    }

    public AdnDephaseur newDephaseur(int num, String origine, int loiNum) {
        return new AdnDephaseur(num, origine, loiNum);
    }

    public AdnGroupe newGroupe(int num, String name, int posteNum, Integer noeudNum, double pmin, double pmax,
                               boolean localRegulation, boolean remoteRegulation) {
        return new AdnGroupe(num, name, posteNum, noeudNum, pmin, pmax, localRegulation, remoteRegulation);
    }

    /**
     * The share is boxed into a Float, which fixes the generic type of AdnRemoteGroup for every
     * remote group this factory builds.
     */
    public AdnRemoteGroup<Float> newRemoteGroup(int numReg, int numGroupe, float qPourcent) {
        return new AdnRemoteGroup<>(numReg, numGroupe, qPourcent);
    }

    public AdnDiagrammeNP newDiagrammeNP(int num) {
        return new AdnDiagrammeNP(num);
    }

    public AdnConso newConso(int num, String name, int posteNum, Integer noeudNum) {
        return new AdnConso(num, name, posteNum, noeudNum);
    }

    public AdnShunt newShunt(int num, String name, int posteNum, Integer noeudNum) {
        return new AdnShunt(num, name, posteNum, noeudNum);
    }

    public AdnCspr newCspr(int num, String name, int posteNum, Integer noeudNum) {
        return new AdnCspr(num, name, posteNum, noeudNum);
    }

    public AdnVscStation newVscStation(int num, String name, int posteNum, Integer noeudNum) {
        return new AdnVscStation(num, name, posteNum, noeudNum);
    }

    public AdnLccStation newLccStation(int num, String name, int posteNum, Integer noeudNum) {
        return new AdnLccStation(num, name, posteNum, noeudNum);
    }

    /**
     * stationNum1 and stationNum2 are the numbers already given to the two converter stations, as
     * HvdcHelper.convertStation returns them. The stations must therefore be numbered before the
     * line.
     */
    public AdnVsc newVsc(int num, String name, int stationNum1, int stationNum2) {
        return new AdnVsc(num, name, stationNum1, stationNum2);
    }

    public AdnLcc newLcc(int num, String name, int stationNum1, int stationNum2) {
        return new AdnLcc(num, name, stationNum1, stationNum2);
    }
}
