package bririria.adapter;

import bririria.GatewayComponent;
import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The ServiceAdapter is an abstract class that should be implemented to "adapt"
 * a type of service implementation to Flash Remoting functions. The adapter will
 * route the remote invocation to the appropriate service implementation and return
 * the result back to gateway manager.
 */
public abstract class ServiceAdapter extends GatewayComponent {

	/**
	 * Keeps a cache of service that this Adapter supports
	 */
	protected List serviceCache = new ArrayList();

	/**
	 * The service type associated with the service
	 */
	protected String serviceType;

	/**
	 * Returns the service type for the adapter
	 * @return String the type of service.
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Sets the service type for the adapter
	 * @param type the type of service
	 */
	public void setServiceType(String type) {
		serviceType = type;
	}


	/**
	 * The invokeFunction method is called by Flash Remoting service manager to route the
	 * processing to the appropriate service implementation.
	 *
	 * @param serviceName The name of the service to invoke
	 * @param functionName The name of the function to invoke
	 * @param parameters The arguments that should be passed into the service
	 * @return The result of the service invocation
	 * @throws Throwable The implementation of invokeFunction could thrown general java exception
	 * to its callers.
	 */
	public abstract Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable;

 /**
  * Returns a description of the service. See {@link ServiceMetadata}
	* @see ServiceMetadata
	* <br>
  * @param context The action context of the remote invocation request
	* @param serviceName The name of the service
	* <br>
  * @return ServiceMetadata an ActionScript object describing the service
  */
 public abstract ServiceMetadata describeService(ActionContext context, String serviceName);

	/**
	 * The supportsService method is used by the Flash Remoting service manager to
	 * determine if the this adapter can be used to service the client request.
	 *
	 * @param serviceName The name of the service to invoke
	 * @param functionName The name of the function to invoke
	 * @param parameters The arguments that should be passed into the service
	 * @param serviceType The type of the service
	 *
	 * @return boolean true true is returned if this adapter supports the service
	 * @throws Exception The implementation of supportsService could thrown general java exception
	 * to its callers.
	 */
	public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String serviceType) throws Exception {
		boolean supports = false;
		// The cache holds only keys built by createInvocationKey, so a match needs the same
		// service, function, runtime argument classes and service type.
		String currentKey = createInvocationKey(serviceName, functionName, parameters, serviceType);
		Iterator iter = serviceCache.iterator();
		String cachedServiceKey;

		while(iter.hasNext()) {
			cachedServiceKey = (String)iter.next();
			// A null key, from a null serviceName, never matches.
			if(currentKey != null && cachedServiceKey.equals(currentKey)) {
				supports = true;
				break;
			}
		}

		return supports;
	}

	/**
	 * The cacheService method stores the supported service of the adapter in a list for later
	 * look up.
	 *
	 * @param serviceName The name of the service being supported
	 * @param functionName The name of the function being supported
	 * @param parameters The arguments that should be passed into the service
	 * @param serviceType The type of the service
	 *
	 */
	protected void cacheService(String serviceName, String functionName, List parameters, String serviceType) {
		String key = createInvocationKey(serviceName, functionName, parameters, serviceType);
		// A null serviceName gives no key, so nothing is cached.
		if (key != null) {
			serviceCache.add(key);
		}
	}

	/**
	 * Utility method to create a unique key for the service being invoked.
	 */
	public static String createInvocationKey(String serviceName, String functionName, List parameters, String serviceType) {
		// A null key tells the callers the request cannot be matched or cached.
		if(serviceName == null) return null;

		// Parts are joined with no separator. For example "Svc", "echo", ["a", 1] and "java" give
		// "Svcechojava.lang.Stringjava.lang.Integerjava".
		StringBuffer sb = new StringBuffer();
		sb.append(serviceName);
		if(functionName != null){
			sb.append(functionName);
		}

		Object o;
		if(parameters != null) {
			Iterator iter = parameters.iterator();
			while(iter.hasNext()) {
				o = iter.next();
				if(o != null){
					// Argument types come from runtime classes, not declared parameter types.
					sb.append(o.getClass().getName());
				} else {
					// A null argument adds the text "null" in place of a class name.
					sb.append("null");
				}
			}
		}
		// A null serviceType adds nothing, so the key then ends after the arguments.
		if(serviceType != null)
			sb.append(serviceType);
		return sb.toString();

	}

}
