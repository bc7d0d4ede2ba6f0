package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;
import bririria.config.LoginCommandConfiguration;
import bririria.security.LoginCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Authenticates the request with the configured login command when the client sends a "Credentials" header.
 * Authentication failures are passed back to the caller, except on ColdFusion platforms where they are ignored.
 */
public class PacketSecurityFilter extends GatewayFilter
{
	/**
	 * Configuration of the Login Security command and parameters
	 */
	protected LoginCommandConfiguration loginCommandConfig;

	/**
	 * Constructor for the PacketSecurityFilter class.
	 * @param g Current gateway
	 */
	public PacketSecurityFilter(Gateway g)
	{
		super(g);
		loginCommandConfig = g.getConfig().getLoginCommandConfig();
	}

	/**
	 * Only the first header named exactly "Credentials" is checked. Without one the chain runs
	 * with no authentication.
	 */
	public ActionContext invoke(ActionContext context) throws Throwable
	{
		// check for credentials and authenticate
		ArrayList headers = context.getRequestMessage().getHeaders();
		if(headers.size() > 0)
		{
			Iterator iter = headers.iterator();
			while (iter.hasNext())
			{
				MessageHeader header = (MessageHeader) iter.next();
				if (header.getName().equals("Credentials"))
				{
					Map loginInfo = (Map) header.getData();
					// This sits outside the try below, so a missing "userid" entry fails the
					// request even on ColdFusion.
					String username = loginInfo.get("userid").toString();
					try {
						doAuthentication(username, loginInfo, context);
					} catch (Throwable t) {
						// on ColdFusion platforms authentication errors are ignored here
						String serverPlatform = gateway.getServerPlatform();
						// The platform names must match exactly, including case.
						if (!serverPlatform.equals("ColdFusion") && !serverPlatform.equals("ColdFusion on J2EE"))
						{
							throw t;
						}
					}
					// only the first Credentials header is used
					break;
				}
			}
		}
		
		// call the rest of the filter chain
		context = next.invoke(context);
		
		return context;
	}
	
	/**
	 * Internal method to invoke authentication
	 * Exceptions will be thrown if authentication fails
	 */
	protected void doAuthentication(String username, Map credentials, ActionContext context)
	{
		// A non-null errorString means the login command could not be set up, so every
		// credentialed request is rejected with that text.
		if (loginCommandConfig.errorString != null)
		{
			throw new GatewayException(loginCommandConfig.errorString);
		}

		boolean success = false;

		try
		{
			LoginCommand loginCommand = loginCommandConfig.loginCommand;
			success = loginCommand.doAuthentication(
				username,
				credentials,
				context.getHttpRequest(),
				context.getHttpResponse(),
				context.getServlet(),
				context.getRequestMessageBody().serviceName,
				context.getRequestMessageBody().functionName
				);
		}
		catch (Exception ex)
		{
			// A GatewayException is rethrown unchanged so it keeps its own code. Anything else is
			// wrapped as Server.Authentication.
			if (ex instanceof GatewayException)
			{
				throw (GatewayException)ex;
			}

			String message = new StringBuffer().append("An unknown error occurred when attempting to authenticate ").append(username).toString();
			GatewayException ge = new GatewayException(message, ex);
			ge.setCode("Server.Authentication");
			throw ge;
		}
		
		// A false result from the command is the client's fault, unlike an exception, which is
		// coded Server.Authentication.
		if (!success)
		{
			String message = "Authentication failed.";
			GatewayException ge = new GatewayException(message);
			ge.setCode("Client.Authentication");
			throw ge;
		}
	}
	
}
