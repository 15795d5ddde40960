/*
 * Checks that ADNLoadFlowParameters can be built from a module config or from a map of strings,
 * and that bad values fail with the expected exception types. It also checks how limit reductions
 * are looked up by voltage band and by duration band, and that the copy constructor gives an
 * object its source no longer shares. Each test gets its parameters from the static load methods.
 * The shared JSON holds one voltage band, with a permanent reduction and two temporary duration
 * bands.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.PowsyblException;
import com.powsybl.commons.config.MapModuleConfig;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters.*;
import static org.junit.jupiter.api.Assertions.*;

class ADNLoadFlowParametersTest {

    /**
     * One band from 200 to 300 kV with a permanent reduction of 0.9, then 0.8 for durations 0 to
     * 600 and 0.85 for 601 to 1200. The lookup test relies on exactly these bounds.
     */
    private static final String LIMIT_REDUCTIONS_JSON = "[{\"minVoltage\":200,\"maxVoltage\":300,\"permanent\":0.9,"
            + "\"temporaries\":[{\"minDuration\":0,\"maxDuration\":600,\"reduction\":0.8},"
            + "{\"minDuration\":601,\"maxDuration\":1200,\"reduction\":0.85}]}]";

    @Test
    void loadFromModuleConfig() {
        // Values are given as typed objects (float, int, boolean) rather than strings. Keys left
        // out must fall back to the defaults checked at the end of the test.
        ADNLoadFlowParameters p = ADNLoadFlowParameters.load(new MapModuleConfig(new HashMap<>(Map.of(
                LOG_LEVEL, EXPERT, DC_COSPHI, 0.95f, NB_MAX_ITERATIONS, 30, WRITE_STATE, true, LIMIT_REDUCTIONS, LIMIT_REDUCTIONS_JSON))));

        assertEquals(EXPERT, p.getLogLevel());
        assertEquals(0.95f, p.getDcCosphi());
        assertEquals(30, p.getNbMaxIterations());
        assertTrue(p.isWriteState());
        // The parsed form shows the voltages turned into doubles (200 becomes 200.0), while the
        // durations stay integers.
        assertEquals("[{minVoltage=200.0, maxVoltage=300.0, permanent=0.9, temporaries=[{minDuration=0, maxDuration=600, reduction=0.8}, "
                + "{minDuration=601, maxDuration=1200, reduction=0.85}]}]", p.getLimitReductions().toString());
        assertEquals(DEFAULT_DC_APPROX_TYPE, p.getDcApproxType());
        assertEquals(DEFAULT_NB_THREADS, p.getNbThreads());
        assertEquals(DEFAULT_MINIMUM_REACTANCE_PER_UNIT, p.getMinimumReactancePerUnit());
        assertEquals(DEFAULT_DISTRIBUTE_SLACK_AT_BOUNDARIES, p.distributeSlackAtBoundaries());
    }

    @Test
    void loadFromMapAndErrors() {
        // The unknown key is ignored rather than rejected, since the load still succeeds. Each
        // value is a string parsed according to its key.
        ADNLoadFlowParameters p = ADNLoadFlowParameters.load(Map.of(
                MINIMUM_REACTANCE_PER_UNIT, "0.001",
                NB_MAX_VOLTAGE_REGULATION_SWITCH, "4",
                DISTRIBUTE_SLACK_AT_BOUNDARIES, "true",
                "unknownKey", "x"));
        assertEquals(0.001, p.getMinimumReactancePerUnit());
        assertEquals(4, p.getNbMaxVoltageRegulationSwitch());
        assertTrue(p.distributeSlackAtBoundaries());

        // A non-numeric thread count fails while parsing, a zero minimum reactance fails
        // validation, and truncated JSON fails as a PowsyblException.
        assertThrows(NumberFormatException.class, () -> ADNLoadFlowParameters.load(Map.of(NB_THREADS, "two")));
        assertThrows(IllegalArgumentException.class, () -> ADNLoadFlowParameters.load(Map.of(MINIMUM_REACTANCE_PER_UNIT, "0")));
        assertThrows(PowsyblException.class, () -> ADNLoadFlowParameters.load(Map.of(LIMIT_REDUCTIONS, "[{\"minVoltage\":")));
    }

    @Test
    void limitReductionLookups() {
        ADNLoadFlowParameters p = ADNLoadFlowParameters.load(Map.of(LIMIT_REDUCTIONS, LIMIT_REDUCTIONS_JSON));
        // Both band ends are inclusive, so 200 and 300 give 0.9. Just below the band, at 199.9,
        // the result is 1, meaning no reduction.
        assertEquals(0.9f, p.getPermanentLimitReduction(200));
        assertEquals(0.9f, p.getPermanentLimitReduction(300));
        assertEquals(1f, p.getPermanentLimitReduction(199.9f));

        // 0 and 600 fall in the first duration band and 601 in the second. 1201 is past every
        // band, and voltage 400 is outside the band, so both give 1. An Integer.MAX_VALUE duration
        // falls back to the permanent reduction of 0.9.
        assertEquals(0.8f, p.getTemporaryLimitReduction(200, 0));
        assertEquals(0.8f, p.getTemporaryLimitReduction(300, 600));
        assertEquals(0.85f, p.getTemporaryLimitReduction(250, 601));
        assertEquals(1f, p.getTemporaryLimitReduction(250, 1201));
        assertEquals(1f, p.getTemporaryLimitReduction(400, 60));
        assertEquals(0.9f, p.getTemporaryLimitReduction(250, Integer.MAX_VALUE));
    }

    @Test
    void copyIsIndependent() {
        ADNLoadFlowParameters source = ADNLoadFlowParameters.load(Map.of(LIMIT_REDUCTIONS, LIMIT_REDUCTIONS_JSON))
                .setNbMaxIterations(12)
                .setLogLevel(EXPERT);
        ADNLoadFlowParameters copy = new ADNLoadFlowParameters(source);
        // The source's text is taken before the copy is changed, so any state the two still shared
        // would show up as a change in the source.
        String sourceString = source.toString();
        assertEquals(sourceString, copy.toString());

        copy.setNbMaxIterations(50)
                .setLogLevel(DEBUG)
                .setLimitReductions(new ArrayList<>());
        assertEquals(sourceString, source.toString());
        assertEquals(12, source.getNbMaxIterations());
        assertEquals(1, source.getLimitReductions().size());
        assertNotEquals(sourceString, copy.toString());
    }
}
