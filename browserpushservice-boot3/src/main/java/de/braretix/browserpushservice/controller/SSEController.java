/*
 * Serves GET /messages as a server-sent event stream for the requesting profile. It takes the
 * shared Kafka-backed message stream, moves delivery onto a dedicated parallel scheduler and keeps
 * only messages whose receivers include the profile id. Each kept message is serialized to an SSE
 * string, and ping strings are interleaved so idle connections keep receiving data. Open
 * connections are counted in a Micrometer gauge. The scheduler is disposed at shutdown.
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

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * Prepares a message steam, filter and serialize the messages.
 */
@ParametersAreNonnullByDefault
@RestController
public class SSEController {

  /**
   * Its receiver set is empty, so forReceiver would never pass it; pings are therefore added after
   * filtering.
   */
  final static Message PING_MESSAGE = new Message("system-control", ImmutableSet.of(), "ping", null);
  /**
   * Static fields initialize in declaration order, so this must stay below PING_MESSAGE or the
   * serializer would get null. It is serialized once and reused for every ping.
   */
  final static String PING_STRING = toSSEMessageString(PING_MESSAGE);

  private static final Logger LOG = LoggerFactory.getLogger(SSEController.class);
  private final IncomingMessageProcessor _incomingMessageProcessor;
  private final AtomicLong _subscriptions;
  private final Supplier<Flux<String>> _pingSupplier;
  private final Scheduler _sseConnectionScheduler;

  @Autowired
  public SSEController(
    final IncomingMessageProcessor incomingMessageProcessor,
    final MeterRegistry meterRegistry,
    @Value("${browser-push.pingInterval:60}") final long pingInterval,
    @Value("${browser-push.sse.threadPoolSize:0}") final int threadPoolSize
  ) throws IllegalArgumentException {
    // With the default interval of 60, the first ping comes 60 seconds after subscription and then
    // every 60 seconds. A pool size of 0 or below falls back to Schedulers.DEFAULT_POOL_SIZE, so
    // the default of 0 uses Reactor's default parallelism.
    this(
      incomingMessageProcessor,
      meterRegistry,
      () -> Flux
        .interval(Duration.ofSeconds(pingInterval), Duration.ofSeconds(pingInterval))
        .map(i -> PING_STRING),
      threadPoolSize > 0 ? threadPoolSize : Schedulers.DEFAULT_POOL_SIZE
    );
  }

  @VisibleForTesting
  SSEController(
    final IncomingMessageProcessor incomingMessageProcessor,
    final MeterRegistry meterRegistry,
    final Supplier<Flux<String>> pingSupplier,
    final int threadPoolSize
  ) {
    _incomingMessageProcessor = incomingMessageProcessor;

    _subscriptions = new AtomicLong(0);

    _pingSupplier = pingSupplier;

    // One scheduler is shared by all SSE connections of this controller. It lives until onShutdown
    // disposes it.
    _sseConnectionScheduler = Schedulers.newParallel("sse-connection", threadPoolSize);

    // Micrometer reads the counter on each scrape. The field keeps the AtomicLong strongly
    // reachable, which gauges need since they hold their state object weakly.
    Gauge
      .builder("sse.message.subscriptions", _subscriptions, AtomicLong::get)
      .description("Count of subscriptions on message streams")
      .baseUnit("Subscription")
      .register(meterRegistry);
  }

  /**
   * Open SSE connection and send a stream of messages.
   */
  @GetMapping(
    value = "/messages",
    produces = MediaType.TEXT_EVENT_STREAM_VALUE
  )
  @ResponseBody
  @Nonnull
  public ResponseEntity<Flux<String>> messages(final ProfileId profileId) {
    // publishOn comes before filter and map, so filtering and serialization run on the SSE
    // scheduler rather than the Kafka thread. transformDeferred calls withPing once per
    // subscription, so each connection gets its own ping stream. doFinally decrements the count on
    // completion, error or client cancel alike.
    return ResponseEntity
      .ok()
      .cacheControl(CacheControl.noStore())
      .body(
        _incomingMessageProcessor
          .getMessageStream()
          .publishOn(_sseConnectionScheduler)
          .filter(forReceiver(profileId))
          .map(SSEController::toSSEMessageString)
          .transformDeferred(this::withPing)
          .doOnSubscribe(subscription -> incrementSubscriptions())
          .doFinally(signal -> decrementSubscriptions())
      );
  }

  /**
   * Adds Ping messages to the stream.
   *
   * At the beginning the ping message is added. After each received message the ping is renewed.
   */
  @Nonnull
  private Flux<String> withPing(final Flux<String> upstream) {
    // The ping flux is created once per connection, but switchMap subscribes to it anew for each
    // element, which restarts the interval. With a 60 second interval and a message at second 50,
    // the next ping comes at second 110, not at second 60.
    final Flux<String> pings = _pingSupplier.get();

    // startWith sends an immediate ping, so the client receives a first event as soon as it
    // connects.
    return upstream
      .startWith(PING_STRING)
      // every new messages renew the ping stream
      .switchMap(message -> Flux
        .just(message)
        .mergeWith(pings));
  }

  /**
   * Filters the message against the profile id.
   *
   * @param profileId profile id.
   * @return a predicate matching the messages for the profile.
   */
  @Nonnull
  private static Predicate<Message> forReceiver(final ProfileId profileId) {
    // The profile id string is computed once per connection, not once per message.
    final String profileIdString = profileId.asString();
    return msg -> msg.getReceivers().contains(profileIdString);
  }

  /**
   * Message to SSE Transformer.
   *
   * @param msg the message that should be pushed to the client.
   * @return a SSE compatible string
   */
  @Nonnull
  private static String toSSEMessageString(final Message msg) {
    return SSEMessageSerializer.INSTANCE.serialize(new SSEMessage(msg.getPushTopic(), msg.getType(), msg.getPayload()));
  }

  private void incrementSubscriptions() {
    _subscriptions.incrementAndGet();
    LOG.debug("New Subscriber added (total subscriber = {})", _subscriptions.get());
  }

  private void decrementSubscriptions() {
    _subscriptions.decrementAndGet();
    LOG.debug("Subscriber removed (total subscriber = {})", _subscriptions.get());
  }

  @PreDestroy
  public void onShutdown() {
    LOG.info("Dispose sse connection scheduler on shutdown");
    _sseConnectionScheduler.dispose();
  }
}
