package bririria.security;

import bririria.GatewayException;

import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation for Tomcat.
 */
public class TomcatLoginCommand extends AppServerLoginCommand                
{
	/**
      *        
      * A TomcatValve interceptor needs to be registered in Tomcat's 
      * server.xml. Add the following value to the configuration among other Valve entries:
      *
      * <Valve className="bririria.security.TomcatValve"/>
      * 
      */
	public boolean doAuthentication(String username, Map credentials, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, String serviceName, String functionName) throws Exception
	{
		String password = (String) credentials.get("password");
		// The TomcatValve is expected to store a TomcatLogin under this attribute before the
		// request reaches here.
		TomcatLogin login = (TomcatLogin) request.getAttribute("tomcat.container");
		if (login == null)
		{
			// Throwing rather than returning false keeps a missing valve from looking like a bad
			// password.
			throw new GatewayException("Please set up a Valve for bririria.security.TomcatValve in server.xml.");
		}
		return login.login(username, password);
	}
}
