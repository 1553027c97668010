/*
 * Reads the dispatch topic from Kafka and relays each non-null message into one in-memory stream
 * that web connections subscribe to. The constructor only assembles the Kafka pipeline, and
 * nothing connects until start() subscribes it and forwards its elements, error and completion
 * into the processor. The _started and _healthy flags share the object's monitor. start() sets
 * both, stop() clears both and disposes the Kafka subscription and the processor, and a cancelled
 * Kafka pipeline clears _healthy on its own.
 */
package de.braretix.browserpushservice;

import de.braretix.browserpushclient.MessageSerde;
import de.braretix.browserpushclient.model.Message;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.publisher.DirectProcessor;
import reactor.core.publisher.Flux;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverOptions;
import reactor.util.retry.Retry;

@Component
@ParametersAreNonnullByDefault
public class IncomingMessageProcessor implements SmartLifecycle
{
	private static final Logger LOG = LoggerFactory.getLogger(IncomingMessageProcessor.class);
	/**
	 * Cold pipeline: defer re-runs on every subscription, including each retry, so every
	 * (re)connect builds a new receiver with a fresh random group id and, with offset reset
	 * "latest", starts at the end of the topic; records published while disconnected are not read.
	 */
	private final Flux<Message> _broadcastStream;
	/**
	 * Hot relay with no buffering: subscribers see only messages arriving while they are
	 * subscribed, messages with no subscriber are dropped, and a subscriber without outstanding
	 * demand is terminated with an overflow error.
	 */
	private final DirectProcessor<Message> _messageStream;
	private Disposable _messageStreamDisposable;
	private boolean _started = false;
	private boolean _healthy = false;

	public IncomingMessageProcessor(@Value("${kafka.bootstrapServers}") final String bootstrapServers)
	{
		_messageStream = DirectProcessor.create();
		_broadcastStream =
				Flux.defer(() -> KafkaReceiver.create(getReceiverOptions(bootstrapServers)).receive())
						.doOnError(error -> LOG.info("Got error in message streams - will retry: ", error))
						.retryWhen(Retry.backoff(Integer.MAX_VALUE, Duration.ofSeconds(1)))
						.doOnCancel(() -> {
							LOG.error("Kafka stream was canceled. Marking service as unhealthy. Manual restart required.");
							markAsUnhealthy();
						})
						.doOnNext(record -> {
							// Acknowledged before the null filter, so records with null values
							// still advance the offset, and a message is acknowledged before it
							// reaches any client.
							record.receiverOffset().acknowledge();
							if (LOG.isDebugEnabled())
							{
								LOG.debug("Kafka record with offset {} acknowledge.", record.offset());
							}
						})
						.filter((r) -> r.value() != null)
						.map(ConsumerRecord::value);
	}

	@Nonnull
	private ReceiverOptions<String, Message> getReceiverOptions(@Value("${kafka.bootstrapServers}") final String bootstrapServers)
	{
		final Properties consumerConfiguration = new Properties();
		consumerConfiguration.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		// A random suffix gives each consumer its own group, so every service instance receives
		// every record instead of sharing the partition with others.
		consumerConfiguration.put(ConsumerConfig.GROUP_ID_CONFIG,
				"browser-push-service-consumer-group-" + UUID.randomUUID()
						.toString());
		consumerConfiguration.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
		consumerConfiguration.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, MessageSerde.class);
		// A new group has no committed offsets, so consumption begins at the latest offset rather
		// than replaying older records.
		consumerConfiguration.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
		consumerConfiguration.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "100");
		ReceiverOptions<String, Message> receiverOptions =
				ReceiverOptions.create(consumerConfiguration);

		return receiverOptions.subscription(Collections.singleton("just.browserpush.dispatch"));
	}

	@Nonnull
	public Flux<Message> getMessageStream()
	{
		return _messageStream;
	}

	@Override
	public synchronized void start()
	{
		if (!_started)
		{
			LOG.info("Subscribing to Broadcast Stream.");
			_started = true;
			markAsHealthy();
			// Errors and completion are forwarded too, so they reach every subscriber of the
			// message stream.
			_messageStreamDisposable = _broadcastStream
					.subscribe(_messageStream::onNext, _messageStream::onError, _messageStream::onComplete);
		}
	}

	@Override
	public synchronized boolean isRunning()
	{
		return _started;
	}

	public synchronized boolean isHealthy()
	{
		return _healthy;
	}

	private synchronized void markAsHealthy()
	{
		_healthy = true;
	}

	private synchronized void markAsUnhealthy()
	{
		_healthy = false;
	}

	@Override
	public synchronized void stop()
	{
		if (_started)
		{
			_started = false;
			markAsUnhealthy();
			// Cancels the Kafka stream, which closes the consumer and triggers the doOnCancel error log.
			_messageStreamDisposable.dispose();
			// Disposing the processor terminates it, which also ends the client streams that are
			// still subscribed to it.
			_messageStream.dispose();
			LOG.info("Disposed Message Stream.");
		}
	}
}
