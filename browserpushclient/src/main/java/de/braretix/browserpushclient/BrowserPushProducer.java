package de.braretix.browserpushclient;

import de.braretix.browserpushclient.model.Message;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Dispatches messages to the browser push service.
 */
@ParametersAreNonnullByDefault
public interface BrowserPushProducer
{

  void dispatchMessage(Message message);
}
