/*
 * Collects the ADN elements of one export in one map per kind, each keyed by a number taken from
 * the element. Callers add elements one at a time, or countries as a list. They fetch them back
 * one at a time by number, or all at once in insertion order. Adding an element under a number
 * already present replaces the earlier element but keeps its original place in iteration.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ADN model of a network, input and output of the solver. Each kind of element is kept by its
 * number, in insertion order; a remote group is kept by the number of its group.
 */
public class AdnNetwork {

    /**
     * Created along with the network; getFactory returns this same instance every time.
     */
    private final AdnNetworkFactory factory = new AdnNetworkFactory();
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order of the add calls, not
     * the numbers.
     */
    private final Map<Integer, AdnPays> countries = new LinkedHashMap<>();
    private final Map<Integer, AdnPoste> substations = new LinkedHashMap<>();
    private final Map<Integer, AdnNoeud> buses = new LinkedHashMap<>();
    private final Map<Integer, AdnCouplage> couplages = new LinkedHashMap<>();
    private final Map<Integer, AdnQuad> quads = new LinkedHashMap<>();
    private final Map<Integer, AdnLoi> lois = new LinkedHashMap<>();
    private final Map<Integer, AdnRegleur> regleurs = new LinkedHashMap<>();
    private final Map<Integer, AdnDephaseur> dephaseurs = new LinkedHashMap<>();
    private final Map<Integer, AdnGroupe> generators = new LinkedHashMap<>();
    /**
     * The wildcard type lets remote groups of different element types share one map; callers get
     * them back as AdnRemoteGroup<?>.
     */
    private final Map<Integer, AdnRemoteGroup<?>> remoteGroups = new LinkedHashMap<>();
    private final Map<Integer, AdnDiagrammeNP> diagrammesNP = new LinkedHashMap<>();
    private final Map<Integer, AdnConso> loads = new LinkedHashMap<>();
    private final Map<Integer, AdnShunt> shunts = new LinkedHashMap<>();
    private final Map<Integer, AdnCspr> csprs = new LinkedHashMap<>();
    private final Map<Integer, AdnVscStation> vscStations = new LinkedHashMap<>();
    private final Map<Integer, AdnLccStation> lccStations = new LinkedHashMap<>();
    private final Map<Integer, AdnVsc> vscs = new LinkedHashMap<>();
    private final Map<Integer, AdnLcc> lccs = new LinkedHashMap<>();

    public AdnNetworkFactory getFactory() {
        return factory;
    }

    /**
     * Puts the countries in list order, so a later country with the same number replaces an
     * earlier one; a null list fails on forEach.
     */
    public void addCountries(List<AdnPays> countries) {
        countries.forEach(country -> this.countries.put(country.getNum(), country));
    }

    /**
     * Returns null for a number that was never added, as every single-element getter here does.
     */
    public AdnPays getCountry(int num) {
        return countries.get(num);
    }

    /**
     * A live view, not a copy: it shows later additions, and removing through it removes from the
     * network.
     */
    public Collection<AdnPays> getCountries() {
        return countries.values();
    }

    public void addSubstation(AdnPoste substation) {
        substations.put(substation.getNum(), substation);
    }

    public AdnPoste getSubstation(int num) {
        return substations.get(num);
    }

    public Collection<AdnPoste> getSubstations() {
        return substations.values();
    }

    /**
     * Replaces any bus already held under the same number; the new bus takes the old bus's place
     * in iteration order.
     */
    public void addBus(AdnNoeud bus) {
        buses.put(bus.getNum(), bus);
    }

    public AdnNoeud getBus(int num) {
        return buses.get(num);
    }

    public Collection<AdnNoeud> getBuses() {
        return buses.values();
    }

    public void addCouplage(AdnCouplage couplage) {
        couplages.put(couplage.getNum(), couplage);
    }

    public AdnCouplage getCouplage(int num) {
        return couplages.get(num);
    }

    public Collection<AdnCouplage> getCouplages() {
        return couplages.values();
    }

    /**
     * The number comes from the quad itself, so two quads built with the same number leave only
     * the last one in the map.
     */
    public void addQuad(AdnQuad quad) {
        quads.put(quad.getNum(), quad);
    }

    public AdnQuad getQuad(int num) {
        return quads.get(num);
    }

    public Collection<AdnQuad> getQuads() {
        return quads.values();
    }

    /**
     * A phase shifter finds its law again through getLoi with the loiNum it records.
     */
    public void addLoi(AdnLoi loi) {
        lois.put(loi.getNum(), loi);
    }

