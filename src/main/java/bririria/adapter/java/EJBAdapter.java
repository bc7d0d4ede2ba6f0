package bririria.adapter.java;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import bririria.action.ActionContext;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;
import bririria.util.RB;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

/**
 * ServiceAdapter to expose method of EJB as Remoting service.
 */
public class EJBAdapter extends JavaAdapter {

	// used to count ejbobjects
	private int count = 0;

	public EJBAdapter() {
		name = "EJBAdapter";
	}

	/**
	 * Check for lookupName in valid list.
	 */
	public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception {

		boolean supports = false;
		// The type check applies only when both the requested and the configured type are present.
		boolean supportedType = true;
		if (type != null && serviceType != null)
			supportedType = (type.equalsIgnoreCase(serviceType));

        if (supportedType) {
            // if ejbobject we will assume it is supported...
            if (serviceName.indexOf("_ejbobject")!=-1) {
                // called before lookup, just say true
                supports = true;
            } else {
                try {
                    // For example "com.x.CartHome" becomes the JNDI name "com/x/CartHome".
                    String ejbName = serviceName.replace('.','/');
                    // The exception is caught below, so a refused name just reports the service as
                    // unsupported.
                    if (!isValidLookupName(ejbName, serviceName)){
                        throw new RuntimeException(serviceName + " is not an allowed lookup service");
                    }
                    InitialContext ctx = getNamingContext(context);
                    Object o = ctx.lookup(ejbName);
                    if( o instanceof EJBHome ) {
                        supports = true;
                    }
                } catch (Exception e){
                    //Ignore, the service is not supported
                }
            }
        }
		return supports;
	}

	/**
	 * Invokes method on an EJB
	 *
	 */
	public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable {

		EJBHome ejbHome = null;
		EJBObject ejbObject = null;
		Method ejbMethod = null;

		String ejbName = serviceName.replace('.','/');

		// A session is created if none exists, because cached homes and objects live there.
		HttpSession session = context.getHttpRequest().getSession(true);
		// get authentication data if present
		//need to check session credentials against current credentials
		//in case they have changed.
		if (ejbName.indexOf("_ejbobject") == -1) // to allow for all headers on an ejb object
            checkCredentials(context, session, ejbName);

		if(session.getAttribute(ejbName) != null ) {

			Object o = session.getAttribute(ejbName);
			if(o instanceof EJBHome) {
				ejbHome = (EJBHome) o;
				ejbMethod = getEJBMethod(ejbHome, parameters, serviceName, functionName);
			} else if (o instanceof EJBObject) {
				// might be an ejb object
				ejbObject = (EJBObject) o;
				ejbMethod = getEJBMethod(ejbObject, parameters, serviceName, functionName);
			}
		} else {
			if (!isValidLookupName(ejbName, serviceName))
				throw new RuntimeException(serviceName + " is not an allowed lookup service");

			// Get JNDI context
			InitialContext ctx = getNamingContext(context);

			// Get EJB Home interface reference
			ejbHome = (EJBHome) ctx.lookup(ejbName);

			// The home is cached in the session under the slash-form name for later calls.
			session.setAttribute(ejbName, ejbHome);

			ejbMethod = getEJBMethod(ejbHome, parameters, serviceName, functionName);
		}
		// If the home has no matching method, a no-argument create is tried and the method is
		// searched on the created object. That object is not cached in the session.
		if (ejbMethod == null && ejbHome != null) {
			try {
				// no methods via this home, try create
				Class homeClass = ejbHome.getClass();
				Method homeMethod = homeClass.getMethod("create", new Class[]{});

				// invoke create on home
				ejbObject = (EJBObject) homeMethod.invoke(ejbHome, new Object[]{});

				ejbMethod = getEJBMethod(ejbObject, parameters, serviceName, functionName);

			} catch (NoSuchMethodException e) {
				// no create method
			}

		}

		// This is reached when no interface has the method, or the home has no create method.
		if (ejbMethod == null) {
			throw (new Exception(RB.getString(JavaAdapter.class, "JavaAdapter.noSuchMethod", serviceName, functionName)));
		}
		// invoke the ejb method
		Object methodResult = null;
		if (ejbObject == null)
			methodResult = ejbMethod.invoke(ejbHome, parameters.toArray());
		else
			methodResult = ejbMethod.invoke(ejbObject, parameters.toArray());

		// result may be an EJBObject...
		if (methodResult != null && methodResult instanceof EJBObject) {
			ejbObject = (EJBObject) methodResult;
			// Each returned EJBObject gets a new numbered key, for example
			// "com/x/CartHome_ejbobject1". The client calls back using that name, and dots map to
			// slashes, so the name finds the object in the session.
			ejbName = ejbName + "_ejbobject" + (++count);
			ASObject asResult = new ASObject("NetServiceProxy", gateway.getConfig().forceLowerCaseObjectKeys());
			asResult.put("_namedType", "NetServiceProxy");
			asResult.put("nc", null);
			asResult.put("serviceName", ejbName);
			asResult.put("client", null);
			session.setAttribute(ejbName, ejbObject);
			methodResult = asResult;
		}
		// handle pagable by passing result (if it is)
		return testPageable(context, methodResult);

	}

