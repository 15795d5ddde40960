/*
 * Numbers and adds one ADN country per network country, keyed and named by its code with the full
 * name kept. Countries are added as one list. Then one ADN substation is added per voltage level,
 * carrying its nominal voltage.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.iidm.network.Country;
import com.powsybl.iidm.network.Network;
import com.powsybl.iidm.network.VoltageLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the countries of the network and one ADN substation per voltage level.
 */
final class SubstationHelper {

    static void convert(Network network, AdnNetwork adnNetwork, ADNConversionContext context) {
        List<AdnPays> countries = new ArrayList<>();
        for (Country country : network.getCountries()) {
            // The code string from toString() is used both as the mapper key and as the name.
            int num = context.getMapper().newInt(ADNSubset.PAYS, country.toString());
            countries.add(adnNetwork.getFactory().newPays(num, country.toString(), country.getName()));
        }
        adnNetwork.addCountries(countries);
        for (VoltageLevel voltageLevel : network.getVoltageLevels()) {
            adnNetwork.addSubstation(create(adnNetwork.getFactory(), context, voltageLevel.getId(), voltageLevel.getNominalV()));
        }
    }

    static AdnPoste create(AdnNetworkFactory factory, ADNConversionContext context, String id, double nominalV) {
        // The POSTE number is created here under the given id. LoadHelper.create later reads that
        // same key back with getInt.
        return factory.newPoste(context.getMapper().newInt(ADNSubset.POSTE, id), id, nominalV);
    }

    private SubstationHelper() {
    }
}
