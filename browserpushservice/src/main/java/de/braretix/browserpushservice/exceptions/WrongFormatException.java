/*
 * Unchecked exception carrying only a message; ProfileId throws it when a profile ID string cannot
 * be parsed.
 */
package de.braretix.browserpushservice.exceptions;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class WrongFormatException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    public WrongFormatException(final String message) {
        super(message);
    }
}
