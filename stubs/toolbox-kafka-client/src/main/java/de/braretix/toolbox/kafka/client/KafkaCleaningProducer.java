package de.braretix.toolbox.kafka.client;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Stand-in for the maker's toolbox producer: hands each record to a real kafka-clients producer.
 */
@ParametersAreNonnullByDefault
public class KafkaCleaningProducer<K, V>
{

  private final Producer<K, V> _producer;

  public KafkaCleaningProducer(final Producer<K, V> producer)
  {
    _producer = producer;
  }

  @Nonnull
  public Future<RecordMetadata> send(final ProducerRecord<K, V> record)
  {
    return _producer.send(record);
  }
}
