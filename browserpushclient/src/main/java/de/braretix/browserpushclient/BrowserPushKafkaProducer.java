/*
 * Checks a browser push message, serializes it with MessageSerde and sends the result as UTF-8
 * text to a fixed Kafka topic under a fixed key. dispatchMessage rejects empty receivers or a
 * blank type before serializing, and send is skipped when no producer was supplied, so dispatching
 * then only validates.
 */
package de.braretix.browserpushclient;

import com.google.common.base.Charsets;

import de.braretix.browserpushclient.model.Message;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * A component for producing messages to the browser push API.
 */
@ParametersAreNonnullByDefault
public class BrowserPushKafkaProducer
    implements BrowserPushProducer
{

  public static final String TOPIC = "just.browserpush.dispatch";
  public static final String MESSAGE_KEY = "message";

  private final KafkaCleaningProducer<String, String> _kafkaProducer;
  private final MessageSerde _messageSerde = new MessageSerde();

  public BrowserPushKafkaProducer(
      @Nullable KafkaCleaningProducer<String, String> kafkaProducer)
  {
    // A null producer is accepted here and makes every later send do nothing.
    _kafkaProducer = kafkaProducer;
  }


  private static boolean isBlank(String str)
  {
    // A whitespace-only type such as "  " counts as blank.
    return str.trim().isEmpty();
  }

  @Override
  public void dispatchMessage(Message message)
  {
    if (message.getReceivers().isEmpty())
    {
      throw new IllegalArgumentException("Message receivers must not be empty.");
    }
    if (isBlank(message.getType()))
    {
      throw new IllegalArgumentException("Message type must not be blank.");
    }
    final byte[] serialized =
        _messageSerde.serialize(TOPIC, message);
    // The bytes are decoded back to a String because the producer's value type is String.
    send(MESSAGE_KEY, new String(serialized, Charsets.UTF_8));
  }


  private void send(String key, @Nullable String value)
  {
    // Without a producer the record is dropped silently, with no exception.
    if (_kafkaProducer != null)
    {
      _kafkaProducer.send(new ProducerRecord<>(TOPIC, key, value));
    }
  }
}
