/*
 * Declares the Kafka admin bean and the dispatch topic outside the test profile, and Spring
 * Kafka's admin creates that topic at startup if it is missing.
 */
package de.braretix.browserpushservice.config;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

@ParametersAreNonnullByDefault
@Configuration
@Profile("!test")
public class KafkaTopicConfig {

    @Bean
    @Nonnull
    public KafkaAdmin admin(@Value("${kafka.bootstrapServers}") final String bootstrapServer) {
        final Map<String, Object> configs = ImmutableMap.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServer);
        final KafkaAdmin kafkaAdmin = new KafkaAdmin(configs);
        // Context startup fails instead of continuing when no broker is reachable.
        kafkaAdmin.setFatalIfBrokerNotAvailable(true);
        return kafkaAdmin;
    }

    /**
     * 86,400,000 ms = 24 h × 3,600 s × 1,000 ms.
     */
    private static final String ONE_DAY_IN_MS = "86400000";

    @Nonnull
    @Bean
    public NewTopic browserPushDispatchTopic() {
        // Name must match the subscription in IncomingMessageProcessor. One partition and
        // replication factor one; records older than a day are deleted, and segments roll daily so
        // whole segments become eligible for deletion.
        return new NewTopic("just.browserpush.dispatch", 1, (short) 1).configs(ImmutableMap.of(
                TopicConfig.RETENTION_MS_CONFIG, ONE_DAY_IN_MS,
                TopicConfig.SEGMENT_MS_CONFIG, ONE_DAY_IN_MS,
                TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_DELETE
        ));

    }

}
