/*
 * Builds one Message from the command-line arguments and sends it through
 * BrowserPushKafkaProducer, which runs over a plain string KafkaProducer. An anonymous
 * KafkaCleaningProducer subclass captures the Future returned by send, so main can block until the
 * broker acknowledges the record.
 */
package de.braretix.browserpushclient.example;

import com.google.common.collect.ImmutableSet;

import de.braretix.browserpushclient.BrowserPushKafkaProducer;
import de.braretix.browserpushclient.model.Message;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Dispatches one message: {@code <pushTopic> <type> <payload> <receiver>...}, for example
 * {@code news headline "Hello" PROFILE,42}. The broker is read from the system property
 * {@code kafka.bootstrapServers} (default localhost:9092). Exits once the broker has the record.
 */
@ParametersAreNonnullByDefault
public final class DispatchMessageExample
{

  private DispatchMessageExample()
  {
  }

  public static void main(final String[] args) throws Exception
  {
    // System.exit ends the JVM with status 2, so nothing below runs when there are too few
    // arguments.
    if (args.length < 4)
    {
      System.err.println("usage: <pushTopic> <type> <payload> <receiver>...");
      System.exit(2);
    }
    // Only the bootstrap servers are set; every other producer setting keeps Kafka's default.
    final Map<String, Object> config = Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
        System.getProperty("kafka.bootstrapServers", "localhost:9092"));
    // Closing the producer at the end of the try block waits for records that are still buffered.
    try (KafkaProducer<String, String> kafkaProducer =
             new KafkaProducer<>(config, new StringSerializer(), new StringSerializer()))
    {
      // The anonymous class can only capture effectively final locals, so the AtomicReference
      // carries the Future out to main.
      final AtomicReference<Future<RecordMetadata>> sent = new AtomicReference<>();
      // subList(3, args.length) takes every argument after the payload, and ImmutableSet.copyOf
      // drops repeats: receivers "PROFILE,42 PROFILE,42" give a set of one.
      new BrowserPushKafkaProducer(new KafkaCleaningProducer<String, String>(kafkaProducer)
      {
        @Override
        public Future<RecordMetadata> send(final ProducerRecord<String, String> record)
        {
          // Only the Future from the most recent send is kept.
          sent.set(super.send(record));
          return sent.get();
        }
      }).dispatchMessage(new Message(args[0], ImmutableSet.copyOf(Arrays.asList(args).subList(3, args.length)),
          args[1], args[2]));
      // Waits up to 30 seconds for the acknowledgement; a timeout throws TimeoutException out of
      // main.
      System.out.println("Dispatched: " + sent.get().get(30, TimeUnit.SECONDS));
    }
  }
}
