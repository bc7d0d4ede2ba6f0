/*
 * Checks the conversions of ASTranslator.fromActionScript, its error message, and that a value of
 * an ignored class passes through.
 */
package bririria.translator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ASTranslatorTest
{
	@Test
	void valuesBecomeTheRequestedType()
	{
		assertEquals(7, ASTranslator.fromActionScript("7", int.class));
		// 2.9 becomes 2L, so the fraction is dropped.
		assertEquals(2L, ASTranslator.fromActionScript(2.9, long.class));
		// "yes" is not "true", so it becomes false.
		assertEquals(false, ASTranslator.fromActionScript("yes", Boolean.class));
		// A string becomes its first char; the empty string has none and throws.
		assertEquals('a', ASTranslator.fromActionScript("abc", char.class));
		// The int 1 becomes the text "1.0".
		assertEquals("1.0", ASTranslator.fromActionScript(1, String.class));
	}

	@Test
	void unconvertibleValueNamesBothTypes()
	{
		ASTranslationException e = assertThrows(ASTranslationException.class, () -> ASTranslator.fromActionScript(true, int.class));
		assertEquals("Cannot convert type java.lang.Boolean to type int.", e.getMessage());
		assertThrows(ASTranslationException.class, () -> ASTranslator.fromActionScript("", char.class));
	}

	@Test
	void ignoredClassPassesUnchanged()
	{
		class Ignored extends ArrayList
		{
		}
		// After ignoreClass, a value of that class comes back as the same object even when String
		// is asked for.
		ASTranslator.ignoreClass(Ignored.class);
		Ignored value = new Ignored();
		assertSame(value, ASTranslator.fromActionScript(value, String.class));
	}
}
