// Stand-in for Oracle Application Server (OC4J, formerly Orion/Evermind) web application.
package com.evermind.server.http;

import com.evermind.security.UserManager;

/**
 * A web application with its user manager.
 */
public class HttpApplication
{
	private final UserManager userManager = new UserManager();

	public UserManager getUserManager()
	{
		return userManager;
	}
}
