/*
 * Logs a user into WebSphere's default realm through the security context manager and, on success,
 * installs the returned Subject as the caller subject.
 */
package bririria.security;

import com.ibm.websphere.security.auth.WSLoginFailedException;
import com.ibm.ws.security.core.ContextManager;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Implementation for WebSphere.
 */
public class WebSphereLoginCommand extends AppServerLoginCommand                
{
	public boolean doAuthentication(String username, Map credentials, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, javax.servlet.http.HttpServlet servlet, String serviceName, String functionName) throws Exception
	{
		String password = (String) credentials.get("password");
		boolean authenticated = false;
		try
		{
			ContextManager contextManager = ContextManagerFactory.getInstance();
			// A rejected login throws WSLoginFailedException, which becomes false; other
			// exceptions reach the caller.
			Subject subject = contextManager.login(contextManager.getDefaultRealm(), username, password);
			// Runs before the flag is set, so true is returned only once the caller subject is in
			// place.
			contextManager.setCallerSubject(subject);
			authenticated = true;
		}
		catch (WSLoginFailedException e)
		{
			authenticated = false;
		}
		return authenticated;
	}

}
