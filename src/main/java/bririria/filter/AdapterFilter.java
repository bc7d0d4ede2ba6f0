/*
 * Routes each request body to the first configured service adapter that accepts it, then writes
 * either the adapter's result or a wrapped error into the response body. The constructor hands the
 * gateway to every adapter up front. invoke first scans the headers for a describe flag. It then
 * calls locateAdapter, which checks a shared cache keyed by the invocation before polling the
 * adapters in configured order. The reply method starts as a status reply and becomes a result
 * reply only after the adapter call returns; the finally block then stores the reply method and
 * data on the response body.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.adapter.NoSuchServiceException;
import bririria.adapter.ServiceAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AdapterFilter extends GatewayFilter
{
	
	/**
	 * Adapters in configured order; when several support the same service, this order decides
	 * which one is chosen.
	 */
	private List serviceAdapters;
	/**
	 * Maps an invocation key to the adapter chosen for it, so later matching calls skip the
	 * supportsService poll; this class never removes entries.
	 */
	private Map serviceCache = Collections.synchronizedMap(new HashMap());
	private boolean isDebug;

	public AdapterFilter(Gateway g)
	{
		super(g);
		
		serviceAdapters = g.getConfig().getServiceAdapters();
		Iterator iter = serviceAdapters.iterator();
		while(iter.hasNext())
		{
			ServiceAdapter adapter = 
				(ServiceAdapter)iter.next();
			adapter.setGateway(gateway);
		}
		// Read once at construction; the filter does not re-read the logger's debug setting
		// afterwards.
		isDebug = gateway.getConfig().getLogger().isDebug();
	}
	
	public ActionContext invoke(ActionContext context) throws Throwable
	{
		processHeaders(context);
		
		Object result = null;
		// Starts as the status reply so that any failure before the adapter call completes is
		// reported as a status.
		String replyMethodName = "/onStatus";
		MessageBody requestMessageBody = 
			context.getRequestMessageBody();
		String serviceName = requestMessageBody.serviceName;
		String functionName = requestMessageBody.functionName;
		List parameters = requestMessageBody.parameters;
			
		try
		{
			ServiceAdapter adapter = null;
			String serviceType = requestMessageBody.serviceType;
			if(context.isDescribeRequest())
			{
				// pass null for function name and parameters for a
				// describe request
				adapter = locateAdapter(context, serviceName, 
					null, null, serviceType);
			}
			else 
			{
				adapter = locateAdapter(context, serviceName, 
					functionName, parameters, serviceType);
			}
						
			// No adapter claimed the service, so log a warning and throw; the catch below turns
			// the exception into the status reply.
			if(adapter == null)
			{
				StringBuffer message = new StringBuffer("Service ");
				message.append(serviceName).append(" not found.");
				NoSuchServiceException ex = 
					new NoSuchServiceException(message.toString());
				gateway.getLogger().logWarning(message.toString());
				throw ex;
			}
			else
			{
				// Stored on the request body; the debug message below reads it back from there.
				requestMessageBody.adapterName = adapter.getName();
				if(isDebug && (requestMessageBody.adapterName != null))
				{
					StringBuffer message = new StringBuffer("Service '");
					message.append(serviceName);
					message.append("' sent to adapter '");
					message.append(requestMessageBody.adapterName).append("'");
					gateway.getLogger().logDebug(message.toString());
				}
			}
			
			if(context.isDescribeRequest())
			{
				result = adapter.describeService(context, serviceName);
			}
			else
			{
				result = adapter.invokeFunction
					(context, serviceName, functionName, parameters);
			}
			// Reached only if describeService or invokeFunction returned without throwing.
			replyMethodName = "/onResult";
		}
		catch(Throwable e)
		{
			Throwable cause = e;
			
			// Unwraps a reflective invocation wrapper and then a static initializer wrapper, so
			// the reported exception is the underlying one; for example, an
			// InvocationTargetException around an IllegalArgumentException reports the latter's
			// message.
			if(cause instanceof InvocationTargetException)
			{
				cause = ((InvocationTargetException)cause).getTargetException();
			}
			
			if(cause instanceof ExceptionInInitializerError)
			{
				cause = ((ExceptionInInitializerError)cause).getException();
			}
			
			// Status 1 marks a failed call, the same value ErrorFilter sets for a general error.
			context.setStatus(1);
			
			GatewayException ge;
			if(cause instanceof GatewayException)
			{
				ge = (GatewayException)cause;
			}
			else
			{
				ge = new GatewayException(cause.getMessage());
				ge.setRootCause(cause);
			}
			// A cause without a code gets the generic server processing code, so the reply always
			// carries a code.
			if(ge.getCode() == null)
			{
				ge.setCode("Server.Processing");
			}
			result = ge;
			
			replyMethodName = "/onStatus";
		}
		finally
		{
			// Runs on success and on failure, so the response body always receives the reply
			// method and data chosen above.
			MessageBody responseBody = context.getResponseMessageBody();
			responseBody.setReplyMethod(replyMethodName);
			responseBody.setData(result);
		}
		
		return context;
	}
	
	/**
	 * Returns the cached adapter for this invocation key, or polls the adapters in order and
	 * caches the first that supports the call. Returns null when none does; a miss is not cached,
	 * so an unknown service is polled again on every request.
	 */
	private ServiceAdapter locateAdapter(ActionContext context, 
		String serviceName, String functionName, List parameters,
		String serviceType)
		throws Exception
	{
		ServiceAdapter adapter = null;
		
		// check if we have cached this adapter.
		String cacheKey = ServiceAdapter.createInvocationKey
			(serviceName, functionName, parameters, serviceType);
		// The map is shared by every request this filter handles, so it is synchronized.
		if(serviceCache.containsKey(cacheKey))
		{
			adapter = (ServiceAdapter)serviceCache.get(cacheKey);
		}
		
		// cached adapter does not exist, cycle through the list of service
		// adapters, breaking on the first one that supports the service.
		if(adapter == null)
		{
			Iterator iter = serviceAdapters.iterator();
			while(iter.hasNext())
			{
				ServiceAdapter nextAdapter = (ServiceAdapter)iter.next();
				if(nextAdapter.supportsService(
					context, serviceName, functionName, parameters, serviceType))
				{
					adapter = nextAdapter;
					serviceCache.put(cacheKey, adapter);
					break;
				}
			}
		}
		
		return adapter;
	}
	
	/**
	 * Sets the describe flag if any request header is named DescribeService; the header's data is
	 * ignored and this method never clears the flag.
	 */
	private void processHeaders(ActionContext context)
	{
		Iterator iter = 
			context.getRequestMessage().getHeaders().iterator();
		while(iter.hasNext())
		{
			MessageHeader header = (MessageHeader)iter.next();
			if(header.getName().equals("DescribeService"))
			{
				context.setDescribeRequest(true);
			}
		}
	}
}
