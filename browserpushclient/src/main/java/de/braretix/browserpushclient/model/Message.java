/*
 * Immutable value for one push message, holding a push topic, the receiving profile ids, a type
 * and an optional payload. Jackson creates it through the annotated constructor and writes it
 * through the getters.
 */
package de.braretix.browserpushclient.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A message for the browser push service. Receivers are profile ids such as "PROFILE,42"; the
 * payload may be null.
 */
@ParametersAreNonnullByDefault
public class Message
{

  private final String _pushTopic;
  private final Set<String> _receivers;
  private final String _type;
  private final String _payload;

  /**
   * This constructor accepts an empty receiver set or a blank type without complaint.
   */
  @JsonCreator
  public Message(@JsonProperty("pushTopic") final String pushTopic,
                 @JsonProperty("receivers") final Set<String> receivers,
                 @JsonProperty("type") final String type,
                 @Nullable @JsonProperty("payload") final String payload)
  {
    _pushTopic = pushTopic;
    // The copy detaches the message from the caller's set and makes getReceivers read-only.
    // Duplicates collapse, and ImmutableSet.copyOf throws NullPointerException for a null set or a
    // null element.
    _receivers = ImmutableSet.copyOf(receivers);
    _type = type;
    _payload = payload;
  }

  @Nonnull
  public String getPushTopic()
  {
    return _pushTopic;
  }

  @Nonnull
  public Set<String> getReceivers()
  {
    return _receivers;
  }

  @Nonnull
  public String getType()
  {
    return _type;
  }

  @CheckForNull
  public String getPayload()
  {
    return _payload;
  }
}
