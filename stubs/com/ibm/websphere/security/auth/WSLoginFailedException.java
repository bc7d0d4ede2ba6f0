// Stand-in for WebSphere Application Server's exception for a refused sign-in.
package com.ibm.websphere.security.auth;

import javax.security.auth.login.LoginException;

/**
 * Thrown when a name and password are refused.
 */
public class WSLoginFailedException extends LoginException
{
	public WSLoginFailedException(String message)
	{
		super(message);
	}
}
