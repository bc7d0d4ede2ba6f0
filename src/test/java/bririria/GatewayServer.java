package bririria;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import bririria.security.TomcatValve;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;

import org.apache.catalina.Context;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteIpValve;

/**
 * Test helper: an embedded Tomcat on a free port of 127.0.0.1 serving a temporary copy of
 * src/main/webapp at /bririria, with the users of conf/tomcat-users.xml and the TomcatValve as
 * conf/server.xml sets them, and an AMF client that keeps its session cookie.
 */
public class GatewayServer
{
	public final Tomcat tomcat = new Tomcat();
	public final Context context;
	public final Path docBase;
	private String cookie;
	private int responseNumber;

	/**
	 * @param classFilter the value of bririria.java.class.filter
	 * @param configEdits pairs of texts: each first one in gateway-config.xml is replaced by the second
	 */
	public GatewayServer(String classFilter, String... configEdits) throws Exception
	{
		// Every server gets its own temporary directory, which stop does not remove.
		Path base = Files.createTempDirectory("bririria");
		docBase = base.resolve("webapp");
		// Files.walk gives each directory before its contents, so a directory exists before files
		// are copied into it; the root itself relativizes to docBase.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp")))
		{
			for (Path from : (Iterable<Path>)files::iterator)
				Files.copy(from, docBase.resolve(Paths.get("src/main/webapp").relativize(from).toString()));
		}
		// Throws unless web.xml holds the empty param-value.
		edit("WEB-INF/web.xml", "<param-value></param-value>", "<param-value>" + classFilter + "</param-value>");
		edit("WEB-INF/gateway-config.xml", configEdits);

		tomcat.setBaseDir(base.toString());
		// Port 0 takes a free port; url reads the real one from the connector after start.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Naming is needed for the java:comp/env resources that tests bind.
		tomcat.enableNaming();
		// Only the webapp's own web.xml is read; Tomcat's default servlets are not added.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(new File("conf/tomcat-users.xml").getAbsolutePath());
		tomcat.getEngine().setRealm(realm);
		context = tomcat.addWebapp("/bririria", docBase.toString());
		context.getPipeline().addValve(new TomcatValve());
		// lets a test give its request another remote address with X-Forwarded-For
		context.getPipeline().addValve(new RemoteIpValve());
	}

	public GatewayServer start() throws Exception
	{
		tomcat.start();
		return this;
	}

	public void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	public void edit(String file, String... replacements) throws IOException
	{
		Path path = docBase.resolve(file);
		String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		// Edits come in pairs and are applied in order, each on the result of the one before; an
		// odd count fails on its last text.
		for (int i = 0; i < replacements.length; i += 2)
		{
			// Fails when the first text is absent, so an edit never passes silently as a no-op.
			if (!text.contains(replacements[i]))
				throw new IllegalArgumentException(replacements[i] + " is not in " + file);
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/bririria" + path;
	}

	public void newSession()
	{
		// The next request goes without a cookie, so the server starts a new session, whose cookie
		// post then keeps.
		cookie = null;
	}

	/** A body calling target with the given arguments, answered at its own response URI. */
	public MessageBody body(String target, Object... args)
	{
		// Numbers grow for the whole server, so every body of a packet has its own response URI:
		// "/1", "/2" and so on.
		return new MessageBody(target, "/" + (++responseNumber), Arrays.asList(args));
	}

	public static MessageHeader header(String name, Object data)
	{
		MessageHeader header = new MessageHeader();
		header.setName(name);
		header.setData(data);
		return header;
	}

	public ActionMessage call(MessageBody... bodies) throws IOException
	{
		return call("/gateway", new MessageHeader[0], bodies);
	}

	/** Writes the packet with MessageSerializer, posts it and reads the answer with MessageDeserializer. */
	public ActionMessage call(String path, MessageHeader[] headers, MessageBody... bodies) throws IOException
	{
		ActionMessage request = new ActionMessage();
		for (MessageHeader header : headers)
			request.addHeader(header);
		for (MessageBody body : bodies)
			request.addBody(body);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MessageSerializer serializer = new MessageSerializer(true, "Classic", false);
		serializer.setOutputStream(bytes);
		serializer.writeMessage(request);
		return read(post(path, bytes.toByteArray(), null));
	}

	public ActionMessage read(byte[] packet) throws IOException
	{
		// The Tomcat wrapper of the servlet named GatewayServlet serves as its ServletConfig.
		MessageDeserializer deserializer = new MessageDeserializer(new Gateway((ServletConfig)context.findChild("GatewayServlet")));
		deserializer.setInputStream(new ByteArrayInputStream(packet));
		ActionMessage reply = new ActionMessage();
		deserializer.readMessage(reply);
		return reply;
	}

	/** Posts the bytes (GET when null) and returns the answer's bytes; forwardedFor sets X-Forwarded-For. */
	public byte[] post(String path, byte[] content, String forwardedFor) throws IOException
	{
		HttpURLConnection connection = open(path);
		if (forwardedFor != null)
			connection.setRequestProperty("X-Forwarded-For", forwardedFor);
		if (content != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-amf");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(content);
			}
		}
		// Keeps only the first Set-Cookie header and only its name=value part.
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";")[0];
		// An error status has its body only on getErrorStream, which may be null.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			return in == null ? new byte[0] : readAll(in);
		}
	}

	public HttpURLConnection open(String path) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url(path)).openConnection();
		// Redirects are not followed, so a test sees the redirect status itself.
		connection.setInstanceFollowRedirects(false);
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		return connection;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end; the > 0 test also stops on 0, which read gives only for an
		// empty buffer.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** The code of an error object answered at /onStatus. */
	public static Object code(MessageBody body)
	{
		return ((Map)body.getData()).get("code");
	}
}
