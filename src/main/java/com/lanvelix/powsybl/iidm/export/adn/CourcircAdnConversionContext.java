/*
 * A conversion context that carries short-circuit parameters in addition to what it inherits from
 * ADNConversionContextDecorator. It can be built on a new string-to-int mapper or around an
 * existing context, and both constructors reject null parameters with a NullPointerException.
 */
package com.lanvelix.powsybl.iidm.export.adn;

import com.powsybl.commons.util.StringToIntMapper;
import com.powsybl.shortcircuit.ShortCircuitParameters;

import java.util.Objects;

public class CourcircAdnConversionContext extends ADNConversionContextDecorator {

    private final ShortCircuitParameters shortCircuitParameters;

    public CourcircAdnConversionContext(ShortCircuitParameters shortCircuitParameters, StringToIntMapper<ADNSubset> mapper) {
        super(mapper);
        this.shortCircuitParameters = Objects.requireNonNull(shortCircuitParameters);
    }

    public CourcircAdnConversionContext(ADNConversionContext delegate, ShortCircuitParameters shortCircuitParameters) {
        super(delegate);
        this.shortCircuitParameters = Objects.requireNonNull(shortCircuitParameters);
    }

    public ShortCircuitParameters getShortCircuitParameters() {
        return shortCircuitParameters;
    }
}