    public AdnLoi getLoi(int num) {
        return lois.get(num);
    }

    public Collection<AdnLoi> getLois() {
        return lois.values();
    }

    public void addRegleur(AdnRegleur regleur) {
        regleurs.put(regleur.getNum(), regleur);
    }

    public AdnRegleur getRegleur(int num) {
        return regleurs.get(num);
    }

    public Collection<AdnRegleur> getRegleurs() {
        return regleurs.values();
    }

    public void addDephaseur(AdnDephaseur dephaseur) {
        dephaseurs.put(dephaseur.getNum(), dephaseur);
    }

    public AdnDephaseur getDephaseur(int num) {
        return dephaseurs.get(num);
    }

    public Collection<AdnDephaseur> getDephaseurs() {
        return dephaseurs.values();
    }

    /**
     * Generators and their remote groups are held in separate maps; adding a generator adds no
     * remote group.
     */
    public void addGenerator(AdnGroupe generator) {
        generators.put(generator.getNum(), generator);
    }

    public AdnGroupe getGenerator(int num) {
        return generators.get(num);
    }

    public Collection<AdnGroupe> getGenerators() {
        return generators.values();
    }

    /**
     * A second remote group for the same group number replaces the first.
     */
    public void addRemoteGroup(AdnRemoteGroup<?> remoteGroup) {
        remoteGroups.put(remoteGroup.getNumGroupe(), remoteGroup);
    }

    /**
     * Takes the number of a group, not a number of the remote group itself.
     */
    public AdnRemoteGroup<?> getRemoteGroup(int num) {
        return remoteGroups.get(num);
    }

    public Collection<AdnRemoteGroup<?>> getRemoteGroups() {
        return remoteGroups.values();
    }

    public void addDiagrammeNP(AdnDiagrammeNP diagrammeNP) {
        diagrammesNP.put(diagrammeNP.getNum(), diagrammeNP);
    }

    public AdnDiagrammeNP getDiagrammeNP(int num) {
        return diagrammesNP.get(num);
    }

    public Collection<AdnDiagrammeNP> getDiagrammesNP() {
        return diagrammesNP.values();
    }

    /**
     * Loads, shunts and static var compensators each have their own map, so equal numbers across
     * these kinds do not collide.
     */
    public void addLoad(AdnConso load) {
        loads.put(load.getNum(), load);
    }

    public AdnConso getLoad(int num) {
        return loads.get(num);
    }

    public Collection<AdnConso> getLoads() {
        return loads.values();
    }

    public void addShunt(AdnShunt shunt) {
        shunts.put(shunt.getNum(), shunt);
    }

    public AdnShunt getShunt(int num) {
        return shunts.get(num);
    }

    public Collection<AdnShunt> getShunts() {
        return shunts.values();
    }

    public void addCspr(AdnCspr cspr) {
        csprs.put(cspr.getNum(), cspr);
    }

    public AdnCspr getCspr(int num) {
        return csprs.get(num);
    }

    public Collection<AdnCspr> getCsprs() {
        return csprs.values();
    }

    /**
     * Converter stations are kept apart from the HVDC lines that join them; a line refers to its
     * stations by number only.
     */
    public void addVscStation(AdnVscStation vscStation) {
        vscStations.put(vscStation.getNum(), vscStation);
    }

    public AdnVscStation getVscStation(int num) {
        return vscStations.get(num);
    }

    public Collection<AdnVscStation> getVscStations() {
        return vscStations.values();
    }

    public void addLccStation(AdnLccStation lccStation) {
        lccStations.put(lccStation.getNum(), lccStation);
    }

    public AdnLccStation getLccStation(int num) {
        return lccStations.get(num);
    }

    public Collection<AdnLccStation> getLccStations() {
        return lccStations.values();
    }

    public void addVsc(AdnVsc vsc) {
        vscs.put(vsc.getNum(), vsc);
    }

    public AdnVsc getVsc(int num) {
        return vscs.get(num);
    }

    public Collection<AdnVsc> getVscs() {
        return vscs.values();
    }

    /**
     * The LCC lines and LCC stations maps are independent, so an AdnLcc and an AdnLccStation can
     * share a number without replacing each other.
     */
    public void addLcc(AdnLcc lcc) {
        lccs.put(lcc.getNum(), lcc);
    }

    public AdnLcc getLcc(int num) {
        return lccs.get(num);
    }

    public Collection<AdnLcc> getLccs() {
        return lccs.values();
    }
}
