package bririria.security;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Realm;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Tomcat valve that gives each request a TomcatLogin in the attribute "tomcat.container", for
 * TomcatLoginCommand. The login checks the name and password against the context's Realm and,
 * when they are accepted, makes that principal the request's user.
 */
public class TomcatValve extends ValveBase
{
	public TomcatValve()
	{
		// Marks the valve as supporting asynchronous requests.
		super(true);
	}

	public void invoke(final Request request, Response response) throws IOException, ServletException
	{
		// Set before the next valve runs, so the servlet finds it. Each request gets its own
		// login, bound to that request.
		request.setAttribute("tomcat.container", new TomcatLogin()
		{
			public boolean login(String username, String password)
			{
				// The realm is looked up when login is called; with no realm every login fails.
				Realm realm = request.getContext().getRealm();
				if (realm == null)
				{
					return false;
				}
				// Realm.authenticate returns null when the name and password are rejected.
				Principal principal = realm.authenticate(username, password);
				if (principal == null)
				{
					return false;
				}
				// a name and password, as with BASIC
				request.setAuthType(HttpServletRequest.BASIC_AUTH);
				request.setUserPrincipal(principal);
				return true;
			}
		});
		// The request always goes on, whether or not anyone logs in.
		getNext().invoke(request, response);
	}
}
