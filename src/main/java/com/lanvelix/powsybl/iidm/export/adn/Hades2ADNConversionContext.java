package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.iidm.network.Bus;
import com.powsybl.loadflow.LoadFlowParameters;

import java.util.Objects;

/**
 * Conversion context for the solver's load flow: it adds the load-flow parameters, their ADN
 * extension (defaults when the parameters have none) and the slack bus found during the export.
 */
public class Hades2ADNConversionContext extends ADNConversionContextDecorator {

    private final LoadFlowParameters loadFlowParameters;

    private final ADNLoadFlowParameters adnLoadFlowParameters;

    /**
     * Null until the export finds and sets it. With readSlackBus, the test expects VLHV1_0 after
     * conversion.
     */
    private Bus slackBus;

    public Hades2ADNConversionContext(LoadFlowParameters loadFlowParameters, StringToIntMapper<ADNSubset> mapper) {
        this(new ADNConversionContext(mapper), loadFlowParameters);
    }

    public Hades2ADNConversionContext(ADNConversionContext delegate, LoadFlowParameters loadFlowParameters) {
        super(delegate);
        // The load-flow parameters are required; the ADN extension is not. When the extension is
        // absent, a new ADNLoadFlowParameters with default values is used, so
        // getAdnLoadFlowParameters never returns null.
        this.loadFlowParameters = Objects.requireNonNull(loadFlowParameters);
        ADNLoadFlowParameters extension = loadFlowParameters.getExtension(ADNLoadFlowParameters.class);
        this.adnLoadFlowParameters = extension != null ? extension : new ADNLoadFlowParameters();
    }

    public LoadFlowParameters getLoadFlowParameters() {
        return loadFlowParameters;
    }

    public ADNLoadFlowParameters getAdnLoadFlowParameters() {
        return adnLoadFlowParameters;
    }

    public Bus getSlackBus() {
        return slackBus;
    }

    public void setSlackBus(Bus slackBus) {
        this.slackBus = slackBus;
    }
}
