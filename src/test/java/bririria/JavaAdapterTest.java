/*
 * Calls services.Echo and services.Counter through a gateway whose class pattern list names only
 * those two classes. The tests check how arguments are converted to parameter types, what the
 * status says when a conversion fails, that other classes are refused, and which service keeps its
 * state across calls in a session. The last test checks QuotaException's message without using the
 * server.
 */
package bririria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.action.message.MessageBody;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.QuotaException;

/** Java services: argument translation, the class filter and the session bean. */
class JavaAdapterTest
{
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.Echo, services.Counter").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Sends one body to target with args and returns the first body of the reply.
	 */
	static MessageBody call(String target, Object... args) throws Exception
	{
		return server.call(server.body(target, args)).getBody(0);
	}

	@Test
	void argumentsAreTranslatedToTheMethodsTypes() throws Exception
	{
		// 2.0 becomes the int 2 and is added to 1.5, giving 3.5; the string "true" becomes a
		// boolean, and "c" becomes a char.
		assertEquals("s:3.5:true:c", call("services.Echo.describe", 2.0, 1.5, "true", "s", "c").getData());
		// pick(int, int) converts 1.5 before it fails on "x"; pick(double, String) still gets 1.5
		assertEquals("1.5x", call("services.Echo.pick", 1.5, "x").getData());
	}

	@Test
	void unconvertibleArgumentsNameExpectedAndSuppliedTypes() throws Exception
	{
		// The string "two" cannot become an int, so the details list both the parameter types and
		// the supplied types.
		MessageBody reply = call("services.Echo.describe", "two", 1.5, "true", "s", "c");
		assertTrue(reply.getTargetURI().endsWith("/onStatus"));
		String details = (String)((Map)reply.getData()).get("details");
		assertTrue(details.contains("expected argument types are (int, double, boolean, java.lang.String, char)"), details);
		assertTrue(details.contains("supplied types were (java.lang.String, java.lang.Double, java.lang.String, java.lang.String, java.lang.String)"), details);
	}

	@Test
	void classFilterRefusesOtherClasses() throws Exception
	{
		assertEquals(1.0, call("services.Echo.next").getData());
		MessageBody refused = call("services.Vault.open");
		assertTrue(refused.getTargetURI().endsWith("/onStatus"));
		assertEquals("Java Class class services.Vault creation is not allowed.", ((Map)refused.getData()).get("description"));
	}

	@Test
	void serializableServiceKeepsItsStateInTheSession() throws Exception
	{
		// Counter's count goes 1 then 2 across calls in the new session, while Echo gives 1 every
		// time.
		server.newSession();
		assertEquals(1.0, call("services.Counter.next").getData());
		assertEquals(2.0, call("services.Counter.next").getData());
		assertEquals(1.0, call("services.Echo.next").getData());
		assertEquals(1.0, call("services.Echo.next").getData());
	}

	@Test
	void reflectionMessageExceptionFillsItsBundleText()
	{
		// The 5 in the text matches QuotaException's limit field.
		assertEquals("The quota of 5 calls is used up.", new QuotaException().getMessage());
	}
}
