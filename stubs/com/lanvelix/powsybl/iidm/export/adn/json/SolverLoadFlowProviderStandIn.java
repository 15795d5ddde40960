/*
 * Stand-in for the solver's LoadFlowProvider, a plug-in of the host program that is not rebuilt
 * here. In powsybl 4.8.0 JsonLoadFlowParameters takes its extension serializers from the
 * load-flow providers; this one hands on the serializer that @AutoService registers, as the
 * solver's provider does. It runs no load flow.
 */
package com.lanvelix.powsybl.iidm.export.adn.json;

import com.google.auto.service.AutoService;
import com.powsybl.commons.extensions.ExtensionJsonSerializer;
import com.powsybl.commons.extensions.ExtensionProviders;
import com.powsybl.loadflow.LoadFlowProvider;

import java.util.Optional;

@AutoService(LoadFlowProvider.class)
public class SolverLoadFlowProviderStandIn implements LoadFlowProvider {

    @Override
    public String getName() {
        return "solver-stand-in";
    }

    @Override
    public String getVersion() {
        return "0";
    }

    @Override
    public Optional<ExtensionJsonSerializer> getSpecificParametersSerializer() {
        return Optional.of(ExtensionProviders.createProvider(ExtensionJsonSerializer.class, "loadflow-parameters")
                .findProvider("ADNLoadFlowParameters"));
    }
}
