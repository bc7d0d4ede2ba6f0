package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.action.message.MessageHeader;
import bririria.io.FlashResponseWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This adapter invokes servlets by name. The named function must be a servlet
 * registered under that name in the target servlet context. The gateway passes
 * the list parameters from the Flash client in the request attribute
 * "FLASH.PARAMS" and any credentials in "FLASH.USERNAME" and "FLASH.PASSWORD".
 * The servlet may return a result in the request attribute "FLASH.RESULT".
 * 
 * In servlets 2.3 and later, the response is wrapped in a FlashResponseWrapper
 * while the servlet is included.
 */
 
public class ServletAdapter extends JavaAdapter 
{
	private boolean isServlet2_3 = false;
	
	public ServletAdapter()
	{
		try
		{
			// servlet 2.3 supports a response wrapper where you can return
			// any flash type you want, regardless of the mime type.
			Class.forName("javax.servlet.http.HttpServletResponseWrapper"); 
			// Reached only when the wrapper class loads, so the flag tracks the container's
			// servlet API level.
			isServlet2_3 = true;
		}
		catch (Exception e)
		{
		}	
	}
	
    public Object invokeFunction(ActionContext context, String serviceAddress, String functionName, List parameters) 
    	throws Throwable 
	{
		HttpServletRequest request = context.getHttpRequest();
		HttpServletResponse response = context.getHttpResponse();
		ServletContext servletContext = getContext(context, serviceAddress);
		
		// Get the credential info if any
		Iterator iter = context.getRequestMessage().getHeaders().iterator();
		while (iter.hasNext())
		{
			MessageHeader header = (MessageHeader) iter.next();
			// Credentials data is read as a Map. A missing "userid" or "password" key leaves the
			// matching attribute unset, and a later Credentials header overwrites values from an
			// earlier one.
			if (header.getName().equals("Credentials"))
			{
				Map loginInfo = (Map) header.getData();
				if (loginInfo != null)
				{
					Object userId = loginInfo.get("userid");
					Object password = loginInfo.get("password");
					
					if (userId != null)			
						request.setAttribute("FLASH.USERNAME", userId.toString());
						
					if (password != null)
						request.setAttribute("FLASH.PASSWORD", password.toString());
				}
			}
		}
								
		// Add any list parameters
		request.setAttribute("FLASH.PARAMS", parameters);								
		
		// Invoke the servlet
		RequestDispatcher rd = servletContext.getNamedDispatcher(functionName);
		// Under 2.3 the included servlet writes into a FlashResponseWrapper rather than the real
		// response.
		if (isServlet2_3)
			rd.include(request, new FlashResponseWrapper(response));
		else
			rd.include(request, response);
		
		// Check for any result parameter
		return testPageable(context, request.getAttribute("FLASH.RESULT"));
    }
    
	public boolean supportsService(ActionContext context, String serviceAddress, String functionName, List parameters, String type)
		throws Exception
	{
		boolean supports = false;
		boolean supportedType = true;
		// When a type is given on both sides, the two must match case-insensitively. If either is
		// null, any type is accepted.
		if (type != null && serviceType != null)
			supportedType = type.equalsIgnoreCase(serviceType);
			
		if (supportedType)
		{
			try
			{
				ServletContext sc = getContext(context, serviceAddress);
				if (sc != null)
				{
					RequestDispatcher rd = sc.getNamedDispatcher(functionName);
					// Support means only that a servlet with this name is registered in the target
					// context.
					if (rd != null)
						supports = true;
				}
			}
			catch (Exception ignore)
			{
			}
		}
		return supports;
	}
	
	private ServletContext getContext(ActionContext context, String serviceAddress)
	{
		ServletContext sc = context.getServlet().getServletContext();
		String contextPath = context.getHttpRequest().getContextPath();
		
		// Maps a dotted address to a context path, so " app.sub " becomes "/app/sub". An empty
		// address stays empty.
		serviceAddress = serviceAddress.trim();
		serviceAddress = serviceAddress.replace('.', '/');
		if (!serviceAddress.equals("") && serviceAddress.charAt(0) != '/')
			serviceAddress = "/" + serviceAddress;
		// The current context is reused when the address equals its own path. Any other path goes
		// through getContext, which the container may answer with null.
		if (!contextPath.equals(serviceAddress))
			sc = sc.getContext(serviceAddress);
		return sc;
	}
	
    public ServiceMetadata describeService(ActionContext context, String serviceAddress)
    {
        return null;
    }
}
