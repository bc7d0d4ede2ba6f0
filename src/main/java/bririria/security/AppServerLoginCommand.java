package bririria.security;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the login commands for application servers: the server authenticates the user (see the
 * subclasses) and its roles decide authorization.
 */
public abstract class AppServerLoginCommand implements LoginCommand
{
	/**
	 * Returns true when the request's user is in one of the given roles.
	 */
	public boolean doAuthorization(String username, List roles, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, String serviceName, String functionName) throws Exception
	{
		// An empty list gives false and a null list throws NullPointerException. The username and
		// the other arguments are not used here.
		Iterator iter = roles.iterator();
		while (iter.hasNext())
		{
			// Stops at the first role the user is in.
			if (request.isUserInRole((String) iter.next()))
			{
				return true;
			}
		}
		return false;
	}
}
