/*
 * Maps the processor's isHealthy flag onto Spring Boot Actuator health, where true gives UP and
 * false gives DOWN, with no details attached. The processor is asked again on each health request,
 * and this class caches nothing.
 */
package de.braretix.browserpushservice;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * Reports DOWN while the Kafka stream is not healthy; a manual restart is required then.
 */
@Component
@ParametersAreNonnullByDefault
public class IncomingMessageProcessorHealthIndicator implements HealthIndicator
{

	private final IncomingMessageProcessor _incomingMessageProcessor;

	public IncomingMessageProcessorHealthIndicator(final IncomingMessageProcessor incomingMessageProcessor)
	{
		_incomingMessageProcessor = incomingMessageProcessor;
	}

	@Override
	public Health health()
	{
		return _incomingMessageProcessor.isHealthy() ? Health.up().build() : Health.down().build();
	}
}
