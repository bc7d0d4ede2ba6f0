/*
 * Runs one embedded gateway for every test in the class and sends it AMF messages. Each reply body
 * is checked by its target URI, which is the request body's response URI plus /onResult or
 * /onStatus, and by its data or status code. The whitelist allows services.Echo, services.Missing
 * and the named object calc, whose source is services.Counter, and a JavaBeanAdapter of type bean
 * sits beside the default one. The tests cover the redirect of a plain request, whitelist
 * refusals, replies kept in body order, envelope headers that choose the adapter, the describe and
 * debug headers, the batch filter's answer to an uncaught failure, and the address rule of the
 * trial licence.
 */
package bririria;

import static bririria.GatewayServer.code;
import static bririria.GatewayServer.header;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.debug.DebugContext;
import bririria.filter.BatchProcessFilter;
import bririria.filter.GatewayFilter;
import bririria.installer.InstallHelper;
import bririria.io.ASObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request path through GatewayServlet and the filter chain. */
class GatewayServletTest
{
	/**
	 * Started once in start and stopped once in stop, so session state set by one test can reach
	 * the next unless a test calls newSession first.
	 */
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// The first argument is the class pattern list; each later pair is a piece of the
		// configuration and the text that replaces it. Here the pairs narrow the whitelist to two
		// sources and one named object, and add an adapter of type bean.
		server = new GatewayServer("services.*",
			"<source>*</source>",
			"<source>services.Echo</source><source>services.Missing</source>"
				+ "<named><object name=\"calc\"><source>services.Counter</source></object></named>",
			"<adapter>bririria.adapter.java.JavaBeanAdapter</adapter>",
			"<adapter type=\"bean\">bririria.adapter.java.JavaBeanAdapter</adapter>").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * For /onResult the reply data must equal data; for any other method, data is the status code
	 * that code reads from the reply.
	 */
	static void assertReply(MessageBody request, String method, Object data, MessageBody reply)
	{
		assertEquals(request.getResponseURI() + method, reply.getTargetURI());
		if (method.equals("/onResult"))
			assertEquals(data, reply.getData());
		else
			assertEquals(data, code(reply));
	}

	@Test
	void unknownServiceIsNotFound() throws Exception
	{
		// services.Missing is on the whitelist, so the call passes the whitelist check and fails
		// later with Server.ResourceNotFound rather than Client.NotAllowed.
		MessageBody body = server.body("services.Missing.run");
		assertReply(body, "/onStatus", "Server.ResourceNotFound", server.call(body).getBody(0));
	}

	@Test
	void getIsRedirectedToTheConfiguredURL() throws Exception
	{
		HttpURLConnection connection = server.open("/gateway");
		// Only the end of Location is compared, since its host and port come from the embedded
		// server.
		assertEquals(302, connection.getResponseCode());
		assertTrue(connection.getHeaderField("Location").endsWith("/bririria/"), connection.getHeaderField("Location"));
	}

	@Test
	void whitelistAllowsItsSourcesOnly() throws Exception
	{
		MessageBody allowed = server.body("services.Echo.echo", "x");
		// services.Vault fits the class pattern services.* but is not on the whitelist, so the
		// refusal is Client.NotAllowed.
		MessageBody refused = server.body("services.Vault.open");
		// Both bodies go in one packet, so the refused body does not stop the allowed one from
		// being answered.
		ActionMessage reply = server.call(allowed, refused);
		assertReply(allowed, "/onResult", "x", reply.getBody(0));
		assertReply(refused, "/onStatus", "Client.NotAllowed", reply.getBody(1));
	}

	@Test
	void namedObjectReachesItsSource() throws Exception
	{
		// In a fresh session the Counter behind calc starts at zero, so the first next gives 1,
		// carried in the reply as the double 1.0.
		server.newSession();
		MessageBody body = server.body("calc.next");
		assertReply(body, "/onResult", 1.0, server.call(body).getBody(0));
	}

	@Test
	void eachBodyIsAnsweredInOrder() throws Exception
	{
		// The failing body sits between two good ones, so the test shows that a failure is
		// answered in its own slot and that the bodies keep their order.
		MessageBody[] bodies = { server.body("services.Echo.echo", "a"), server.body("services.Missing.run"), server.body("services.Echo.echo", "c") };
		ActionMessage reply = server.call(bodies);
		assertEquals(3, reply.getBodyCount());
		assertReply(bodies[0], "/onResult", "a", reply.getBody(0));
		assertReply(bodies[1], "/onStatus", "Server.ResourceNotFound", reply.getBody(1));
		assertReply(bodies[2], "/onResult", "c", reply.getBody(2));
	}

	/** The "bean" typed JavaBeanAdapter keeps even a plain class in the session. */
	@Test
	void envelopeServiceTypeChoosesTheAdapter() throws Exception
	{
		// The session must start empty so that the Echo kept by the bean adapter begins its count
		// at zero.
		server.newSession();
		ASObject envelope = new ASObject();
		envelope.put("_flag", "Envelope");
		// One header, a list of the name ServiceType, a boolean flag and the value bean.
		envelope.put("headers", Arrays.asList(Arrays.asList("ServiceType", false, "bean")));
		// The data list is empty because next takes no arguments.
		envelope.put("data", Arrays.asList());
		// Without the envelope each call gets a new Echo, so next gives 1.0. With the bean type
		// the same instance answers both envelope calls, giving 1.0 and then 2.0.
		assertEquals(1.0, server.call(server.body("services.Echo.next")).getBody(0).getData());
		assertEquals(1.0, server.call(server.body("services.Echo.next", envelope)).getBody(0).getData());
		assertEquals(2.0, server.call(server.body("services.Echo.next", envelope)).getBody(0).getData());
	}

