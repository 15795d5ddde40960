/*
 * main takes its only input from args[0], so running it without an argument fails with
 * ArrayIndexOutOfBoundsException before anything is read. The converter gets a context built from
 * default LoadFlowParameters and a new ADNSubset mapper, two new empty lists and a no-op reporter.
 * Its result is read only through its getters: two lines of counts, then one line for each node.
 */
package com.lanvelix.powsybl.iidm.export.adn.example;

import com.lanvelix.powsybl.iidm.export.adn.ADNConverter;
import com.lanvelix.powsybl.iidm.export.adn.ADNSubset;
import com.lanvelix.powsybl.iidm.export.adn.AdnNetwork;
import com.lanvelix.powsybl.iidm.export.adn.AdnNoeud;
import com.lanvelix.powsybl.iidm.export.adn.Hades2ADNConversionContext;
import com.powsybl.commons.reporter.Reporter;
import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.xml.NetworkXml;
import com.powsybl.loadflow.LoadFlowParameters;

import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Reads the XIIDM network file named on the command line, exports it to ADN for the solver's load
 * flow, and prints what the ADN network holds.
 */
public final class ADNExportExample {

    public static void main(String[] args) {
        Network network = NetworkXml.read(Paths.get(args[0]));
        // The mapper is new and keyed by ADNSubset, so no string id has an integer number before
        // the conversion starts.
        Hades2ADNConversionContext context = new Hades2ADNConversionContext(new LoadFlowParameters(), new StringToIntMapper<>(ADNSubset.class));
        // Neither list is read afterwards, and Reporter.NO_OP drops every report message, so only
        // the printed counts show how the conversion went.
        AdnNetwork adn = ADNConverter.convert(network, context, new ArrayList<>(), new ArrayList<>(), Reporter.NO_OP);

        // Each label pairs in order with the getter in the same position, for example couplers
        // with getCouplages and laws with getLois.
        System.out.printf("countries %d, substations %d, nodes %d, couplers %d, branches %d, laws %d, ratio tap changers %d, phase shifters %d%n",
                adn.getCountries().size(), adn.getSubstations().size(), adn.getBuses().size(), adn.getCouplages().size(),
                adn.getQuads().size(), adn.getLois().size(), adn.getRegleurs().size(), adn.getDephaseurs().size());
        System.out.printf("groups %d, remote groups %d, diagrams %d, loads %d, shunts %d, static var compensators %d, "
                        + "VSC stations %d, LCC stations %d, VSC lines %d, LCC lines %d%n",
                adn.getGenerators().size(), adn.getRemoteGroups().size(), adn.getDiagrammesNP().size(), adn.getLoads().size(),
                adn.getShunts().size(), adn.getCsprs().size(), adn.getVscStations().size(), adn.getLccStations().size(),
                adn.getVscs().size(), adn.getLccs().size());
        for (AdnNoeud noeud : adn.getBuses()) {
            // The doubled %% prints a literal percent sign, so a V of 101.2 prints as "101.200 %".
            System.out.printf("node %d %s: V %.3f %%, angle %.5f rad%n", noeud.getNum(), noeud.getName(), noeud.getV(), noeud.getPh());
        }
    }

    /**
     * The private constructor keeps the class from being instantiated, so main is its only entry
     * point.
     */
    private ADNExportExample() {
    }
}
