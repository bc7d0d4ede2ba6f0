/*
 * Contract for the server-specific login commands: doAuthentication checks a username and
 * credentials map for a request, and doAuthorization checks the user against a list of roles.
 */
package bririria.security;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implement this interface to perform authentication against the target service and function.
 */
public interface LoginCommand        
{
	/**
	 * The implementations shown read the password from credentials under the key "password" and
	 * return true only on success.
	 */
	public abstract boolean doAuthentication(String username, Map credentials, javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, javax.servlet.http.HttpServlet servlet, String serviceName, String functionName) throws Exception;
	
	public abstract boolean doAuthorization(String username, List roles, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, String serviceName, String functionName) throws Exception;
	
}