	@Test
	void describeServiceHeaderMakesADescribeRequest() throws Exception
	{
		MessageBody body = server.body("services.Echo.nothing");
		// DescribeService with a null value turns the call into a describe request.
		MessageHeader[] describe = { header("DescribeService", null) };
		assertReply(body, "/onResult", null, server.call("/gateway", describe, body).getBody(0));
		// Without the header the same body gets an /onStatus reply, because Echo has no method
		// named nothing.
		assertEquals(body.getResponseURI() + "/onStatus", server.call(body).getBody(0).getTargetURI());
	}

	@Test
	void debugHeaderAddsTheEventsOfTheCall() throws Exception
	{
		// All three debug flags are set; the test checks only the call and response events and
		// their order.
		ASObject flags = new ASObject();
		flags.put("m_debug", true);
		flags.put("amf", true);
		flags.put("error", true);
		MessageBody body = server.body("services.Echo.echo", "d");
		ActionMessage reply = server.call("/gateway", new MessageHeader[] { header("amf_server_debug", flags) }, body);
		// the events of a call come before its result
		assertEquals(2, reply.getBodyCount());
		assertEquals(body.getResponseURI() + "/onDebugEvents", reply.getBody(0).getTargetURI());
		assertReply(body, "/onResult", "d", reply.getBody(1));
		// The debug body's data is a list whose first element holds this call's events.
		List events = (List)((List)reply.getBody(0).getData()).get(0);
		assertEquals("AmfMethodCall", ((Map)events.get(0)).get("EventType"));
		assertEquals("AmfResponseCall", ((Map)events.get(1)).get("EventType"));

		// a result that holds itself: the reply keeps the cycle, its event cuts it
		MessageBody loop = server.body("services.Echo.loop");
		reply = server.call("/gateway", new MessageHeader[] { header("amf_server_debug", flags) }, loop);
		Map result = (Map)reply.getBody(1).getData();
		// Comparing by identity shows that the reply rebuilt the cycle instead of dropping it.
		assertTrue(result.get("self") == result);
		// The second event is the response event, which records the result with the cycle cut to
		// null.
		Map event = (Map)((List)((List)reply.getBody(0).getData()).get(0)).get(1);
		assertEquals(Collections.singletonMap("self", null), event.get("Parameters"));
	}

	/** A failure that reaches BatchProcessFilter is still answered in its body's reply. */
	@Test
	void batchAnswersAFailureThatNoFilterCaught() throws Throwable
	{
		// The Gateway is built on the config of the servlet deployed in the embedded server's
		// context.
		Gateway gateway = new Gateway((ServletConfig)server.context.findChild("GatewayServlet"));
		BatchProcessFilter batch = new BatchProcessFilter(gateway);
		IllegalStateException failure = new IllegalStateException("lost");
		// The next filter throws an unchecked exception, as any failure would that no earlier
		// filter turned into a reply.
		batch.setNext(new GatewayFilter(gateway)
		{
			public ActionContext invoke(ActionContext context)
			{
				throw failure;
			}
		});
		// No servlet fills this context, so the debug context and the request and response
		// messages are set by hand, with one body in the request.
		ActionContext context = new ActionContext();
		context.setDebugContext(new DebugContext());
		context.setRequestMessage(new ActionMessage());
		context.getRequestMessage().addBody(server.body("services.Echo.echo", "b"));
		context.setResponseMessage(new ActionMessage());
		MessageBody reply = batch.invoke(context).getResponseMessage().getBody(0);
		assertEquals(context.getRequestMessage().getBody(0).getResponseURI() + "/onStatus", reply.getTargetURI());
		// The reply data is the thrown exception object itself.
		assertEquals(failure, reply.getData());
	}

	/** The trial edition: no serial number and no install code. */
	@Test
	void licenceServesThisMachineOnly() throws Exception
	{
		// The test is skipped when an install code exists, because that code changes the trial
		// rule under test.
		assumeTrue(InstallHelper.loadCode() == null, "an install code opens the trial on this machine");
		MessageBody body = server.body("services.Echo.echo", "l");
		ActionMessage request = new ActionMessage();
		request.addBody(body);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// The packet is serialized once here so that the same bytes can be posted from two client
		// addresses.
		bririria.io.MessageSerializer serializer = new bririria.io.MessageSerializer(true, "Classic", false);
		serializer.setOutputStream(packet);
		serializer.writeMessage(request);

		// From the loopback address the call is answered; from the other address the same packet
		// gets a status whose root cause gives the denial text.
		assertReply(body, "/onResult", "l", server.read(server.post("/gateway", packet.toByteArray(), "127.0.0.1")).getBody(0));
		MessageBody refused = server.read(server.post("/gateway", packet.toByteArray(), "203.0.113.9")).getBody(0);
		assertEquals(body.getResponseURI() + "/onStatus", refused.getTargetURI());
		assertEquals("The request is denied from this address.", ((Map)((Map)refused.getData()).get("rootcause")).get("description"));
	}
}
