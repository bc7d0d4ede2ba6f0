/*
 * Runs server-side script files through the Mozilla Rhino engine as services. supportsService maps
 * a dotted service name to a script path, checks that a resource exists there and records it in
 * pathMap; invokeFunction reads the path back from pathMap. Each invocation enters a Rhino Context
 * and builds a global scope holding config and application, plus a page scope holding request and
 * response. It evaluates the whole script, then either lists the defined function names (for a
 * null function name) or calls one and converts the result to Java types. Resources are looked up
 * in a script servlet context, the servlet's own context, then a context named by the first path
 * segment.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.adapter.ServiceAdapter;
import bririria.util.RB;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeDate;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SSASAdapter extends ServiceAdapter {

    /**
     * getContextPath returns this value here, so the script context is the one getContext resolves
     * for "/".
     */
    public static final String DEFAULT_CONTEXT = "/";

    /**
     * File extension for a ActionScript server-side script.
     */
    public static final String ACTION_SCRIPT_EXTENSION = ".asr";


    /**
     * The servlet context where the script file exist.
     */
    protected ServletContext scriptServletContext = null;

    /**
     * An empty array.
     */
    protected Object[] emptyArray = new Object[0];

    /**
     * A map of action script service class name to its path.
     */
    protected HashMap pathMap = new HashMap();

    public SSASAdapter() {
        super();
        name = "ActionScript Adapter";
    }

    /**
     * On a base-cache miss, a legal name whose script resource exists is added to pathMap and then
     * cached. Any exception from the lookup is swallowed and means not supported.
     */
    public boolean supportsService(ActionContext context, String serviceName, String methodName, List parameters, String type) throws Exception {
        boolean supports = false;
        boolean supportedType = true;
        if (type != null && serviceType != null)
            supportedType = type.equalsIgnoreCase(serviceType);
        if (supportedType && serviceName != null) {
            supports = super.supportsService(context, serviceName, methodName, parameters, serviceType);
            if (supports == false) {
                try {
                    if(isLegalService(serviceName))
                    {
                        // "reports.Monthly" becomes "/reports/Monthly.asr".
                        String path = '/' + serviceName.replace('.','/') + ACTION_SCRIPT_EXTENSION;
                        URL url = getResource(context, path);
                        if (url != null) {
                            pathMap.put(serviceName, path);
                            supports = true;
                        }
                    }
                } catch (Exception ex) {}
                if (supports == true)
                    cacheService(serviceName, methodName, parameters, serviceType);
            }
        }
        return supports;
    }

    /**
     * The check is case-insensitive, so "web-inf.x" is rejected as well. A null name is illegal.
     */
    protected boolean isLegalService(String serviceName)
    {
    	boolean isLegal = false;
    	if(serviceName != null)
    	{
    		String upcaseService = serviceName.toUpperCase();
    		if(upcaseService.indexOf("WEB-INF") == -1 && upcaseService.indexOf("META-INF") == -1)
    		{
    			isLegal = true;
    		}
    	}
    	return isLegal;
    }
    
    /**
     * Each attempt runs only if the previous one found nothing, and a MalformedURLException just
     * moves on to the next attempt. For "/reports/Monthly.asr", the last attempt asks getContext
     * for "/reports" and looks up "/Monthly.asr" there. getContext can return null when the
     * container does not allow cross-context access.
     */
    public URL getResource(ActionContext context, String path) {
        URL url = null;
        ServletContext sc = getScriptServletContext(context);
        if (sc != null) {
            try {
                url = sc.getResource(path);
            } catch (MalformedURLException ex) {}
        }
        if (url == null) {
            try {
                url = context.getServlet().getServletContext().getResource(path);
            } catch (MalformedURLException ex) {}
        }
        // Try to resolve the scope of the path to a servlet context.
        // For the moment, support only one level of contexts.
        if (url == null) {
            int pos = path.indexOf('/',1);
            if (pos > 0) {
                String contextName = path.substring(0,pos);
                sc = context.getServlet().getServletContext().getContext(contextName);
                if (sc != null) {
                    try {
                        String subpath = path.substring(pos);
                        url = sc.getResource(subpath);
                    } catch (MalformedURLException ex) {}
                }
            }
        }
        return url;
    }

    public ServiceMetadata describeService(ActionContext context, String serviceAddress) {
        return null;
    }

    /**
     * The resolved context is kept in the field after the first success; a null result leaves the
     * field null, so the next call asks again.
     */
    public ServletContext getScriptServletContext(ActionContext context) {
        if (scriptServletContext == null) {
            scriptServletContext = context.getServlet().getServletContext().getContext(getContextPath(null));
        }
        return scriptServletContext;
    }

    /**
     * asfile is null unless supportsService registered this name. A null function name returns the
     * sorted set of function names instead of calling anything.
     */
    public Object invokeFunction(ActionContext context, String serviceName, String functionName, List parameters) throws Throwable {
        String asfile = (String)pathMap.get(serviceName);
        URL url = getResource(context, asfile);
        if (url == null) {
            throw new Exception(RB.getString(this, "SSASAdapter.noScript", asfile));
        }
        InputStream in = url.openStream();
        if (in == null) {
            throw new Exception(RB.getString(this, "SSASAdapter.noScript", asfile));
        }
        // Context.enter binds a Rhino context to the current thread; the finally below exits it
        // after evaluation and the call.
        Context asContext = Context.enter();
        ScriptableObject global = new NativeObject();
        asContext.initStandardObjects(global);
        initGlobalScope(context, asContext, global);
        Object ret = null;
        ScriptableObject scope = initPageScope(context, asContext, global);
        try {
            evaluateScript(asContext, scope, asfile, in);
            if (functionName == null) {
                ret = getFunctions(asContext, scope);
            } else {
                // A missing name or a non-function property both give null, which becomes the
                // noSuchMethod error.
                Function function = getFunction(asContext, scope, functionName);
                if (function == null) {
                    throw new Exception(RB.getString(this, "JavaAdapter.noSuchMethod", asfile, functionName));
                }
                ret = invokeFunction(asContext, scope, function, parameters.toArray());
                ret = translate(asContext, scope, function, ret);
            }
        } finally {
            Context.exit();
        }
        return ret;
    }

    /**
     * Converts script values recursively: a date becomes java.util.Date, a wrapped Java object is
     * unwrapped, an object becomes a HashMap keyed by its string property names, and an array
     * becomes an Object[]. Any other value, such as a string or number, is returned as it is.
     */
    protected Object translate(Context asContext, ScriptableObject scope, Function function, Object ret) throws Exception {
        Object t = ret;
        if (ret != null) {
            if (ret instanceof NativeDate) {
                try {
                    Object o = ScriptableObject.callMethod((NativeDate) ret, "getTime", emptyArray);
                    // getTime yields milliseconds as a Double, and longValue drops any fraction.
                    // If this fails, the stack trace is printed and the NativeDate itself is
                    // returned.
                    t = new Date(((Double)o).longValue());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (ret instanceof NativeJavaObject) {
                Object o = ((NativeJavaObject) ret).unwrap();
                if (o != null) {
                    // If unwrap gives null, the wrapper itself is returned.
                    t = o;
                }
            } else if (ret instanceof NativeObject) {
                HashMap map = new HashMap();
                Object[] props = ((NativeObject) ret).getIds();
                if (props != null) {
                    for (int i = 0; i < props.length; i++) {
                        Object id = props[i];
                        if (id instanceof String) {
                            String name = (String)id;
                            Object value = ((NativeObject) ret).get(name, (Scriptable)ret);
                            value = translate(asContext, scope, function, value);
                            map.put(name, value);
                        }
                    }
                }
                t = map;
            } else if (ret instanceof NativeArray) {
                // The array takes the script array's length, and only integer ids are copied into
                // it, so holes in a sparse array stay null.
                int len = (int)((NativeArray) ret).jsGet_length();
                Object[] array = new Object[len];
                Object[] props = ((NativeArray) ret).getIds();
                if (props != null) {
                    for (int i = 0; i < props.length; i++) {
                        Object id = props[i];
                        if (id instanceof Integer) {
                            int index = ((Integer)id).intValue();
                            Object value = ((NativeArray) ret).get(index, (Scriptable)ret);
                            value = translate(asContext, scope, function, value);
                            array[index] = value;
                        }
                    }
                }
                t = array;
            }
        }
        return t;
    }

    protected void evaluateScript(Context asContext, Scriptable scope, String sourceName, InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            asContext.evaluateReader(scope, reader, sourceName, 1, null);
        } finally {
            reader.close();
        }
    }

    protected Function getFunction(Context asContext, Scriptable scope, String functionName) throws Exception {
        Function function = null;
        // Rhino returns Scriptable.NOT_FOUND, not null, for an absent name, so the instanceof test
        // is what rejects missing names.
        Object o = scope.get(functionName, null);
        if (o != null && o instanceof Function) {
            function = (Function)o;
        }
        return function;
    }

    /**
     * Only ids on the page scope itself are examined, so config and application on the global
     * parent are never listed. The TreeSet returns the names sorted alphabetically.
     */
    protected Set getFunctions(Context asContext, Scriptable scope) throws Exception {
        Set set = new TreeSet();
        Object[] ids = scope.getIds();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                Object o = ids[i];
                if (o instanceof String) {
                    Function f = getFunction(asContext, scope, (String)o);
                    if (f != null) {
                        set.add(o);
                    }
                }
            }
        }
        return set;
    }

    protected Object invokeFunction(Context asContext, Scriptable scope, Function function, Object[] args) throws Exception {
        // The global scope is passed as the call scope and the page scope as this.
        return function.call(asContext, scope.getParentScope(), scope, args);
    }

    protected String getContextPath(String serviceName) {
        return DEFAULT_CONTEXT;
    }

    protected void initGlobalScope(ActionContext context, Context asContext, ScriptableObject global) {
        // Exposes the ServletConfig to scripts as config and the ServletContext as application.
        Scriptable s = Context.toObject(context.getServlet().getServletConfig(), global);
        global.put("config", global, s);
        s = Context.toObject(context.getServlet().getServletContext(), global);
        global.put("application", global, s);
    }

    protected ScriptableObject initPageScope(ActionContext context, Context asContext, ScriptableObject global) {
        ScriptableObject scope = new NativeObject();
        // Names not found on the page scope fall through to the global scope, which holds config,
        // application and the standard objects.
        scope.setParentScope(global);
        Scriptable s = Context.toObject(new SSASRequestWrapper(context.getHttpRequest()), scope);
        scope.put("request", scope, s);
        HttpServletResponse response = new SSASResponseWrapper(context.getHttpResponse());
        s = Context.toObject(response, scope);
        scope.put("response", scope, s);
        return scope;
    }
}
