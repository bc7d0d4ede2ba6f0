// Stand-in for WebSphere Application Server's security context manager (sign-in and caller identity).
// It accepts only the names and passwords registered with register(user, password), in its one realm.
package com.ibm.ws.security.core;

import com.ibm.websphere.security.auth.WSLoginFailedException;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

/**
 * Signs users in to the default realm and keeps the caller's Subject per thread.
 */
public class ContextManager
{
	private static final String DEFAULT_REALM = "default";

	private static final Map<String, String> users = new HashMap<String, String>();

	private final ThreadLocal<Subject> callerSubject = new ThreadLocal<Subject>();

	ContextManager()
	{
	}

	/**
	 * Registers a user that login accepts.
	 */
	public static synchronized void register(String user, String password)
	{
		users.put(user, password);
	}

	public String getDefaultRealm()
	{
		return DEFAULT_REALM;
	}

	/**
	 * Returns a Subject holding the user's principal, or throws when the name and password are refused.
	 */
	public Subject login(String realm, final String username, String password) throws WSLoginFailedException
	{
		boolean accepted;
		synchronized (ContextManager.class)
		{
			accepted = DEFAULT_REALM.equals(realm) && username != null && password != null && password.equals(users.get(username));
		}
		if (!accepted)
		{
			throw new WSLoginFailedException("Login failed for " + username);
		}
		Subject subject = new Subject();
		subject.getPrincipals().add(new Principal()
		{
			public String getName()
			{
				return username;
			}
		});
		return subject;
	}

	public void setCallerSubject(Subject subject)
	{
		callerSubject.set(subject);
	}
}
