/*
 * Tests BrowserPushKafkaProducer over Kafka's MockProducer, so no broker is needed and every sent
 * record is kept in history(). One test checks the record's topic and key, then decodes the value
 * with MessageSerde to show that every field survives. The other test checks that invalid messages
 * throw before anything is sent.
 */
package de.braretix.browserpushclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;

import de.braretix.browserpushclient.model.Message;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class BrowserPushKafkaProducerTest
{

  /**
   * With autoComplete set to true, each send completes at once.
   */
  private final MockProducer<String, String> _kafka =
      new MockProducer<>(true, new StringSerializer(), new StringSerializer());
  /**
   * JUnit creates a new test instance per method, so each test gets a fresh mock and producer.
   */
  private final BrowserPushKafkaProducer _producer =
      new BrowserPushKafkaProducer(new KafkaCleaningProducer<>(_kafka));

  @Test
  void dispatchSendsOneRecordThatReadsBackToTheMessage()
  {
    _producer.dispatchMessage(new Message("news", ImmutableSet.of("PROFILE,42", "PROFILE,7"), "headline", "{\"a\":1}"));

    assertEquals(1, _kafka.history().size());
    final ProducerRecord<String, String> record = _kafka.history().get(0);
    // The record goes to a fixed topic and carries a fixed key, while the message's own push topic
    // "news" travels only inside the JSON value.
    assertEquals("just.browserpush.dispatch", record.topic());
    assertEquals("message", record.key());
    final MessageSerde serde = new MessageSerde();
    // The value is JSON text, so its UTF-8 bytes are what MessageSerde.deserialize expects.
    final Message read = serde.deserialize(record.topic(), record.value().getBytes(StandardCharsets.UTF_8));
    assertEquals("news", read.getPushTopic());
    assertEquals(ImmutableSet.of("PROFILE,42", "PROFILE,7"), read.getReceivers());
    assertEquals("headline", read.getType());
    assertEquals("{\"a\":1}", read.getPayload());
    assertNull(serde.serialize(record.topic(), null));
    assertNull(serde.deserialize(record.topic(), null));
  }

  @Test
  void invalidMessagesThrowAndSendNothing()
  {
    // An empty receiver set is refused.
    assertThrows(IllegalArgumentException.class,
        () -> _producer.dispatchMessage(new Message("news", ImmutableSet.of(), "headline", null)));
    // A type of only whitespace counts as missing and is refused as well.
    assertThrows(IllegalArgumentException.class,
        () -> _producer.dispatchMessage(new Message("news", ImmutableSet.of("PROFILE,42"), " ", null)));
    // Both refusals happen before send, so the mock recorded nothing.
    assertTrue(_kafka.history().isEmpty());
  }
}
