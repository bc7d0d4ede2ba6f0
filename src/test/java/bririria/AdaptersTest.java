/*
 * Runs each adapter of the gateway against one embedded Tomcat that start prepares before any
 * test: a server-side script written into the web application, a servlet, two naming entries for
 * an EJB home, and a second gateway servlet at /jrun that reports itself as JRun. Each test posts
 * AMF bodies through the GatewayServer client, or opens plain pages, and checks the reply at the
 * request's response URI. The EJB test changes a system property and restores it in a finally
 * block, and the logger test swaps System.out back the same way.
 */
package bririria;

import static bririria.GatewayServer.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.controller.GatewayServlet;
import bririria.io.ASObject;
import bririria.log.JRunLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.SumServlet;

/** The adapters of gateway-config.xml, each reached through the real chain. */
class AdaptersTest
{
	/**
	 * System property that the EJB test sets to the Greeter name alone; with it set, a call to
	 * Other is expected to be refused.
	 */
	static final String LOOKUP_NAMES = "bririria.ejb.lookup.names";
	/**
	 * Written to scripts/calc.asr, so the gateway reaches these functions as scripts.calc.add and
	 * so on; the ssas view expects the single quotes of hello escaped.
	 */
	static final String SCRIPT = "function add(a, b) { return a + b; }\n"
		+ "function hello(name) { return 'Hello ' + name; }\n"
		+ "function later(ms) { return new Date(ms + 1000); }\n"
		+ "function pair(a, b) { return { first: a, second: b }; }\n"
		+ "function list(a, b) { return [a, b, a + b]; }\n";

	/**
	 * Shared by every test and started once; tests that need a fresh session call newSession
	 * first.
	 */
	static GatewayServer server;
	static final Logger LOGGER = Logger.getLogger("bririria.AdaptersTest");

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.*");
		// resources are read afresh, so ssas.debug counts as soon as it is written
		StandardRoot root = new StandardRoot(server.context);
		root.setCachingAllowed(false);
		server.context.setResources(root);
		// sessions are not saved at stop: the EJB objects they keep are not serializable
		StandardManager sessions = new StandardManager();
		sessions.setPathname(null);
		server.context.setManager(sessions);
		// The script goes into the temporary copy of the web application, where the target
		// scripts.calc maps to /scripts/calc.asr as the ssas index shows.
		Files.createDirectories(server.docBase.resolve("scripts"));
		Files.write(server.docBase.resolve("scripts/calc.asr"), SCRIPT.getBytes(StandardCharsets.UTF_8));
		// The body target bririria.SumServlet in the servlet test reaches the servlet registered
		// here under that name.
		Tomcat.addServlet(server.context, "SumServlet", new SumServlet());
		Tomcat.addServlet(server.context, "JRunGateway", new JRunGatewayServlet());
		// The second gateway answers only at /jrun; the JRun test posts there with
		// server.call("/jrun", ...).
		server.context.addServletMappingDecoded("/jrun", "JRunGateway");
		// Both names get a services.GreeterHomeBean; only ejb/Greeter is later allowed through
		// LOOKUP_NAMES.
		bindHome("ejb/Greeter");
		bindHome("ejb/Other");
		server.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Declares a naming resource whose object Tomcat's BeanFactory builds as a
	 * services.GreeterHomeBean; the gateway addresses it with dots, as java:comp.env.ejb.Greeter.
	 */
	static void bindHome(String name)
	{
		ContextResource resource = new ContextResource();
		resource.setName(name);
		resource.setType("services.GreeterHomeBean");
		resource.setProperty("factory", "org.apache.naming.factory.BeanFactory");
		server.context.getNamingResources().addResource(resource);
	}

	/** A GatewayServlet whose ServletContext says it runs on JRun 4. */
	public static class JRunGatewayServlet extends GatewayServlet
	{
		@Override
		public void init(ServletConfig config) throws ServletException
		{
			// The context proxy answers JRun/4.0 to getServerInfo and forwards every other call;
			// the config proxy hands out that context, so GatewayServlet.init sees JRun through
			// either object.
			ServletContext jrun = delegate(ServletContext.class, config.getServletContext(), "getServerInfo", "JRun/4.0");
			super.init(delegate(ServletConfig.class, config, "getServletContext", jrun));
		}

