// Stand-in for WebLogic Server's servlet sign-in service (weblogic.servlet.security.ServletAuthentication).
// It accepts only the names and passwords registered with register(user, password).
package weblogic.servlet.security;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Signs a user in for a request: 0 when accepted, 1 when refused, 2 when no password is given.
 */
public class ServletAuthentication
{
	private static final Map<String, String> users = new HashMap<String, String>();

	/**
	 * Registers a user that login and weak accept.
	 */
	public static synchronized void register(String user, String password)
	{
		users.put(user, password);
	}

	/**
	 * The request is ignored here, unlike WebLogic, which binds an accepted user to its session.
	 */
	public static int login(String username, String password, HttpServletRequest request)
	{
		if (password == null)
			return 2;
		return check(username, password) ? 0 : 1;
	}

	public static int weak(String username, String password, HttpServletRequest request)
	{
		return check(username, password) ? 0 : 1;
	}

	private static synchronized boolean check(String username, String password)
	{
		return username != null && password != null && password.equals(users.get(username));
	}
}
