// Stand-in for Oracle Application Server (OC4J, formerly Orion/Evermind) user manager of an application.
// It knows only the names and passwords registered with register(user, password).
package com.evermind.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the registered users by name.
 */
public class UserManager
{
	private static final Map<String, String> users = new HashMap<String, String>();

	/**
	 * Registers a user that getUser finds and whose password User.authenticate accepts.
	 */
	public static synchronized void register(String user, String password)
	{
		users.put(user, password);
	}

	/**
	 * Returns the user, or null when none was registered under that name.
	 */
	public synchronized User getUser(String name)
	{
		String password = users.get(name);
		return password == null ? null : new User(name, password);
	}
}
