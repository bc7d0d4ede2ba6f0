/*
 * Sends values through the running gateway and checks what comes back, using services.Echo for
 * round trips, record sets and a throwing method. echo posts one body and returns its data after
 * checking that the answer went to onResult. One test writes the request bytes itself and compares
 * the reply with fixed bytes instead of trusting the client's own reader. The paging test calls
 * newSession first, as the paged result is reached through the session between calls.
 */
package bririria;

import static bririria.GatewayServer.code;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.io.ASObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** AMF0 on the wire: what DataInput reads and DataOutput writes, through the started gateway. */
class AmfTest
{
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.*").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Only the last segment of the target URI is checked, since the response number changes with
	 * each body made.
	 */
	static Object echo(Object value) throws Exception
	{
		MessageBody reply = server.call(server.body("services.Echo.echo", value)).getBody(0);
		assertEquals("/onResult", reply.getTargetURI().substring(reply.getTargetURI().lastIndexOf('/')));
		return reply.getData();
	}

	@Test
	void echoKeepsEveryType() throws Exception
	{
		assertEquals(1.5, echo(1.5));
		assertEquals("text", echo("text"));
		// Seventy thousand copies of é take 140000 bytes in UTF-8, more than the 65535 a two-byte
		// length can count, so the round trip covers the long string form.
		char[] chars = new char[70000];
		Arrays.fill(chars, '\u00e9');
		assertEquals(new String(chars), echo(new String(chars)));
		assertEquals(true, echo(true));
		assertEquals(new Date(1234567890000L), echo(new Date(1234567890000L)));
		assertNull(echo(null));
		assertEquals(Arrays.asList(1.0, "a"), echo(Arrays.asList(1.0, "a")));

		// A typed ASObject keeps its type name on the way back, while an anonymous one returns
		// with a null type.
		ASObject anonymous = new ASObject();
		anonymous.put("a", 1.0);
		ASObject typed = new ASObject("Point");
		typed.put("x", 2.0);
		ASObject anonymousBack = (ASObject)echo(anonymous);
		ASObject typedBack = (ASObject)echo(typed);
		assertNull(anonymousBack.getType());
		assertEquals(1.0, anonymousBack.get("a"));
		assertEquals("Point", typedBack.getType());
		assertEquals(2.0, typedBack.get("x"));

		Map map = new HashMap();
		map.put("k", "v");
		// The echoed Map is copied into a HashMap so only the entries are compared, not the map
		// class.
		assertEquals(map, new HashMap((Map)echo(map)));

		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader("<a><b>c</b></a>")));
		assertEquals("c", ((Document)echo(document)).getDocumentElement().getTextContent());

		// An object holding itself comes back as one instance whose self entry is that same
		// instance, so the reference is restored rather than copied.
		ASObject cycle = new ASObject();
		cycle.put("self", cycle);
		ASObject cycleBack = (ASObject)echo(cycle);
		assertSame(cycleBack, cycleBack.get("self"));
	}

	@Test
	void resultSetBecomesARecordSetWithAllRows() throws Exception
	{
		// rows(3) answers a RecordSet whose serverInfo holds all three rows at once, with no id.
		ASObject recordSet = (ASObject)server.call(server.body("services.Echo.rows", 3.0)).getBody(0).getData();
		assertEquals("RecordSet", recordSet.getType());
		Map info = (Map)recordSet.get("serverInfo");
		assertEquals(3.0, info.get("totalCount"));
		assertNull(info.get("id"));
		assertEquals(Arrays.asList("id", "name"), info.get("columnNames"));
		assertEquals(Arrays.asList(Arrays.asList(1.0, "row1"), Arrays.asList(2.0, "row2"), Arrays.asList(3.0, "row3")), info.get("initialData"));
	}

	@Test
	void pagedResultSetIsPagedThroughTheSession() throws Exception
	{
		// A fresh session, since the paged result is fetched later through its id.
		server.newSession();
		Map info = (Map)((ASObject)server.call(server.body("services.Echo.pages", 5.0)).getBody(0).getData()).get("serverInfo");
		assertEquals(5.0, info.get("totalCount"));
		// Of five rows only the first two arrive in initialData; the id names the rest on the
		// server.
		assertEquals(2, ((List)info.get("initialData")).size());
		Object id = info.get("id");
		assertNotNull(id);

		// getRecords(id, 3, 2) asks for two rows from row 3, answering rows 3 and 4 with Cursor 3.
		Map page = (Map)server.call(server.body("PageableResultSet.getRecords", id, 3.0, 2.0)).getBody(0).getData();
		assertEquals(Arrays.asList(Arrays.asList(3.0, "row3"), Arrays.asList(4.0, "row4")), page.get("Page"));
		assertEquals(3.0, page.get("Cursor"));

		// After release the same request answers null data.
		server.call(server.body("PageableResultSet.release", id));
		assertNull(server.call(server.body("PageableResultSet.getRecords", id, 3.0, 2.0)).getBody(0).getData());
	}

	/** Written by hand, so a fault shared by MessageSerializer and MessageDeserializer shows. */
	@Test
	void unknownTypeAnswersItsBodyOnlyInFixedBytes() throws Exception
	{
		// The packet holds two bodies: the first carries a type byte the gateway does not support,
		// the second a complete echo call at response URI /2.
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(request);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(2);
		out.writeUTF("services.Echo.echo");
		out.writeUTF("/1");
		out.writeInt(1);
		out.writeByte(13); // unsupported
		out.writeUTF("services.Echo.echo");
		out.writeUTF("/2");
		out.writeInt(10);
		out.write(new byte[] { 10, 0, 0, 0, 1, 2, 0, 2, 'h', 'i' });

		// Posted straight to /gateway, bypassing MessageSerializer.
		byte[] reply = server.post("/gateway", request.toByteArray(), null);
		ActionMessage message = server.read(reply);
		// Only the unsupported body fails, answered at /1/onStatus.
		assertEquals("/1/onStatus", message.getBody(0).getTargetURI());
		assertEquals("The request holds an unsupported AMF type.", ((Map)message.getBody(0).getData()).get("description"));

		// The second body's answer is compared byte for byte at the end of the reply, fixing the
		// strings /2/onResult and null, the length -1 and the encoded value.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		out = new DataOutputStream(expected);
		out.writeUTF("/2/onResult");
		out.writeUTF("null");
		out.writeInt(-1);
		out.write(new byte[] { 2, 0, 2, 'h', 'i' });
		byte[] tail = Arrays.copyOfRange(reply, reply.length - expected.size(), reply.length);
		assertArrayEquals(expected.toByteArray(), tail);
		// The start of the reply is fixed as well.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 2 }, Arrays.copyOf(reply, 6));
	}

	@Test
	void throwingServiceAnswersOnStatusWithoutTrace() throws Exception
	{
		// A method that throws answers at /onStatus with code Server.Processing and its message as
		// description, while details and type come back as empty strings.
		MessageBody reply = server.call(server.body("services.Echo.fail", "boom")).getBody(0);
		assertEquals("/onStatus", reply.getTargetURI().substring(reply.getTargetURI().lastIndexOf('/')));
		Map error = (Map)reply.getData();
		assertEquals("Server.Processing", code(reply));
		assertEquals("boom", error.get("description"));
		assertEquals("", error.get("details"));
		assertEquals("", error.get("type"));
	}
}
