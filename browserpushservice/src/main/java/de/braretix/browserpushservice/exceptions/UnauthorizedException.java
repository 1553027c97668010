/*
 * Unchecked exception that carries only a message, so methods can throw it without declaring it.
 */
package de.braretix.browserpushservice.exceptions;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UnauthorizedException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String message) {
        super(message);
    }
}
