/*
 * Parses a profile ID string of the form "PROFILE,<number>" into a long and formats it back the
 * same way, so asString output parses again to an equal value.
 */
package de.braretix.browserpushservice.model;

import de.braretix.browserpushservice.exceptions.WrongFormatException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ProfileId {

    private final long _profileId;

    public ProfileId(final String profileId) {
        _profileId = fromString(profileId);
    }

    private long fromString (final String profileId) {
        final String exceptionMessage = "Profile ID was in wrong format.";
        // Splitting must yield exactly two parts with the exact, case-sensitive prefix:
        // "PROFILE,42" gives 42, while "PROFILE,1,2", "profile,1" or "PROFILE," are rejected.
        final String[] parts = profileId.split(",");
        if (parts.length == 2 && parts[0].equals("PROFILE")) {
            try {
                return Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                // Non-numeric text or digits beyond the long range surface as
                // WrongFormatException, not NumberFormatException.
                throw new WrongFormatException(exceptionMessage);
            }
        } else {
            throw new WrongFormatException(exceptionMessage);
        }
    }

    public long getProfileId() {
        return _profileId;
    }

    @Nonnull
    public String asString() {
        return "PROFILE,"+_profileId;
    }
}
