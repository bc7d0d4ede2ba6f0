/*
 * Starts a gateway whose settings are changed from Error to Debug logging and from hidden to shown
 * stack traces. It then checks the log lines printed for one call and the error map a failing call
 * returns.
 */
package bririria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.action.message.MessageBody;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A gateway logging at Debug level, with the AMF traces, and showing stack traces. */
class VerboseGatewayTest
{
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.*",
			"level=\"Error\"", "level=\"Debug\"",
			"<show-stacktraces>false", "<show-stacktraces>true").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void logShowsEachTargetRequestedAndCompletedAndTheAMFTraces() throws Exception
	{
		// System.out is swapped for a buffer only around the call and is restored in finally, so a
		// failing call does not leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		MessageBody body = server.body("services.Echo.echo", "x");
		System.setOut(new PrintStream(log, true));
		try
		{
			server.call(body);
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Requesting target 'services.Echo.echo'"), log.toString());
		assertTrue(log.toString().contains("Completed 'services.Echo.echo' with reply method 'onResult' in "), log.toString());
		// Both the request trace and the reply trace list message 0 with its target URI.
		assertTrue(log.toString().contains("(Message #0 targetURI=services.Echo.echo"), log.toString());
		assertTrue(log.toString().contains("(Message #0 targetURI=" + body.getResponseURI() + "/onResult"), log.toString());
	}

	@Test
	void errorCarriesItsClassAndTrace() throws Exception
	{
		// Echo.fail throws IllegalStateException; the reply wraps it in a GatewayException whose
		// details hold the stack trace and whose rootcause names the original type.
		Map error = (Map)server.call(server.body("services.Echo.fail", "boom")).getBody(0).getData();
		assertEquals("bririria.GatewayException", error.get("type"));
		assertTrue(((String)error.get("details")).contains("at bririria.filter.AdapterFilter.invoke"));
		assertEquals("java.lang.IllegalStateException", ((Map)error.get("rootcause")).get("type"));
	}
}
