/*
 * Converts Message objects to and from JSON bytes for Kafka, serving as both Serializer and
 * Deserializer. Both directions use one static Jackson ObjectMapper that every instance and thread
 * shares. Jackson's checked IOException is rethrown as Kafka's unchecked SerializationException,
 * with the cause kept. The topic argument is ignored, and configure and close do nothing, so
 * callers need no set-up or call order.
 */
package de.braretix.browserpushclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.braretix.browserpushclient.model.Message;

import java.io.IOException;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes and reads a {@link Message} as JSON; null in gives null out.
 */
@ParametersAreNonnullByDefault
public class MessageSerde
    implements Serializer<Message>, Deserializer<Message>
{

  /**
   * Jackson's ObjectMapper may be shared across threads once it is configured, and nothing here
   * changes its settings after creation.
   */
  private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

  @Override
  @CheckForNull
  public byte[] serialize(final String topic, @Nullable final Message message)
  {
    if (message == null)
    {
      return null;
    }
    try
    {
      // Jackson takes the JSON properties from Message's getters: pushTopic, receivers, type and
      // payload.
      return JSON_MAPPER.writeValueAsBytes(message);
    }
    catch (final IOException e)
    {
      throw new SerializationException("Failed to serialize message", e);
    }
  }

  @Override
  @CheckForNull
  public Message deserialize(final String topic, @Nullable final byte[] data)
  {
    if (data == null)
    {
      return null;
    }
    try
    {
      // Reading goes through Message's @JsonCreator constructor, which copies receivers into an
      // ImmutableSet.
      return JSON_MAPPER.readValue(data, Message.class);
    }
    catch (final IOException e)
    {
      throw new SerializationException("Failed to deserialize message", e);
    }
  }

  @Override
  public void configure(final Map<String, ?> configs, final boolean isKey)
  {
  }

  @Override
  public void close()
  {
  }
}
