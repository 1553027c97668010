/*
 * Checks ProfileId parsing: "PROFILE,42" yields 42, while a wrong prefix, an extra comma-separated
 * part or a non-numeric id each throw WrongFormatException.
 */
package de.braretix.browserpushservice.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.braretix.browserpushservice.exceptions.WrongFormatException;

import org.junit.jupiter.api.Test;

class ProfileIdTest
{

	@Test
	void acceptsOnlyProfileWithANumber()
	{
		assertEquals(42, new ProfileId("PROFILE,42").getProfileId());
		for (final String wrong : new String[] {"USER,42", "PROFILE,42,1", "PROFILE,x"})
		{
			assertThrows(WrongFormatException.class, () -> new ProfileId(wrong));
		}
	}
}
