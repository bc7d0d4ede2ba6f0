/*
 * Checks ClassChecker pattern lists. A blank list allows nothing and * allows everything. pkg.*
 * covers only classes directly in a package, while pkg.** covers its subpackages too. A name
 * prefix followed by * matches class names that start with it, and a full name matches that one
 * class only.
 */
package bririria.controller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.log.DefaultLogger;

import org.junit.jupiter.api.Test;

class ClassCheckerTest
{
	@Test
	void patternsAllowTheirClassesOnly()
	{
		ClassChecker none = new ClassChecker(" ", new DefaultLogger());
		assertFalse(none.isAllowed(String.class));

		ClassChecker all = new ClassChecker("*", new DefaultLogger());
		assertTrue(all.isAllowed(String.class));

		ClassChecker checker = new ClassChecker("java.util.*, java.nio.**, java.lang.Str*, java.net.URL", new DefaultLogger());
		assertTrue(checker.isAllowed(java.util.List.class));
		assertFalse(checker.isAllowed(java.util.concurrent.Future.class));
		assertTrue(checker.isAllowed(java.nio.ByteBuffer.class));
		assertTrue(checker.isAllowed(java.nio.file.Path.class));
		assertTrue(checker.isAllowed(StringBuilder.class));
		assertFalse(checker.isAllowed(Integer.class));
		assertTrue(checker.isAllowed(java.net.URL.class));
		assertFalse(checker.isAllowed(java.net.URI.class));
	}
}
