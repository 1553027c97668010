/*
 * Serves each authenticated caller a server-sent-event stream of the messages addressed to its
 * profile id, taken from the shared stream of IncomingMessageProcessor. Each connection is moved
 * onto a dedicated parallel scheduler, filtered by receiver, serialized to JSON, interleaved with
 * ping events and counted in a gauge while open. The ping interval is checked after construction
 * against MAX_PING_TIMEOUT, and the scheduler is disposed at shutdown.
 */
package de.braretix.browserpushservice.controller;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import de.braretix.browserpushclient.model.Message;
import de.braretix.browserpushservice.IncomingMessageProcessor;
import de.braretix.browserpushservice.SSEMessageSerializer;
import de.braretix.browserpushservice.model.ProfileId;
import de.braretix.browserpushservice.model.SSEMessage;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@ParametersAreNonnullByDefault
@RestController
public class SSEController implements ServletContextInitializer
{

	static final Message PING_MESSAGE = new Message("system-control", ImmutableSet.of(), "ping", null);

	/**
	 * Built during class initialization, which runs static fields in order, so PING_MESSAGE must
	 * stay declared above this line.
	 */
	static final String PING_STRING = toSSEMessageString(PING_MESSAGE);

	/**
	 * Upper bound, in seconds, for the ping interval, enforced in onStartup.
	 */
	static final long MAX_PING_TIMEOUT = 300;

	private static final Logger LOG = LoggerFactory.getLogger(SSEController.class);
	private final IncomingMessageProcessor _incomingMessageProcessor;
	private final AtomicLong _subscriptions;
	/**
	 * Source of periodic pings; the test constructor can inject a different one.
	 */
	private final Supplier<Flux<String>> _pingSupplier;

	private final long _pingInterval;
	private final Scheduler _sseConnectionScheduler;


	@Autowired
	public SSEController(final IncomingMessageProcessor incomingMessageProcessor,
	                     final MeterRegistry meterRegistry,
	                     @Value("${browser-push.pingInterval:60}") final long pingInterval,
	                     @Value("${browser-push.sse.threadPoolSize:0}") final int threadPoolSize)
			throws IllegalArgumentException
	{
		// Pings tick one interval after subscription and then every interval; with the default 60
		// they fire at 60 s, 120 s and so on. A pool size of 0 or less falls back to Reactor's
		// default pool size, the number of available processors.
		this(
				incomingMessageProcessor,
				meterRegistry,
				() -> Flux.interval(Duration.ofSeconds(pingInterval), Duration.ofSeconds(pingInterval))
						.map(i -> PING_STRING),
				pingInterval,
				threadPoolSize > 0 ? threadPoolSize : Schedulers.DEFAULT_POOL_SIZE

		);
	}

	@VisibleForTesting
	SSEController(final IncomingMessageProcessor incomingMessageProcessor,
	              final MeterRegistry meterRegistry,
	              final Supplier<Flux<String>> pingSupplier,
	              final long pingInterval,
	              final int threadPoolSize)
	{
		_incomingMessageProcessor = incomingMessageProcessor;
		_subscriptions = new AtomicLong(0);
		_pingSupplier = pingSupplier;
		_pingInterval = pingInterval;
		_sseConnectionScheduler = Schedulers.newParallel("sse-connection", threadPoolSize);
		// The gauge reads the counter on each scrape, so it shows open connections without further
		// updates.
		Gauge.builder("sse.message.subscriptions", _subscriptions, AtomicLong::get)
				.description("Count of subscriptions on message streams")
				.baseUnit("Subscription")
				.register(meterRegistry);
	}

	@GetMapping(value = "/messages", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
	@ResponseBody
	@Nonnull
	public ResponseEntity<Flux<String>> messages(final ProfileId profileId)
	{
		// publishOn moves delivery for this connection off the Kafka consumer thread.
		// doOnSubscribe and doFinally pair up so the counter rises once per client and falls once
		// on cancel, error or completion.
		return ResponseEntity.ok()
				.cacheControl(CacheControl.noStore())
				.body(_incomingMessageProcessor.getMessageStream()
						.publishOn(_sseConnectionScheduler)
						.filter(forReceiver(profileId))
						.map(SSEController::toSSEMessageString)
						.transformDeferred(this::withPing)
						.doOnSubscribe(__ -> incrementSubscriptions())
						.doFinally(__ -> decrementSubscriptions()));
	}

	@Nonnull
	private Flux<String> withPing(final Flux<String> upstream)
	{
		// Flux.interval is cold, so each resubscription below restarts the ping timer.
		final Flux<String> pings = _pingSupplier.get();

		// startWith sends a ping right after connecting. switchMap cancels the previous inner flux
		// on every element and merges that element with a fresh ping flux, so pings come only
		// after a full interval of silence: with 60 s, a message at 30 s moves the next ping to 90
		// s.
		return upstream
				.startWith(PING_STRING)
				.switchMap(message -> Flux.just(message)
						.mergeWith(pings));
	}

	@Nonnull
	private static Predicate<Message> forReceiver(final ProfileId profileId)
	{
		String profileIdString = profileId.asString();
		// The profile id is converted once per connection; each message is then checked for
		// membership in its receivers.
		return (msg) -> msg.getReceivers().contains(profileIdString);
	}

	@Nonnull
	private static String toSSEMessageString(final Message msg)
	{
		return SSEMessageSerializer.INSTANCE
				.serialize(new SSEMessage(msg.getPushTopic(), msg.getType(), msg.getPayload()));
	}

	private void incrementSubscriptions()
	{
		_subscriptions.incrementAndGet();
		LOG.debug("New Subscriber added (total subscriber = {})", _subscriptions.get());
	}

	private void decrementSubscriptions()
	{
		_subscriptions.decrementAndGet();
		LOG.debug("Subscriber removed (total subscriber = {})", _subscriptions.get());
	}

	@Override
	public void onStartup(final ServletContext servletContext) throws ServletException
	{
		// Equal values pass: 300 is accepted, 301 throws.
		if (_pingInterval > MAX_PING_TIMEOUT)
		{
			throw new ServletException("pingInterval has to be less than " + MAX_PING_TIMEOUT + " seconds but was " + _pingInterval + " seconds");
		}
	}

	/**
	 * A reactive server calls no servlet context initializers, so the check runs here.
	 */
	@PostConstruct
	void checkPingInterval() throws ServletException
	{
		// null is passed because onStartup never reads the context; the exception fails bean
		// creation.
		onStartup(null);
	}

	@PreDestroy
	public void onShutdown()
	{
		LOG.info("Dispose sse connection scheduler on shutdown");
		// Releases the worker threads created in the constructor.
		_sseConnectionScheduler.dispose();
	}
}
