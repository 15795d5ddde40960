/*
 * Tests that ADNLoadFlowParameters survives a round trip through powsybl's JsonLoadFlowParameters
 * as an extension of LoadFlowParameters. Both tests start from the same builder helper. One test
 * writes the helper's parameters to an in-memory stream and reads them back, checking each
 * setting. The other sends a partial JSON document through update and checks that only the named
 * fields change. Both depend on a LoadFlowProvider that supplies the ADN serializer under the
 * "loadflow-parameters" category.
 */
package com.lanvelix.powsybl.iidm.export.adn.json;

import com.lanvelix.powsybl.iidm.export.adn.ADNLimitReductionsParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNTemporaryLimitParameters;
import com.powsybl.loadflow.LoadFlowParameters;
import com.powsybl.loadflow.json.JsonLoadFlowParameters;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters.*;
import static org.junit.jupiter.api.Assertions.*;

class JsonADNLoadFlowParametersTest {

    /**
     * Sets up one limit-reduction band from 200 to 300 with a permanent reduction of 0.95 and one
     * temporary reduction of 0.8 for durations up to 600. The read-back assertions query these
     * exact edge values.
     */
    private static LoadFlowParameters parametersWithExtension() {
        ADNLoadFlowParameters adn = new ADNLoadFlowParameters()
                .setLogLevel(EXPERT)
                .setNbMaxIterations(25)
                .setWriteState(true)
                .setDistributeSlackAtBoundaries(true)
                .setLimitReductions(List.of(new ADNLimitReductionsParameters()
                        .setMinVoltage(200).setMaxVoltage(300).setPermanent(0.95f)
                        .setTemporaries(List.of(new ADNTemporaryLimitParameters().setMaxDuration(600).setReduction(0.8f)))));
        LoadFlowParameters parameters = new LoadFlowParameters();
        parameters.addExtension(ADNLoadFlowParameters.class, adn);
        return parameters;
    }

    @Test
    void writeAndRead() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonLoadFlowParameters.write(parametersWithExtension(), out);
        String json = out.toString(StandardCharsets.UTF_8);
        assertTrue(json.contains("\"ADNLoadFlowParameters\""));
        // Makes sure the extension's getExtendable() link back to its owning LoadFlowParameters is
        // not written out as a field.
        assertFalse(json.contains("extendable"));

        // The read goes back through the extension serializer found by name, so a missing provider
        // would give a null extension here.
        ADNLoadFlowParameters read = JsonLoadFlowParameters.read(new ByteArrayInputStream(out.toByteArray()))
                .getExtension(ADNLoadFlowParameters.class);
        assertEquals(EXPERT, read.getLogLevel());
        assertEquals(25, read.getNbMaxIterations());
        assertTrue(read.isWriteState());
        assertTrue(read.distributeSlackAtBoundaries());
        // 300 is the band's maximum voltage, so getting 0.95 shows that the upper bound falls
        // inside the band.
        assertEquals(0.95f, read.getPermanentLimitReduction(300));
        // Both 200 and 600 sit exactly on their bounds, and 0.8 comes back, so the minimum voltage
        // and the maximum duration are inclusive too.
        assertEquals(0.8f, read.getTemporaryLimitReduction(200, 600));
    }

    @Test
    void updateNamedFieldsOnly() {
        LoadFlowParameters parameters = parametersWithExtension();
        ADNLoadFlowParameters adn = parameters.getExtension(ADNLoadFlowParameters.class);
        // Names only three fields, two of which the helper never set, so the test can tell changed
        // values from values that were kept.
        String json = "{\"version\":\"" + LoadFlowParameters.VERSION + "\",\"extensions\":{\"ADNLoadFlowParameters\":"
                + "{\"nbMaxIterations\":40,\"debugMode\":\"DEBUG\",\"svcRegulationOn\":false}}}";
        JsonLoadFlowParameters.update(parameters, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

        // update must change the existing extension object rather than attach a new one, otherwise
        // the held reference adn would be stale.
        assertSame(adn, parameters.getExtension(ADNLoadFlowParameters.class));
        assertEquals(40, adn.getNbMaxIterations());
        assertEquals(DEBUG, adn.getDebugMode());
        assertFalse(adn.isSvcRegulationOn());
        // The fields that are not in the JSON keep the values from the helper, including the limit
        // band: 250 lies inside 200 to 300.
        assertEquals(EXPERT, adn.getLogLevel());
        assertTrue(adn.isWriteState());
        assertEquals(0.95f, adn.getPermanentLimitReduction(250));
    }
}
