/*
 * End-to-end tests that boot the whole service on a random port against an embedded Kafka broker
 * and call it over HTTP with WebClient. One key pair, made once per class, signs tokens through
 * SignIn and is also registered as the service's JWT keys, so its tokens are accepted and tokens
 * from any other pair are not. The tests cover the SSE stream (leading ping and receiver
 * filtering), token checks on /messages, the health endpoint, the dispatch topic's retention, and
 * how stopping IncomingMessageProcessor affects its consumer group. A ping interval of 300 seconds
 * keeps timed pings out of every test.
 */
package de.braretix.browserpushservice;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableSet;

import de.braretix.browserpushclient.BrowserPushKafkaProducer;
import de.braretix.browserpushclient.model.Message;
import de.braretix.stubs.signin.SignIn;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import java.security.KeyPair;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.Disposable;

/**
 * Both editions run this test: it sets the key names of each.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "browser-push.pingInterval=300")
@EmbeddedKafka(bootstrapServersProperty = "kafka.bootstrapServers")
class BrowserPushServiceTest
{

	private static final KeyPair KEYS = SignIn.newKeyPair();
	/**
	 * This is the exact JSON data of the leading ping, with the null payload written as JSON null.
	 */
	private static final String PING = "{\"pushTopic\":\"system-control\",\"type\":\"ping\",\"payload\":null}";

	@LocalServerPort
	private int _port;

	@Value("${kafka.bootstrapServers}")
	private String _bootstrapServers;

	/**
	 * Runs before the Spring context starts, setting both key-name prefixes to the Base64 of the
	 * same encoded keys.
	 */
	@DynamicPropertySource
	static void keys(final DynamicPropertyRegistry registry)
	{
		final String publicKey = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
		final String privateKey = Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded());
		for (final String prefix : new String[] {"jwt.", "just.common.jwt."})
		{
			registry.add(prefix + "publicKey", () -> publicKey);
			registry.add(prefix + "privateKey", () -> privateKey);
		}
	}

	@Test
	void streamsThePingThenOnlyTheProfilesMessages() throws Exception
	{
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		// subscribe opens the connection asynchronously and queues each event's data, so the test
		// reads events through timed polls.
		final Disposable connection = client(SignIn.token(KEYS, "PROFILE,42")).get().uri("/messages")
				.retrieve().bodyToFlux(String.class).subscribe(events::add);
		try (KafkaProducer<String, String> kafka = new KafkaProducer<>(
				Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers), new StringSerializer(), new StringSerializer()))
		{
			final BrowserPushKafkaProducer producer = new BrowserPushKafkaProducer(new KafkaCleaningProducer<>(kafka));
			// The first event must be the leading ping, sent within 10 seconds of connecting.
			assertEquals(PING, events.poll(10, SECONDS));
			// The service reads from the latest offset once its consumer is assigned: dispatch until it arrives.
			String next = null;
			// Makes up to 30 attempts one second apart, so the same hello can be sent several
			// times.
			for (int i = 0; i < 30 && next == null; i++)
			{
				producer.dispatchMessage(new Message("news", ImmutableSet.of("PROFILE,42"), "headline", "hello"));
				next = events.poll(1, SECONDS);
			}
			assertEquals(event("hello"), next);
			// This message names only PROFILE,7. If it reached this PROFILE,42 connection, the
			// next event after the hellos would be "not yours" and the check for bye would fail.
			producer.dispatchMessage(new Message("news", ImmutableSet.of("PROFILE,7"), "headline", "not yours"));
			producer.dispatchMessage(new Message("news", ImmutableSet.of("PROFILE,42", "PROFILE,7"), "headline", "bye"));
			// Skips hello copies from earlier attempts that arrive late. A poll that waits 10
			// seconds in vain returns null, which ends the loop and fails the next assertion.
			do
			{
				next = events.poll(10, SECONDS);
			}
			while (event("hello").equals(next));
			assertEquals(event("bye"), next);
		}
		finally
		{
			// Closes the SSE connection even when an assertion above failed.
			connection.dispose();
		}
	}

	@Test
	void messagesNeedAValidTokenButHealthDoesNot()
	{
		// A request with no token gets 401. A token signed by a fresh key pair fails verification
		// and also gets 401.
		assertEquals(401, get("/messages", null).getStatusCode().value());
		assertEquals(401, get("/messages", SignIn.token(SignIn.newKeyPair(), "PROFILE,42")).getStatusCode().value());
		// The health endpoint answers without a token and reports only the status.
		final ResponseEntity<String> health = get("/internal/monitoring/health", null);
		assertEquals(200, health.getStatusCode().value());
		assertEquals("{\"status\":\"UP\"}", health.getBody());
	}

	@Test
	void theServiceCreatesTheTopicWithOneDayRetention() throws Exception
	{
		try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers)))
		{
			final ConfigResource topic = new ConfigResource(ConfigResource.Type.TOPIC, BrowserPushKafkaProducer.TOPIC);
			// 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
			assertEquals("86400000",
					admin.describeConfigs(Set.of(topic)).all().get().get(topic).get(TopicConfig.RETENTION_MS_CONFIG).value());
		}
	}

	/**
	 * DirtiesContext throws the application context away after this test, because the processor it
	 * stops belongs to the shared context.
	 */
	@Test
	@DirtiesContext
	void stoppingTheProcessorClosesItsKafkaConsumer(@Autowired final IncomingMessageProcessor processor) throws Exception
	{
		try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, _bootstrapServers)))
		{
			// At the start, the members summed over every consumer group must total exactly one.
			assertEquals(1, awaitGroupMembers(admin, 1));
			processor.stop();
			assertEquals(0, awaitGroupMembers(admin, 0));
		}
	}

	/**
	 * Polls up to 100 times at 100 ms intervals, about 10 seconds in all, and sums the members of
	 * every consumer group. It returns the last count seen, so a timeout shows the actual number
	 * in the caller's assertEquals.
	 */
	private static int awaitGroupMembers(final Admin admin, final int expected) throws Exception
	{
		int members = -1;
		for (int i = 0; i < 100 && members != expected; i++)
		{
			Thread.sleep(100);
			final List<String> groups = admin.listConsumerGroups().all().get().stream().map(ConsumerGroupListing::groupId).toList();
			members = admin.describeConsumerGroups(groups).all().get().values().stream().mapToInt(group -> group.members().size()).sum();
		}
		return members;
	}

	/**
	 * Builds the JSON the stream carries for a news/headline message. The payload is inserted
	 * unescaped, so it must contain no quotes or backslashes.
	 */
	private static String event(final String payload)
	{
		return "{\"pushTopic\":\"news\",\"type\":\"headline\",\"payload\":\"" + payload + "\"}";
	}

	private ResponseEntity<String> get(final String uri, @Nullable final String token)
	{
		// exchangeToMono turns any status into an entity instead of raising an error on 4xx, which
		// lets the test assert 401. block waits at most 10 seconds.
		return client(token).get().uri(uri).exchangeToMono(response -> response.toEntity(String.class))
				.block(Duration.ofSeconds(10));
	}

	private WebClient client(@Nullable final String token)
	{
		return WebClient.builder().baseUrl("http://localhost:" + _port)
				.defaultHeaders(headers -> {
					// The bearer header is set only when a token is given, so passing null makes
					// an anonymous request.
					if (token != null)
					{
						headers.setBearerAuth(token);
					}
				}).build();
	}
}
