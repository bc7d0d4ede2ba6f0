// Stand-in for Oracle Application Server (OC4J, formerly Orion/Evermind) servlet request.
// A test builds one around any request: new EvermindHttpServletRequest(request, new HttpApplication()).
package com.evermind.server.http;

import com.evermind.security.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request of an HttpApplication; setRemoteUser makes the user its remote user.
 */
public class EvermindHttpServletRequest extends HttpServletRequestWrapper
{
	private final HttpApplication application;
	private User remoteUser;

	public EvermindHttpServletRequest(HttpServletRequest request, HttpApplication application)
	{
		super(request);
		this.application = application;
	}

	public HttpApplication getApplication()
	{
		return application;
	}

	public void setRemoteUser(User user)
	{
		remoteUser = user;
	}

	public String getRemoteUser()
	{
		return remoteUser != null ? remoteUser.getName() : super.getRemoteUser();
	}
}
