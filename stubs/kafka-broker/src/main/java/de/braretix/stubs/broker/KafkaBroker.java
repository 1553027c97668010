package de.braretix.stubs.broker;

import java.util.Map;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

/**
 * Stand-in for a Kafka server: runs a real single-node KRaft broker from the Kafka packages on
 * localhost:9092 until the process is stopped.
 */
public final class KafkaBroker
{

  private KafkaBroker()
  {
  }

  public static void main(final String[] args) throws Exception
  {
    // Kafka defaults to offsets replication 3 and a 3000 ms first-rebalance delay; here they are 1
    // and 0.
    final KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setCombined(true)
        .setNumBrokerNodes(1)
        .setNumControllerNodes(1)
        .setPerServerProperties(Map.of(0, Map.of("listeners", "EXTERNAL://localhost:9092,CONTROLLER://localhost:0")))
        .build())
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("group.initial.rebalance.delay.ms", "0")
        .build();
    cluster.format();
    cluster.startup();
    cluster.waitForReadyBrokers();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try
      {
        cluster.close();
      }
      catch (final Exception e)
      {
        e.printStackTrace();
      }
    }));
    System.out.println("Kafka broker running at " + cluster.bootstrapServers());
    Thread.currentThread().join();
  }
}
