/*
 * Consumes records from the Kafka topic just.browserpush.dispatch and republishes their message
 * values on one shared hot stream that any number of subscribers can read. The constructor only
 * assembles the pipeline: a receiver that is created lazily, retries on error, acknowledges every
 * record and drops null values. start() connects the multicast sink to that pipeline and stop()
 * disposes the connection. A health flag is set on start and cleared on stop or when the Kafka
 * stream is cancelled. All mutable state is read and written only through synchronized methods,
 * because Spring's lifecycle thread and Reactor threads both touch it.
 */
package de.braretix.browserpushservice;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_OFFSET_RESET_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import de.braretix.browserpushclient.MessageSerde;
import de.braretix.browserpushclient.model.Message;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverOptions;
import reactor.util.concurrent.Queues;
import reactor.util.retry.Retry;

/**
 * Responseable for processing incoming messages, handling exceptions during the process and subscribing to
 * kafka messages from topic {@code just.browserpush.dispatch}. In addition this processor
 * tracks its own health state.
 */
@Component
@ParametersAreNonnullByDefault
public class IncomingMessageProcessor implements SmartLifecycle {

  private static final Logger LOG = LoggerFactory.getLogger(IncomingMessageProcessor.class);

  private final Flux<Message> _broadcastStream;
  private final Sinks.ManyWithUpstream<Message> _messageStream;
  private Disposable _messageStreamDisposable;

  private boolean _started = false;
  private boolean _healthy = false;

  public IncomingMessageProcessor(@Value("${kafka.bootstrapServers}") final String bootstrapServers) {
    // The multicast sink buffers up to Queues.SMALL_BUFFER_SIZE elements. Passing autoCancel as
    // false means the sink keeps its upstream alive when the last subscriber leaves. Without it,
    // clients connecting and disconnecting would stop Kafka consumption.
    _messageStream =
      Sinks.unsafe()
        .manyWithUpstream()
        .multicastOnBackpressureBuffer(Queues.SMALL_BUFFER_SIZE, false);
    // Flux.defer builds a new KafkaReceiver, and so a fresh random consumer group, on each
    // subscription, and every retry resubscribes. Errors are logged and retried with exponential
    // backoff starting at one second, with practically no limit on attempts. Because of this,
    // errors never reach the sink.
    _broadcastStream =
      Flux.defer(() -> KafkaReceiver.create(getReceiverOptions(bootstrapServers))
        .receive())
        .doOnError(error -> LOG.info("Got error in message streams - will retry: ", error))
        .retryWhen(Retry.backoff(Integer.MAX_VALUE, Duration.ofSeconds(1)))
        .doOnCancel(() -> {
          // A cancel comes from downstream, for example when stop() disposes the subscription, so
          // consumption does not resume without a new start().
          LOG.error("Kafka stream was canceled. Marking service as unhealthy. Manual restart required.");
          markAsUnhealthy();
        })
        .doOnNext(record -> {
          // Offsets are acknowledged before the null filter and before delivery. A record
          // therefore counts as consumed even when its value is null or no subscriber reads it.
          record
            .receiverOffset()
            .acknowledge();
          if (LOG.isDebugEnabled()) {
            LOG.debug("Kafka record with offset {} acknowledge.", record.offset());
          }
        })
        .filter(record -> record.value() != null)
        .map(ConsumerRecord::value);
  }

  /**
   * Creates kafka receive options. Should marks the retrieved messages as seen before we care about them.
   * Every new instance of the service connects to his own unique consumer group, so all of {@code browser-push-service}
   * instanced behind the load balancer receive all published messages.
   *
   * @return receiver options.
   */
  @Nonnull
  private ReceiverOptions<String, Message> getReceiverOptions(@Value("${kafka.bootstrapServers}") final String bootstrapServers) {
    final Properties consumerConfiguration = new Properties();
    consumerConfiguration.put(
      BOOTSTRAP_SERVERS_CONFIG,
      bootstrapServers
    );
    // A new random group on each receiver creation has no committed offsets, so the "latest" reset
    // below starts it at the end of the topic. Records published while a retry is reconnecting are
    // therefore never replayed. It also gives every service instance its own group, so each
    // instance receives every message.
    consumerConfiguration.put(
      GROUP_ID_CONFIG,
      "browser-push-service-consumer-group-" + UUID.randomUUID()
    );
    consumerConfiguration.put(
      KEY_DESERIALIZER_CLASS_CONFIG,
      StringDeserializer.class
    );
    consumerConfiguration.put(
      VALUE_DESERIALIZER_CLASS_CONFIG,
      MessageSerde.class
    );
    consumerConfiguration.put(
      AUTO_OFFSET_RESET_CONFIG,
      "latest"
    );
    // Caps a single poll at 100 records.
    consumerConfiguration.put(
      MAX_POLL_RECORDS_CONFIG,
      "100"
    );

    final ReceiverOptions<String, Message> receiverOptions = ReceiverOptions.create(consumerConfiguration);

    return receiverOptions.subscription(Collections.singleton("just.browserpush.dispatch"));
  }

  /**
   * Returning a message facade for avoid closing the sink after error or completion.
   *
   * @return all messages
   */
  @Nonnull
  public Flux<Message> getMessageStream() {
    return _messageStream.asFlux();
  }

  @Override
  public synchronized void start() {
    // The guard makes repeated start() calls a no-op, so only one Kafka subscription exists at a
    // time.
    if (!_started) {
      LOG.info("Subscribing to Broadcast Stream.");
      _started = true;
      // Health is set before subscribing. After that, only a stream cancel or stop() clears it,
      // because errors are absorbed by the retry.
      markAsHealthy();
      // The returned Disposable is the only handle for ending consumption later in stop().
      _messageStreamDisposable = _messageStream.subscribeTo(_broadcastStream);
    }
  }

  @Override
  public synchronized boolean isRunning() {
    return _started;
  }

  /**
   * Synchronized so that a flag cleared by markAsUnhealthy on a Reactor thread is seen by callers
   * on other threads.
   */
  public synchronized boolean isHealthy() {
    return _healthy;
  }

  private synchronized void markAsHealthy() {
    _healthy = true;
  }

  private synchronized void markAsUnhealthy() {
    _healthy = false;
  }

  @Override
  public synchronized void stop() {
    if (_started) {
      _started = false;
      markAsUnhealthy();
      if (_messageStreamDisposable != null) {
        // Disposing cancels the Kafka stream, which also triggers the doOnCancel handler in the
        // constructor.
        _messageStreamDisposable.dispose();
      }
      LOG.info("Disposed Message Stream.");
    }
  }

}
