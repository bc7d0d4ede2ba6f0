package bririria.security;

import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.servlet.security.ServletAuthentication;

/**
 * Implementation for WebLogic.
 */
public class WeblogicLoginCommand extends AppServerLoginCommand                
{
	public boolean doAuthentication(String username, Map credentials, HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, String serviceName, String functionName) throws Exception
	{
		int result;
		// A missing "password" entry gives null, which is passed on unchanged.
		String password = (String) credentials.get("password");
		try
		{
			//Use ServletAuthentication.login
			result = ServletAuthentication.login(username, password, request);
		}
		catch (NoSuchMethodError e)
		{
			//If not available then use ServletAuthentication.weak.
			result = ServletAuthentication.weak(username, password, request);
		}
		//0 is the authenticated result; 1 is failed and 2 needs credentials
		return result == 0;
	}
}
