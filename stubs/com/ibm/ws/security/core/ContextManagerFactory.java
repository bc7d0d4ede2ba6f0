// Stand-in for WebSphere Application Server's factory of its security context manager.
package com.ibm.ws.security.core;

/**
 * Gives the one ContextManager.
 */
public class ContextManagerFactory
{
	private static final ContextManager instance = new ContextManager();

	public static ContextManager getInstance()
	{
		return instance;
	}
}