		/**
		 * Wraps target in a dynamic proxy of the interface type. Every method named replaced
		 * returns value whatever its arguments, overloads included; all others are invoked on
		 * target.
		 */
		static <T> T delegate(Class<T> type, T target, String replaced, Object value)
		{
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
				if (method.getName().equals(replaced))
					return value;
				try
				{
					return method.invoke(target, args);
				}
				catch (InvocationTargetException e)
				{
					// Rethrows what target threw instead of the reflective wrapper, so callers see
					// the same exception as without the proxy.
					throw e.getCause();
				}
			}));
		}
	}

	/**
	 * Checks that the reply went to the request's response URI plus /onResult, for example
	 * /3/onResult for the third body this server made; the reply's data is the failure message, so
	 * an onStatus error object shows in the report.
	 */
	static MessageBody onResult(MessageBody request, MessageBody reply)
	{
		assertEquals(request.getResponseURI() + "/onResult", reply.getTargetURI(), String.valueOf(reply.getData()));
		return reply;
	}

	static String page(String query) throws Exception
	{
		HttpURLConnection connection = server.open("/ssas" + query);
		assertEquals(200, connection.getResponseCode());
		return new String(GatewayServer.readAll(connection.getInputStream()), StandardCharsets.UTF_8);
	}

	@Test
	void scriptFunctionsAnswerAsAMF() throws Exception
	{
		// All five calls travel in one packet; onResult checks each reply body by index against
		// its own request, so a reordering would fail.
		MessageBody[] bodies = { server.body("scripts.calc.add", 2.0, 3.0), server.body("scripts.calc.hello", "Ann"),
			server.body("scripts.calc.later", 0.0), server.body("scripts.calc.pair", "x", 1.0), server.body("scripts.calc.list", 1.0, 2.0) };
		ActionMessage reply = server.call(bodies);
		assertEquals(5.0, onResult(bodies[0], reply.getBody(0)).getData());
		assertEquals("Hello Ann", onResult(bodies[1], reply.getBody(1)).getData());
		// later adds 1000 to its argument, so 0.0 gives the Date 1000 ms after the epoch.
		assertEquals(new Date(1000), onResult(bodies[2], reply.getBody(2)).getData());
		// A script object comes back as a Map holding exactly its two properties.
		Map pair = (Map)onResult(bodies[3], reply.getBody(3)).getData();
		assertEquals(2, pair.size());
		assertEquals("x", pair.get("first"));
		assertEquals(1.0, pair.get("second"));
		// list(1, 2) returns [1, 2, 1 + 2], each number as a Double.
		assertEquals(Arrays.asList(1.0, 2.0, 3.0), (List)onResult(bodies[4], reply.getBody(4)).getData());
	}

	@Test
	void ssasPagesNeedTheDebugResource() throws Exception
	{
		// Without the ssas.debug resource the page answers 403; creating the file counts at once
		// because caching is off.
		assertEquals(403, server.open("/ssas").getResponseCode());
		Files.createFile(server.docBase.resolve("ssas.debug"));
		assertTrue(page("").contains("?script=scripts.calc\">/scripts/calc.asr</a>"));
		String functions = page("?script=scripts.calc");
		for (String function : new String[] { "add", "hello", "later", "pair", "list" })
			assertTrue(functions.contains("<td>" + function + "</td>"), function);
		// view=true shows the source, each single quote escaped as &#39;.
		assertTrue(page("?script=scripts.calc&view=true").contains(SCRIPT.replace("'", "&#39;")));
		// The arguments go as 2,3 and the sum 5.0 stands on a line of its own.
		String result = page("?script=scripts.calc&function=add&args=2,3");
		assertTrue(result.contains("\n5.0\n"), result);
	}

	@Test
	void flashServletAnswersTheSumOfItsParameters() throws Exception
	{
		// One body with three numbers gives one reply body holding 1 + 2 + 4.5 = 7.5.
		MessageBody body = server.body("bririria.SumServlet", 1.0, 2.0, 4.5);
		ActionMessage reply = server.call(body);
		assertEquals(1, reply.getBodyCount());
		assertEquals(7.5, onResult(body, reply.getBody(0)).getData());
	}

	@Test
	void ejbHomeServesAllowedNamesOnly() throws Exception
	{
		// The former value is saved and restored in finally, so later tests see it, or no property
		// when there was none.
		String before = System.getProperty(LOOKUP_NAMES);
		System.setProperty(LOOKUP_NAMES, "java:comp.env.ejb.Greeter");
		try
		{
			// Drops the cookie, so the calls below start a fresh server session.
			server.newSession();
			// a method of the bean only: the home creates it, on the first call and on the next
			for (String name : new String[] { "Al", "Ed" })
			{
				MessageBody bean = server.body("java:comp.env.ejb.Greeter.greet", name);
				assertEquals("Hi " + name, onResult(bean, server.call(bean).getBody(0)).getData());
			}
			MessageBody hello = server.body("java:comp.env.ejb.Greeter.hello", "Bo");
			assertEquals("Hello Bo", onResult(hello, server.call(hello).getBody(0)).getData());
			// create answers a NetServiceProxy object whose serviceName is a new target; greet
			// through it reaches the created bean.
			MessageBody create = server.body("java:comp.env.ejb.Greeter.create");
			ASObject proxy = (ASObject)onResult(create, server.call(create).getBody(0)).getData();
			assertEquals("NetServiceProxy", proxy.getType());
			MessageBody greet = server.body(proxy.get("serviceName") + ".greet", "Cy");
			assertEquals("Hi Cy", onResult(greet, server.call(greet).getBody(0)).getData());

			// ejb/Other is bound the same way but is absent from LOOKUP_NAMES, so its call is
			// answered at /onStatus with Server.ResourceNotFound.
			MessageBody other = server.body("java:comp.env.ejb.Other.hello", "Di");
			MessageBody refused = server.call(other).getBody(0);
			assertEquals(other.getResponseURI() + "/onStatus", refused.getTargetURI());
			assertEquals("Server.ResourceNotFound", code(refused));
		}
		finally
		{
			if (before == null)
				System.clearProperty(LOOKUP_NAMES);
			else
				System.setProperty(LOOKUP_NAMES, before);
		}
	}

	@Test
	void jrunGatewayCallsMBeanOperations() throws Exception
	{
		// The expected value comes straight from the platform MBean server: the level of the root
		// logger, named by the empty string.
		Object expected = ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("java.util.logging:type=Logging"),
			"getLoggerLevel", new Object[] { "" }, new String[] { String.class.getName() });
		// The target is the MBean's object name followed by the operation name, posted to the JRun
		// gateway.
		MessageBody body = server.body("java.util.logging:type=Logging.getLoggerLevel", "");
		MessageBody reply = server.call("/jrun", new MessageHeader[0], body).getBody(0);
		assertEquals(expected, onResult(body, reply).getData());

		// setLoggerLevel with a null level name clears the logger's level, so the FINE set here
		// must turn into null.
		LOGGER.setLevel(Level.FINE);
		body = server.body("java.util.logging:type=Logging.setLoggerLevel", LOGGER.getName(), null);
		onResult(body, server.call("/jrun", new MessageHeader[0], body).getBody(0));
		assertEquals(null, LOGGER.getLevel());
	}

	@Test
	void jrunLoggerPrintsThroughTheServerLogger()
	{
		// System.out is restored in finally before the assertion runs, so a failing check still
		// leaves the console in place.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			new JRunLogger().logInfo("started");
		}
		finally
		{
			System.setOut(out);
		}
		// JRunLogger prints the text after Info: and ends it with the platform line separator.
		assertEquals("Info: started" + System.lineSeparator(), printed.toString());
	}
}
