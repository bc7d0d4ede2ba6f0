/*
 * Writes a temporary gateway-config.xml with a Tomcat login command, a whitelist of two patterns
 * and one named object. The gateway.config property points at this file while two configurations
 * are built for different server names, and is cleared afterwards. The tests check whitelist
 * matching, the rules for the named object, the choice of login command by server name, and the
 * isEE answer for each platform.
 */
package bririria.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.GatewayException;
import bririria.security.TomcatLoginCommand;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules read from gateway-config.xml, here given by the gateway.config system property. */
class GatewayConfigurationTest
{
	/**
	 * Both are read from the same file and differ only in the server name and info strings passed
	 * in.
	 */
	static GatewayConfiguration tomcat;
	static GatewayConfiguration jrun;

	@BeforeAll
	static void load() throws Exception
	{
		Path file = Files.createTempFile("gateway-config", ".xml");
		Files.write(file, ("<gateway-config><login-command><server-match>Tomcat</server-match>"
			+ "<class>bririria.security.TomcatLoginCommand</class></login-command><whitelist><source>services.*</source><source>a*z</source>"
			+ "<named><object name=\"vault\"><source>services.Vault</source><type>remote</type>"
			+ "<use-custom-authentication>true</use-custom-authentication></object></named></whitelist></gateway-config>")
			.getBytes(StandardCharsets.UTF_8));
		// The property is set only while the constructors run and is cleared in finally, so
		// nothing else reads this file through it.
		System.setProperty("gateway.config", file.toString());
		try
		{
			tomcat = new GatewayConfiguration(null, "Apache Tomcat", "Apache Tomcat/9.0.98");
			jrun = new GatewayConfiguration(null, "JRun", "JRun/4.0");
		}
		finally
		{
			System.clearProperty("gateway.config");
		}
	}

	static String refusal(Runnable check)
	{
		// Returns the code of the GatewayException that check must throw.
		return assertThrows(GatewayException.class, check::run).getCode();
	}

	@Test
	void whitelistPatternsMatchWholeNames()
	{
		// a*z matches abcz, but abc fails because it does not end in z, and other.services.Echo
		// fails because a pattern must match the whole name.
		tomcat.checkWhitelist("services.Echo");
		tomcat.checkWhitelist("abcz");
		assertEquals("Client.NotAllowed", refusal(() -> tomcat.checkWhitelist("abc")));
		assertEquals("Client.NotAllowed", refusal(() -> tomcat.checkWhitelist("other.services.Echo")));
	}

	@Test
	void namedObjectWithAuthenticationIsReachedByNameOnly()
	{
		// vault maps to services.Vault, but because it needs authentication the class cannot be
		// reached by its own name, only as vault with type remote.
		assertEquals("services.Vault", tomcat.getNamedService("vault").source);
		assertEquals("Client.NotAllowed", refusal(() -> tomcat.checkUnnamedExclude("services.Vault")));
		tomcat.checkObjectName("vault", "remote");
		assertThrows(GatewayException.class, () -> tomcat.checkObjectName("vault", "other"));
	}

	@Test
	void loginCommandIsChosenByServerMatch()
	{
		assertTrue(tomcat.getLoginCommandConfig().loginCommand instanceof TomcatLoginCommand);
		// No server-match entry fits JRun, so its login command config carries an error string.
		assertNotNull(jrun.getLoginCommandConfig().errorString);
	}

	@Test
	void trialLicenceRulesDependOnThePlatform()
	{
		// The same file gives true for Tomcat and false for JRun.
		assertTrue(tomcat.isEE());
		assertFalse(jrun.isEE());
	}
}
