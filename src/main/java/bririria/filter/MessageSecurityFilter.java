/*
 * Authenticates and authorizes the current body before passing it on, using the servlet
 * container's principal when one exists. Without a principal, a body set for basic but not custom
 * authentication fails at once. With custom authentication, the filter needs a Credentials header
 * on an Envelope holding a map with a userid entry, and logs the user in through the inherited
 * doAuthentication. If the body lists roles, a principal is then required and the configured login
 * command must grant them.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.Envelope;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.security.LoginCommand;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The MessageSecurityFilter authenticates and authorizes each message body.
 */
public class MessageSecurityFilter extends PacketSecurityFilter
{
	
	public MessageSecurityFilter(Gateway g)
	{
		super(g);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		MessageBody messageBody = context.getRequestMessageBody();
		// When a container principal is present, none of the credential handling below runs and
		// its name goes straight to authorization.
		String principalName = getPrincipalName(context.getHttpRequest());
				
		Map credentials = null;
		if(principalName == null)
		{
			// Without a principal, basic authentication alone cannot proceed, so the message
			// points at the web.xml security setup and the code is Server.Authentication.
			if(messageBody.useBasicAuthentication && 
               !messageBody.useCustomAuthentication)
			{
				String message = 
					"Login required. Please check your security " + 
					"configuration in web.xml.";
				GatewayException ge = new GatewayException(message);
				ge.setCode("Server.Authentication");
				throw ge;
			}
			
			if(messageBody.useCustomAuthentication)
			{
				String userName = null;
				// Only envelopes carry headers; a plain body with custom authentication falls
				// through to the Login required error below.
				if(messageBody instanceof Envelope)
				{
					Envelope envelope = (Envelope)messageBody;
					MessageHeader loginHeader = envelope.getHeader("Credentials");	
					if(loginHeader != null)
					{
						Object loginInfo = loginHeader.getData();
						// A null value and a non-map value get different messages, both coded
						// Client.Credentials.
						if(loginInfo == null || !(loginInfo instanceof Map))
						{
							String message;
							if(loginInfo == null)
							{
								message = "Credentials information was null.";
							}
							else
							{
								message = 
									"Credentials information was incorrectly formatted.";
							}
							GatewayException ge = new GatewayException(message);
							ge.setCode("Client.Credentials");
							throw ge;
						}
						credentials = (Map)loginInfo;
                        // Example: a header value of {userid: 42} gives userName "42" through
                        // toString, and the whole map is passed on as the credentials.
                        Object userId = credentials.get("userid");
                        if(userId == null)
                        {
                        	StringBuffer message = new StringBuffer("Invalid Credentials header.");
                        	message.append("userid")
                        	       .append(" was null.");
                            GatewayException ge = new GatewayException(message.toString());
                            ge.setCode("Client.Credentials");
                            throw ge;
                        }
                        userName = userId.toString();                        
                        if(principalName != null && !principalName.equals(userName))
                        {
                            String message = "Can not re-authenticate in the same session.";
                            GatewayException ge = new GatewayException(message);
                            ge.setCode("Client.Authentication");
                            throw ge;
                        }
					}
				}
				
				// Covers both a missing Credentials header and a body that is not an envelope.
				if(userName == null || credentials == null)
				{
					String message = "Login required.";
					GatewayException ge = new GatewayException(message);
					ge.setCode("Client.Authentication");
					throw ge;
				}
				
				doAuthentication(userName, credentials, context);
				// After a successful login the user name stands in for the principal, so the roles
				// check below can proceed in the same call.
				principalName = userName;	
			}
		}
		
		// A null role list skips authorization entirely; an empty list still calls the login
		// command.
		List roles = messageBody.roles;
        if(roles != null)
        {
            if(principalName == null)
            {
            	String message = "Login required before authorization can proceed.";
            	GatewayException ge = new GatewayException(message);
            	ge.setCode("Client.Authentication");
            	throw ge;
            }
            doAuthorization(principalName, roles, context);
        }
        
        context = next.invoke(context);
        return context;
	}
	
	/**
	 * Throws at once with the inherited configuration's error string when that string is set.
	 * Otherwise it asks the login command, passing the request, response, servlet and the body's
	 * service and function names.
	 */
	protected void doAuthorization(String username, List roles, 
            ActionContext context)
	{
		if(loginCommandConfig.errorString != null)
			throw new GatewayException(loginCommandConfig.errorString);
		boolean success = false;
		try
		{
			LoginCommand loginCommand = loginCommandConfig.loginCommand;
			success = loginCommand.doAuthorization(username, roles, 
					context.getHttpRequest(), context.getHttpResponse(), context.getServlet(), 
					context.getRequestMessageBody().serviceName, 
					context.getRequestMessageBody().functionName);
		}
		catch(Exception e)
		{
            // A GatewayException from the login command keeps its own code, defaulting to
            // Client.Authorization; any other exception becomes Server.Authorization with the
            // original as cause.
            GatewayException ge;
            if(e instanceof GatewayException)
            {
                ge = (GatewayException)e;
                if(ge.getCode() == null)
                	ge.setCode("Client.Authorization");
			} 
			else
			{
                String message = "An unknown error occurred when attempting to authorize " + username;
                ge = new GatewayException(message, e);
                ge.setCode("Server.Authorization");
            }
            throw ge;
        }
        // A plain false from the login command is reported as a client authorization failure.
        if(!success)
        {
            GatewayException ge = new GatewayException("Authorization failed.");
            ge.setCode("Client.Authorization");
            throw ge;
        }
    }
	
	/**
	 * Returns the container-authenticated user's name, or null when the request has no principal.
	 */
	private String getPrincipalName(HttpServletRequest request)
	{  		
  		Principal principal = request.getUserPrincipal();
  		if(principal != null)
  		{ 			
  			return principal.getName();
  		}
  		
  		return null;
	}
}