	/**
	 * Username and a digest of the password are both stored in the session together;
	 * when they change, the cached EJB reference is dropped.
	 */
	private void checkCredentials(ActionContext context, HttpSession session, String ejbName) {

		// Without a Credentials header, the session is left as it is.
		Map authmap = getAuthenticationMap(context);

		// check against session
		if (authmap != null) {
			// Only a digest of the password is kept in the session. The header data must hold
			// "userid", or toString throws NullPointerException.
			String passwordDigest = digestPassword(authmap.get("password"));
			// check session credentials vs new credentials
			if ((session.getAttribute("userid") == null) || (session.getAttribute("password") == null)
							|| (!session.getAttribute("userid").toString().equals(authmap.get("userid").toString()))
							|| !(session.getAttribute("password").toString().equals(passwordDigest))) {
				// need to invalidate session
				session.removeAttribute(ejbName);
				// then set the new values
				session.setAttribute("userid", authmap.get("userid"));
				session.setAttribute("password", passwordDigest);
			}
		}
	}

	/**
	 * Returns a hex encoded SHA-256 digest of the password, or null if there is none.
	 */
	private static String digestPassword(Object password) {
		if (password == null)
			return null;
		try {
			// SHA-256 gives 32 bytes, which become 64 lowercase hex characters.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(password.toString().getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Get the method from the object
	 * @param ejbInterface
	 * @param parameters
	 * @param serviceName
	 * @param functionName
	 */
	private Method getEJBMethod(Object ejbInterface, List parameters, String serviceName, String functionName) {

		Method objectMethod = null;

		// find the method...
		if (ejbInterface != null) {
			Class c = ejbInterface.getClass();
			// Only interfaces the runtime class implements directly are searched, in the order
			// returned. The first match wins, and an exception from getMethod counts as no match.
			Class[] interfaces = c.getInterfaces();
			for (int i = 0; i < (interfaces.length); i++) {
				Class anInterface = interfaces[i];
				try {
					objectMethod = getMethod(parameters, serviceName, functionName, anInterface);
				} catch (Exception e){}
				// got it
				if (objectMethod != null)
					return objectMethod;
			}
		}

		return objectMethod;
	}

	private InitialContext getNamingContext( ActionContext context) throws NamingException {

		InitialContext ctx;
		ctx = new InitialContext();

		// add credentials from the request headers if present
		Map authInfo = getAuthenticationMap(context);
		if (authInfo != null) {
			// The plain password from the header goes into the JNDI environment. Both keys must be
			// present, or toString throws NullPointerException.
			String username = authInfo.get("userid").toString();
			String password = authInfo.get("password").toString();
			// set authentication
			ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, username);
			ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
		}

		return ctx;

	}

	private Map getAuthenticationMap(ActionContext context) {

		Map authInfo = null;
		// If several Credentials headers are sent, the last one wins.
		Iterator iter = context.getRequestMessage().getHeaders().iterator();
		while (iter.hasNext()) {
			MessageHeader header = (MessageHeader) iter.next();
			if (header.getName().equals("Credentials"))
				authInfo = (Map) header.getData();
		}
		return authInfo;

	}

	/**
	 * Checks that the lookup name or the service name is one of the
	 * allowed EJB lookup names.
	 * @param lookupName the lookup name
	 * @param serviceName the service name
	 * @return true if either name is allowed
	 */
	private boolean isValidLookupName(String lookupName, String serviceName) {

		try {
		  // Any failure here, including a missing runtime service, refuses the name.
		  RuntimeServiceImpl runtimeService = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
			List<String> allowedEJBLookupNames = runtimeService.getAllowedEJBLookupNames();
			// false unless one of the names is allowed
			if ((!allowedEJBLookupNames.contains(lookupName)) && (!allowedEJBLookupNames.contains(serviceName)))
				return false;
		} catch (Throwable e) {
			return false;
		}

		// found
		return true;
	}
}
