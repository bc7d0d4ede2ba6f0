/*
 * Runs a gateway with two named objects on services.Vault: adminVault needs custom authentication
 * and the admin role, and basicVault needs basic authentication. Tests log in through a
 * Credentials header, either in the packet or inside an Envelope, and check the reply or status
 * each outcome gets. Each call through reply opens a new session, so no login carries over from
 * one call to the next. The last test drives the WebLogic, WebSphere and Oracle login commands
 * directly against users registered on their server classes, with no gateway.
 */
package bririria;

import static bririria.GatewayServer.code;
import static bririria.GatewayServer.header;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;
import bririria.security.LoginCommand;
import bririria.security.OracleLoginCommand;
import bririria.security.WebSphereLoginCommand;
import bririria.security.WeblogicLoginCommand;

import com.evermind.security.UserManager;
import com.evermind.server.http.EvermindHttpServletRequest;
import com.evermind.server.http.HttpApplication;
import com.ibm.ws.security.core.ContextManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import weblogic.servlet.security.ServletAuthentication;

/** The login jobs: packet and envelope credentials, roles, basic authentication and the login commands. */
class SecurityTest
{
	static GatewayServer server;

	@BeforeAll
	static void start() throws Exception
	{
		server = new GatewayServer("services.*",
			"<source>*</source>",
			"<named>"
				+ "<object name=\"adminVault\"><source>services.Vault</source>"
				+ "<use-custom-authentication>true</use-custom-authentication><roles><role>admin</role></roles></object>"
				+ "<object name=\"basicVault\"><source>services.Vault</source>"
				+ "<use-basic-authentication>true</use-basic-authentication></object>"
				+ "</named>").start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Builds the userid and password map that both kinds of Credentials header carry.
	 */
	static ASObject credentials(String user, String password)
	{
		ASObject credentials = new ASObject();
		credentials.put("userid", user);
		credentials.put("password", password);
		return credentials;
	}

	/** The reply of one body in a new session, with the given packet headers. */
	static MessageBody reply(MessageBody body, MessageHeader... headers) throws Exception
	{
		// A new session comes first, so a login from an earlier call cannot authorize this one.
		server.newSession();
		return server.call("/gateway", headers, body).getBody(0);
	}

	/**
	 * Requires an /onStatus reply that carries the given status code.
	 */
	static void assertStatus(MessageBody request, String code, MessageBody reply)
	{
		assertEquals(request.getResponseURI() + "/onStatus", reply.getTargetURI());
		assertEquals(code, code(reply));
	}

	/** A call of adminVault.open in an Envelope whose "Credentials" header holds the name and password. */
	static MessageBody envelopeCall(String user, String password)
	{
		ASObject envelope = new ASObject();
		envelope.put("_flag", "Envelope");
		// One envelope header: the name Credentials, the flag false, and the credential map as its
		// value.
		envelope.put("headers", Arrays.asList(Arrays.asList("Credentials", false, credentials(user, password))));
		envelope.put("data", Arrays.asList());
		return server.body("adminVault.open", envelope);
	}

	/** The packet login is a container login, so it also opens a named object that needs basic authentication. */
	@Test
	void packetCredentialsLogIn() throws Exception
	{
		MessageBody body = server.body("basicVault.open");
		// alice with her password reaches the object that needs basic authentication; the wrong
		// password gives Client.Authentication.
		MessageBody reply = reply(body, header("Credentials", credentials("alice", "alice-secret")));
		assertEquals(body.getResponseURI() + "/onResult", reply.getTargetURI());
		assertEquals("open", reply.getData());
		assertStatus(body, "Client.Authentication", reply(body, header("Credentials", credentials("alice", "wrong"))));
	}

	@Test
	void envelopeCredentialsLogInAndRolesAuthorize() throws Exception
	{
		// alice passes both the login and the role check; bob logs in but lacks the admin role,
		// giving Client.Authorization; a call with no credentials gives Client.Authentication.
		MessageBody alice = envelopeCall("alice", "alice-secret");
		MessageBody reply = reply(alice);
		assertEquals(alice.getResponseURI() + "/onResult", reply.getTargetURI());
		assertEquals("open", reply.getData());

		MessageBody bob = envelopeCall("bob", "bob-secret");
		assertStatus(bob, "Client.Authorization", reply(bob));

		MessageBody anonymous = server.body("adminVault.open");
		assertStatus(anonymous, "Client.Authentication", reply(anonymous));
	}

	@Test
	void basicAuthenticationWithoutContainerLoginIsAServerError() throws Exception
	{
		MessageBody body = server.body("basicVault.open");
		// With no login at all, this object answers with a Server code, not a Client one.
		assertStatus(body, "Server.Authentication", reply(body));
	}

	@Test
	void appServerLoginCommandsAcceptTheirServersUsersOnly() throws Exception
	{
		// Each register call adds one user and password to the matching server class, so each
		// command is checked against its own user.
		ServletAuthentication.register("weblogic-user", "weblogic-secret");
		ContextManager.register("websphere-user", "websphere-secret");
		UserManager.register("oracle-user", "oracle-secret");
		// A proxy request that answers null to every method.
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		// The Oracle command is given the Evermind request that wraps the plain one.
		EvermindHttpServletRequest oracleRequest = new EvermindHttpServletRequest(request, new HttpApplication());

		assertLogin(new WeblogicLoginCommand(), request, "weblogic-user", "weblogic-secret");
		assertLogin(new WebSphereLoginCommand(), request, "websphere-user", "websphere-secret");
		assertLogin(new OracleLoginCommand(), oracleRequest, "oracle-user", "oracle-secret");
		// A successful Oracle login sets the remote user on that request.
		assertEquals("oracle-user", oracleRequest.getRemoteUser());
		// A null password fails even for a registered user.
		assertFalse(new WeblogicLoginCommand().doAuthentication("weblogic-user", credentials("weblogic-user", null), request, null, null, "services.Vault", "open"));
	}

	static void assertLogin(LoginCommand command, HttpServletRequest request, String user, String password) throws Exception
	{
		// The wrong password must fail and the right one must succeed, both for the same service
		// and method.
		assertFalse(command.doAuthentication(user, credentials(user, "wrong"), request, null, null, "services.Vault", "open"));
		assertTrue(command.doAuthentication(user, credentials(user, password), request, null, null, "services.Vault", "open"));
	}
}
