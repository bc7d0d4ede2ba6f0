/*
 * Checks a username and password against OracleAS by fetching the user from the request's
 * application user manager; on success the user is set as the request's remote user.
 */
package bririria.security;

import com.evermind.security.User;
import com.evermind.server.http.EvermindHttpServletRequest;
import com.evermind.server.http.HttpApplication;

import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation for OracleAS.
 */
public class OracleLoginCommand extends AppServerLoginCommand                
{
	public boolean doAuthentication(String username, Map credentials, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, String serviceName, String functionName) throws Exception
	{
		boolean authenticated = false;
		String password = (String) credentials.get("password");
		// The cast needs the container's own request class; any other request type throws
		// ClassCastException.
		EvermindHttpServletRequest evermindHttpServletRequest = (EvermindHttpServletRequest)request;
		HttpApplication application = evermindHttpServletRequest.getApplication();
		User user = application.getUserManager().getUser(username);
                // An unknown user gives false rather than an exception.
                if ((user != null) && user.authenticate(password)) {
                    authenticated = true;
                    evermindHttpServletRequest.setRemoteUser(user);
                }
		return authenticated;
	}

}
