/*
 * Immutable message made of a push topic, a type and an optional payload, which Jackson builds
 * from the JSON properties pushTopic, type and payload and which prints its fields through Guava's
 * toString helper.
 */
package de.braretix.browserpushservice.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SSEMessage {

    private final String _pushTopic;
    private final String _type;
    private final String _payload;

    /**
     * Jackson calls this constructor and matches each argument by its JsonProperty name; an absent
     * payload stays null.
     */
    @JsonCreator
    public SSEMessage(@JsonProperty("pushTopic") final String pushTopic,
                      @JsonProperty("type") final String type,
                      @Nullable @JsonProperty("payload") final String payload) {
      _pushTopic = pushTopic;
      _type = type;
      _payload = payload;
    }

    @Nonnull
    public String getPushTopic() {
        return _pushTopic;
    }

    @Nonnull
    public String getType() {
        return _type;
    }

    /**
     * Callers must handle null here, since a message may come without a payload.
     */
    @CheckForNull
    public String getPayload() {
        return _payload;
    }

    @Override
    public String toString() {
        // Null fields, such as a missing payload, are printed as null rather than left out.
        return MoreObjects.toStringHelper(this)
                .add("pushTopic", _pushTopic)
                .add("type", _type)
                .add("payload", _payload)
                .toString();
    }
}
