/*
 * Keeps one service object per HTTP session, stored as a session attribute named after the class,
 * so state set by one call is seen by later calls from the same session. Access checking,
 * allow-listing, method resolution and pageable caching are inherited from JavaAdapter.
 * supportsService searches serviceCache itself and, when type and serviceType are not both given,
 * also requires the class to implement java.io.Serializable.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.adapter.ServiceAdapter;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JavaBeanAdapter extends JavaAdapter
{
    public JavaBeanAdapter()
    {
    	super();
    	name = "JavaBeanAdapter";
    }
	
	public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable {
        String serviceClass = serviceName;
        assertAccess(serviceClass);
        // initialize=false defers static initializers until newInstance runs.
        Class aClass = Class.forName(serviceClass, false, JavaBeanAdapter.class.getClassLoader());
        validateClass(aClass);
        Object service = null;
        // Try to get from the user session
        HttpServletRequest req = context.getHttpRequest();
        // getSession() creates a session if none exists, so the object always has somewhere to be
        // stored.
        HttpSession session = req.getSession();
        if(session.getAttribute(aClass.getName()) != null) {
            service = session.getAttribute(aClass.getName());
        }else {
            // newInstance needs an accessible no-argument constructor; its exceptions propagate to
            // the caller.
            service = aClass.newInstance();
            session.setAttribute(aClass.getName(), service);
        }
        Method method = getMethod(parameters, serviceName, functionName, aClass);
        return testPageable(context, method.invoke(service, parameters.toArray()));
    }

    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception {
        boolean supports = false;
        boolean supportedType = true;
        if (type != null && serviceType != null)
            supportedType = type.equalsIgnoreCase(serviceType);
        if (supportedType) {
            // Uses the same key shape that cacheService stores, compared with equals against every
            // cached entry.
            Object currentKey = ServiceAdapter.createInvocationKey(serviceName, functionName, parameters, serviceType);
            for (Iterator iter = serviceCache.iterator(); iter.hasNext(); ) {
                Object cachedServiceKey = iter.next();
                if (cachedServiceKey.equals(currentKey)) {
                    supports = true;
                    break;
                }
            }
            // If we don't have a match in the service cache, then we need to try to find
            // the service another way.  While repeating class lookups may be ok, we had best
            // not depend on class lookups for anything else.  Exiting from here means that the
            // service/function can be cached.
            if (supports == false) {
                try	{
                	Class c = Class.forName(serviceName, false, JavaBeanAdapter.class.getClassLoader());
                	// Reaching here with both values set means they matched, so any loadable class
                	// is accepted; with either missing, the class must implement
                	// java.io.Serializable.
                	if( (type != null && serviceType != null) ){
                		supports = true;
                	}else{
                		Class serClass = Class.forName("java.io.Serializable");
                		if(serClass.isAssignableFrom(c))
                		{
                			supports = true;
                		}
                	}
                } catch (Exception e) {}
            }
            if (supports == true)
                cacheService(serviceName, functionName, parameters, serviceType);
        }
        else
        	return supports;
        return supports;
    }


}
