/*
 * Turns SSEMessage objects into JSON strings through one shared Jackson mapper held by a
 * single-constant enum. The JavaTimeModule lets java.time fields be written, and Jackson failures
 * surface as an unchecked IllegalStateException.
 */
package de.braretix.browserpushservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.braretix.browserpushservice.model.SSEMessage;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNullableByDefault;

@ParametersAreNullableByDefault
public enum SSEMessageSerializer {
    INSTANCE;

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

    @Nonnull
    public String serialize(final SSEMessage message) {
        try {
            // A null message yields the JSON text null.
            return JSON_MAPPER.writeValueAsString(message);
        } catch (final JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize message", e);
        }
    }
}
