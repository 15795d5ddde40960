/*
 * Reads and writes the ADNLoadFlowParameters extension as JSON inside load flow parameter files.
 * Each of serialize, deserialize and deserializeAndUpdate builds a fresh Jackson mapper through
 * createMapper, so all three apply the same mix-in, and no mapper state is shared between calls.
 */
package com.lanvelix.powsybl.iidm.export.adn.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.auto.service.AutoService;
import com.powsybl.commons.extensions.ExtensionJsonSerializer;
import com.powsybl.commons.json.JsonUtil;
import com.powsybl.loadflow.LoadFlowParameters;
import com.lanvelix.powsybl.iidm.export.adn.ADNLoadFlowParameters;

import java.io.IOException;

/**
 * Generates a service-loader entry so the extension lookup finds this serializer without explicit
 * registration.
 */
@AutoService(ExtensionJsonSerializer.class)
public class JsonADNLoadFlowParametersSerializer implements ExtensionJsonSerializer<LoadFlowParameters, ADNLoadFlowParameters> {

	@Override
	public String getCategoryName() {
		// Together with the extension name, this keys where the extension's JSON sits among the
		// load flow parameters.
		return "loadflow-parameters";
	}

	@Override
	public Class<? super ADNLoadFlowParameters> getExtensionClass() {
		return ADNLoadFlowParameters.class;
	}

	@Override
	public String getExtensionName() {
		return "ADNLoadFlowParameters";
	}

	private static ObjectMapper createMapper() {
		return JsonUtil.createObjectMapper().addMixIn(ADNLoadFlowParameters.class, JsonADNLoadFlowParametersSerializer.SerializationSpec.class);
	}

	@Override
	public void serialize(ADNLoadFlowParameters jsonADNLoadFlowParameters, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException {
		createMapper().writeValue(jsonGenerator, jsonADNLoadFlowParameters);
	}

	@Override
	public ADNLoadFlowParameters deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		return createMapper().readValue(parser, ADNLoadFlowParameters.class);
	}

	@Override
	public ADNLoadFlowParameters deserializeAndUpdate(JsonParser parser, DeserializationContext context,
            ADNLoadFlowParameters toUpdateParameters) throws IOException {
        // Only fields present in the JSON overwrite values in toUpdateParameters; absent fields
        // keep their current values.
        return createMapper().readerForUpdating(toUpdateParameters).readValue(parser, ADNLoadFlowParameters.class);
    }

	// Mix-in keeping the extension's name and owner out of the JSON, and writing the getter without "is" prefix
	private interface SerializationSpec {
		@JsonIgnore
		String getName();

		@JsonIgnore
		LoadFlowParameters getExtendable();

		/**
		 * Without this, Jackson would skip the method, since its name has no get or is prefix.
		 */
		@JsonProperty
		boolean distributeSlackAtBoundaries();
	}
}
