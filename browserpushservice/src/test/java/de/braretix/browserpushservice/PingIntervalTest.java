/*
 * Starts the full application with a ping interval of 301 seconds and expects the start to fail.
 * Guava's Throwables.getRootCause digs out the innermost exception, whose message must be
 * SSEController's text naming 300 and 301. server.port=0 lets the server take any free port.
 */
package de.braretix.browserpushservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Throwables;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;

/**
 * The Boot 2 edition only: its SSEController checks the ping interval.
 */
class PingIntervalTest
{

	@Test
	void aPingIntervalAbove300SecondsStopsTheStart()
	{
		final Exception error = assertThrows(Exception.class, () -> new SpringApplicationBuilder(BrowserPushServiceApplication.class)
				.run("--browser-push.pingInterval=301", "--server.port=0"));
		assertEquals("pingInterval has to be less than 300 seconds but was 301 seconds",
				Throwables.getRootCause(error).getMessage());
	}
}
