/*
 * Calls a method on a new instance of a Java class named by the service name. Reflection picks the
 * method from the function name and the runtime types of the supplied arguments. invokeFunction
 * works in a fixed order: package permission check, class loading, allow-list check through
 * ClassChecker, instance creation, method resolution with argument translation, then the call. A
 * PageableResultSet result is also stored in the HTTP session. getMethod caches each resolved
 * Method and rewrites the caller's parameter list in place with translated values, which the later
 * call then passes to the method.
 */
package bririria.adapter.java;

import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.adapter.ServiceAdapter;
import bririria.controller.ClassChecker;
import bririria.sql.PageableResultSet;
import bririria.translator.ASTranslationException;
import bririria.translator.ASTranslator;
import bririria.translator.ClassUtil;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class JavaAdapter extends ServiceAdapter {

    /* A mapping of a service method to its class reflection objects */
    private Map methodCache;

    public JavaAdapter() {
        super();
        name = "Java Class Adapter";
        methodCache = Collections.synchronizedMap(new HashMap());
    }

    /**
     * parameters.toArray() must run after getMethod, because getMethod replaces the list's
     * elements with their translated values. An ASTranslationException becomes a GatewayException
     * with code Server.Processing; every other exception, including InvocationTargetException from
     * the call itself, propagates unchanged.
     */
    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable {
        try{
            // The service name is the fully qualified class name of the service
            String serviceClass = serviceName;
            // The permission check runs on the plain name, before ClassUtil.loadClass is asked to
            // load anything.
            assertAccess(serviceClass);
            Class aClass = ClassUtil.loadClass(serviceClass);
            validateClass(aClass);
            // Every invocation gets its own instance, unlike JavaBeanAdapter, which keeps one per
            // session.
            Object pojo = ClassUtil.createInstance(aClass);
            Method method = getMethod(parameters, serviceName, functionName, aClass);
            return testPageable(context, method.invoke(pojo, parameters.toArray()));
        }
        catch(ASTranslationException as)
        {
            GatewayException ex = new GatewayException(as.getMessage(), as.getRootCause());
            ex.setDetails(as.getDetails());
            ex.setCode("Server.Processing");
            throw ex;
        }
    }

    /**
     * Both failures are reported through setDetails only; no code is set on these exceptions.
     */
    protected void validateClass(Class cls)
    {
        ClassChecker classChecker = ClassChecker.getInstance();
        if(classChecker == null)
        {
            GatewayException ex = new GatewayException("Server Configuration error");
            ex.setDetails("Server.Error");
            throw ex;
        }
        if(classChecker.isAllowed(cls) == false)
        {
            GatewayException ex = new GatewayException("Java Class " + cls + " creation is not allowed.");
            ex.setDetails("Server.Disallowed");
            throw ex;
        }
    }

    /**
     * getSession(true) creates a session when none exists, so a PageableResultSet always gets
     * stored. Any other result, including null, is returned untouched.
     */
    protected Object testPageable(ActionContext context, Object result)
    {
        if(result != null && result instanceof PageableResultSet)
            cachePageableResultSet(context.getHttpRequest().getSession(true), (PageableResultSet)result);
        return result;
    }

    /**
     * The result set is stored under its own ID, so a later request in the same session can fetch
     * it by that ID. A second result with the same ID replaces the first. setAttribute on an
     * invalidated session throws IllegalStateException, which reaches the caller.
     */
    protected void cachePageableResultSet(HttpSession session, PageableResultSet prs) throws IllegalStateException
    {
        if(session != null)
            try
            {
                session.setAttribute(prs.getID(), prs);
            }
            catch(IllegalStateException ex)
            {
                throw ex;
            }
    }

    /**
     * With no security manager, only names starting with one of
     * GatewayConstants.PROTECTED_PACKAGES are checked, each against that protected prefix. With
     * one installed, any dotted name is checked against its own package: "a.b.Svc" needs
     * RuntimePermission "accessClassInPackage.a.b". A name with no dot is not checked.
     * AccessController.checkPermission throws AccessControlException when the permission is not
     * granted.
     */
    protected void assertAccess(String serviceClass)
    {
        SecurityManager sm = System.getSecurityManager();
        if(sm == null)
        {
            for (int i = 0; i < GatewayConstants.PROTECTED_PACKAGES.length; i++){
                // This is a prefix test, and the loop does not stop after a hit, so a name
                // matching several listed prefixes is checked against each of them.
                if (serviceClass.startsWith(GatewayConstants.PROTECTED_PACKAGES[i])){
                    StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
                    permissionData.append(GatewayConstants.PROTECTED_PACKAGES[i]);
                    RuntimePermission perm = new RuntimePermission(permissionData.toString());
                    AccessController.checkPermission(perm);
                }
            }
        }
        else if(serviceClass.indexOf(".") != -1)
        {
            StringBuffer permissionData = new StringBuffer("accessClassInPackage.");
            permissionData.append( serviceClass.substring(0, serviceClass.lastIndexOf(".")) );
            RuntimePermission perm = new RuntimePermission(permissionData.toString());
            AccessController.checkPermission( perm );
        }
    }

    public ServiceMetadata describeService(ActionContext context, String serviceAddress) {
        return null;
    }

    /**
     * On a cache miss, every public method whose name equals functionName ignoring case and whose
     * parameter count matches is tried with checkAndTranslateParams. The first one whose arguments
     * all translate is cached and returned. On a cache hit, the stored Method is reused and only
     * the translation is redone. bestMatch tracks the closest candidate so the exception can say
     * whether the name, the count or the types failed.
     */
    protected Method getMethod(List parameters, String serviceName, String functionName, Class aClass) throws Exception
    {
        Method method = null;
        Match bestMatch = new Match(functionName);
        ArrayList paramTypeList = new ArrayList();
        StringBuffer paramKey = new StringBuffer();
        Class[] functionParamTypes;
        Iterator iter = parameters.iterator();
        while (iter.hasNext()) // Determine the types of all the parameters passed to the function
        {
            Object param = iter.next();
            // A null argument contributes Object.class, so the key cannot tell which null was
            // meant for which declared type.
            Class paramClass = Object.class;
            if(param != null)
                paramClass = param.getClass();
            paramTypeList.add(paramClass);
            // With no separator, arguments (String, Integer) add
            // "java.lang.Stringjava.lang.Integer" to the key.
            paramKey.append(paramClass.getName());
        }
        functionParamTypes = (Class[]) paramTypeList.toArray(new Class[0]);
        StringBuffer methodKeyBuffer = new StringBuffer(serviceName);
        // The class is part of the key: an EJB service looks methods up in its home and its bean
        methodKeyBuffer.append(aClass.getName());
        methodKeyBuffer.append(functionName);
        methodKeyBuffer.append(paramKey);
        String methodKey = methodKeyBuffer.toString();
        if(methodCache.containsKey(methodKey) == false)
        {
            // New service/function combination
            // Reflect over all the methods in the class to find suitable function
            Method[] methods = aClass.getMethods();
            for(int methodIndex=0; methodIndex < methods.length; methodIndex++)
            {
                Method currentMethod = methods[methodIndex];
                boolean fullMatch = false;
                Match currentMatch = new Match(functionName);
                String currentMethodName = currentMethod.getName();
                // The name test ignores case, so "getname" selects getName. Candidates are visited
                // in the order getMethods returns them, which the JVM does not specify, so among
                // overloads the first one that translates wins.
                if(currentMethodName.equalsIgnoreCase(functionName))
                    fullMatch = true;
                if(fullMatch == true)
                {
                    currentMatch.matchedMethodName = currentMethodName;
                    // The first method whose name matches becomes bestMatch, so the error message
                    // can name a real method even when no parameter count matches.
                    if(bestMatch.matchedMethodName == null)
                        bestMatch = currentMatch;
                    Class[] currentParamTypes = currentMethod.getParameterTypes();
                    currentMatch.methodParamTypes = currentParamTypes;
                    if(currentParamTypes.length == functionParamTypes.length)
                    {
                        currentMatch.matchedByNumberOfParams = true;
                        // A count match replaces bestMatch only while the current best has no
                        // count match and no matched parameters. The first method with the right
                        // arity therefore displaces name-only candidates.
                        if(bestMatch.matchedByNumberOfParams == false && bestMatch.matchedParamCount == 0)
                            bestMatch = currentMatch;
                    }
                    else
                        fullMatch = false;
                    if(fullMatch == true) {
                        checkAndTranslateParams(parameters, currentParamTypes, currentMatch);
                        // Because the test is >=, a later candidate with as many matched
                        // parameters as the best replaces it, so the error describes the last of
                        // any tie.
                        if(currentMatch.matchedParamCount >= bestMatch.matchedParamCount)
                            bestMatch = currentMatch;
                        // Only translation of every declared parameter makes a full match. A null
                        // argument counts as matched for any type.
                        fullMatch = (currentMatch.matchedParamCount == currentParamTypes.length);
                    }
                }
                else
                    continue; // Method name does not match service/function combination

                if(fullMatch == true)
                {
                    // The actual argument values have now been translated
                    method = currentMethod;
                    bestMatch = currentMatch;
                    methodCache.put(methodKey, method);
                    break;
                }
            }
        }
        else 
        {
            // Cached method
            method = (Method)methodCache.get(methodKey);
            // bestMatch is refilled from the cached method, so the conversion-failure check below
            // applies to cached calls too.
            bestMatch.matchedMethodName = method.getName();
            Class[] methodParamTypes = method.getParameterTypes();
            bestMatch.methodParamTypes = methodParamTypes;
            checkAndTranslateParams(parameters, methodParamTypes, bestMatch);
        }
        // Post processing to either return the method or throw an exception
        // to say the method could not be found or failed to be converted within the
        // parameter translation stage
        if(method == null)
        {
            // A null method only happens on a cache miss. If some name matched, code stays null
            // and the details explain the count or type mismatch. Otherwise the code is
            // Server.ResourceUnavailable.
            StringBuffer message = new StringBuffer();
            StringBuffer details = new StringBuffer();
            String code = null;
            if(bestMatch.matchedMethodName != null)
            {
                message.append("Cannot invoke method '").append(bestMatch.matchedMethodName).append("'.");
                int suppliedParamCount = functionParamTypes.length;
                // Two arguments sent to a one-parameter method give "2 arguments were sent but 1
                // were expected."
                int expectedParamCount = bestMatch.methodParamTypes != null ? bestMatch.methodParamTypes.length : 0;
                if(suppliedParamCount != expectedParamCount)
                {
                    details.append(suppliedParamCount).append(" arguments were sent but ").append(expectedParamCount).append(" were expected.");
                }
                else {
                    // listTypes returns null only for a null or empty array, so these branches
                    // depend on array lengths, not on how many conversions succeeded. Positions
                    // that were never converted print as "null".
                    String suppliedTypes = bestMatch.listTypes(functionParamTypes);
                    String convertedTypes = bestMatch.listConvertedTypes();
                    String expectedTypes = bestMatch.listExpectedTypes(); // this can be null
                    if(expectedTypes != null)
                    {
                        details.append("The expected argument types are (").append(expectedTypes).append(")");
                        if(suppliedTypes != null)
                        {
                            details.append(" but the supplied types were (").append(suppliedTypes).append(")");
                            if(convertedTypes != null)
                            {
                                details.append(" and converted to (").append(convertedTypes).append(").");
                            }
                            else
                                details.append(" with none successfully converted.");
                        }
                        else
                            details.append(" but no arguments were provided.");
                    }
                    else
                    {
                        details.append("No arguments were expected but the following types were sent (");
                        details.append(suppliedTypes).append(")");
                    }
                }
            }
            else
            {
                message.append("Method '").append(functionName).append("' not found.");
                code = "Server.ResourceUnavailable";
            }
            GatewayException ex = new GatewayException(message.toString());
            ex.setDetails(details.toString());
            ex.setCode(code);
            // Attached when translation of the best candidate threw.
            if(bestMatch.paramTypeConversionFailure != null)
        	ex.setRootCause(bestMatch.paramTypeConversionFailure);
            throw ex;
        }
        else if(bestMatch.paramTypeConversionFailure != null)
        {
        	// Reached only on a cache hit. On a miss, a method is chosen only when no translation
        	// broke off, so no conversion failure can be recorded.
        	String message = "Error occurred while attempting to convert an input arguments type.";
        	GatewayException ex = new GatewayException(message);
        	ex.setCode("Server.Processing");
        	ex.setRootCause(bestMatch.paramTypeConversionFailure);
        	throw ex;
        }
        return method;
    }

    /**
     * Each argument is translated to its declared type in turn, and the loop stops at the first
     * translation exception or type mismatch. matchedParamCount is the number of positions passed
     * before that stop. Callers pass lists at least as long as classObjectParams: the miss path
     * checks the counts first, and the cache key fixes the count on a hit.
     */
    private void checkAndTranslateParams(List parameters, Class[] classObjectParams, Match currentMatch)

    {
        int matchCount = 0;
        // Converted values replace the parameters only when every one of them matched
        List translated = new ArrayList(parameters);
        currentMatch.matchedParamCount = 0;
        // Sized to the declared parameters. Entries stay null for null arguments and for positions
        // after a break.
        currentMatch.convertedSuppliedTypes = new Class[classObjectParams.length];
        for(int i=0; i < classObjectParams.length ; i++) {
            Object param = parameters.get(i);
            if(param != null)
            {
                Object obj = null;
                try {
                    obj = ASTranslator.fromActionScript(param, classObjectParams[i]);
                } catch (ASTranslationException ex) {
                    currentMatch.paramTypeConversionFailure = ex;
                    break;
                }
                // The wrapper clauses exist because isAssignableFrom is false between a primitive
                // and its wrapper. For a declared int, fromActionScript returning an Integer is
                // accepted by the int clause.
                if(
                    classObjectParams[i].isAssignableFrom(obj.getClass()) == false &&
                    !(classObjectParams[i] == int.class && Integer.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == double.class && Double.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == long.class && Long.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == boolean.class && Boolean.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == char.class && Character.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == float.class && Float.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == short.class && Short.class.isAssignableFrom(obj.getClass())) &&
                    !(classObjectParams[i] == byte.class && Byte.class.isAssignableFrom(obj.getClass()))
                    )
                    {
                        break;
                    }
                else
                {
                    // Replace the original parameter with the converted one
                    translated.set(i,obj);
                    // obj is never null here because obj.getClass() was already called on it
                    // above.
                    currentMatch.convertedSuppliedTypes[i] = obj != null ? obj.getClass() : null;
                    matchCount++;
                }
            }
            else matchCount++;
        }
        currentMatch.matchedParamCount = matchCount;
        // Collections.copy writes position by position into the caller's list, which must be
        // mutable. Both lists have the same size because translated started as a copy.
        if(matchCount == classObjectParams.length)
            Collections.copy(parameters, translated);
    }

    /**
     * type is compared with this adapter's serviceType only when both are set; otherwise any type
     * is accepted. A service known to the base cache, or whose class this adapter's class loader
     * can find, is supported and recorded with cacheService. initialize=false means static
     * initializers do not run during this check, and any Exception from the lookup just means the
     * service is not supported.
     */
    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) throws Exception {
        boolean supports = false;
        boolean supportedType = true;
        if (type != null && serviceType != null)
            supportedType = type.equalsIgnoreCase(serviceType);
        if (supportedType) {
            supports = super.supportsService(context, serviceName, functionName, parameters, serviceType);
            if (supports == false) {
                // If we don't have a match in the service cache, then we need to try to find
                // the service by loading its class.
                try {
                    Class.forName(serviceName, false, JavaAdapter.class.getClassLoader());
                    supports = true;
                } catch (Exception e) {}
            }
            if (supports == true)
                cacheService(serviceName, functionName, parameters, serviceType);
        }
        return supports;
    }
    
    /**
     * One Match records how far a single candidate method got, and getMethod keeps the furthest
     * one to build its error details.
     */
    class Match {		
    	final String functionName;
    	String matchedMethodName;
    	boolean matchedByNumberOfParams;
    	int matchedParamCount;
    	Class[] methodParamTypes;
    	Class[] convertedSuppliedTypes;
    	Exception paramTypeConversionFailure;
    	
    	Match(String functionName)
    	{
    		this.functionName = functionName;
    	}
    	
    	boolean matchedExactlyByName()
    	{
    		if(matchedMethodName != null) {
    			return matchedMethodName.equals(functionName);
    		}
    		else {
    			return false;
    		}			
    	}
    	
    	/**
    	 * True only when the names differ in case alone; an exact match gives false.
    	 */
    	boolean matchedLooselyByName()
    	{
    		if(matchedMethodName != null) {
    			if(matchedExactlyByName() == false && matchedMethodName.equalsIgnoreCase(functionName))
    			{
    				return true;
    			}
    			else {
    				return false;
    			}			
    		}
    		else {
    			return false;
    		}			
    	}
    	
    	String listExpectedTypes()
    	{
    		return listTypes(methodParamTypes);
    	}
    	
    	String listConvertedTypes()
    	{
    		return listTypes(convertedSuppliedTypes);
    	}
    	
    	/**
    	 * Produces a comma-separated list of class names, writing arrays as the component name
    	 * plus "[]": String[] gives "java.lang.String[]", but int[][] gives "[I[]" because only
    	 * one level is unwrapped.
    	 */
    	String listTypes(Class[] types)
    	{
    		if(types != null && types.length > 0) {
    			StringBuffer sb = new StringBuffer();
    			for(int i=0; i<types.length; i++)
    			{
    				if(i > 0)
    				{
    					sb.append(", ");
    				}
    				Class c = types[i];
    				if(c != null)
    				{
    					if(c.isArray())
    					{
    						c = c.getComponentType();
    						sb.append(c.getName()).append("[]");
    					}
    					else {
    						sb.append(c.getName());
    					}
    				}
    				else {
    					sb.append("null");
    				}
    			}
    			return sb.toString();
    		}
    		else {
    			return null;
    		}
    	}

    }
}
