package bririria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A gateway logging at Info level and showing stack traces. */
class VerboseGatewayTest
{
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.*",
			"level=\"Error\"", "level=\"Info\"",
			"<show-stacktraces>false", "<show-stacktraces>true").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	@Test
	void infoLogShowsEachTargetRequestedAndCompleted() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try
		{
			server.call(server.body("services.Echo.echo", "x"));
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(log.toString().contains("Requesting target 'services.Echo.echo'"), log.toString());
		assertTrue(log.toString().contains("Completed 'services.Echo.echo' with reply method 'onResult' in "), log.toString());
	}

	@Test
	void errorCarriesItsClassAndTrace() throws Exception
	{
		Map error = (Map)server.call(server.body("services.Echo.fail", "boom")).getBody(0).getData();
		assertEquals("bririria.GatewayException", error.get("type"));
		assertTrue(((String)error.get("details")).contains("at bririria.filter.AdapterFilter.invoke"));
		assertEquals("java.lang.IllegalStateException", ((Map)error.get("rootcause")).get("type"));
	}
}
