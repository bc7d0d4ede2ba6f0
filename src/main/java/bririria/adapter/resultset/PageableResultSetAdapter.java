/*
 * Serves pages from PageableResultSet objects kept as HTTP session attributes to remote callers.
 * supportsService claims calls to the service named "PageableResultSet", invokeFunction takes the
 * session from the request, and resolveMethod sends "getRecords" and "release" calls to the
 * matching public methods. The session attribute name is the id that ties a getRecords call to a
 * stored result set. release removes that attribute, after which getRecords for the same id
 * returns null.
 */
package bririria.adapter.resultset;

import bririria.action.ActionContext;
import bririria.action.ServiceMetadata;
import bririria.adapter.ServiceAdapter;
import bririria.sql.PageableResultSet;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ResultSet adapter.  An adapter for handling paging, based on the PageableResultSet class 
 * 
 */
public class PageableResultSetAdapter extends ServiceAdapter {

    public PageableResultSetAdapter() {
        name = "ResultSet Adapter";
    }
   

    public Object invokeFunction(ActionContext context, String serviceAddress, String methodName, List arguments)
    	throws Throwable {
        HttpServletRequest request = context.getHttpRequest();
        Object result = null;

        try {
            if (request != null) {
                // Passing true creates a session when none exists; a new session holds no result
                // sets, so getRecords then yields null.
                HttpSession session = request.getSession(true);
                result = resolveMethod(session, methodName, arguments);
            } 
        } catch (Throwable ex) {
        } 
        return result;
    }
    

    public boolean supportsService(ActionContext context, String serviceName, String functionName, List parameters, String type) {

        boolean supportedType = true;
        // The type is compared, ignoring case, only when both the caller's type and the configured
        // serviceType are set; if either is null any type passes. The service name must be
        // "PageableResultSet" in any letter case.
        if(type != null && serviceType != null) {
            supportedType = type.equalsIgnoreCase(serviceType);
        }
        if (supportedType && serviceName.equalsIgnoreCase("PageableResultSet")) {
            return true;
        }
        return false;
    }
    

    private Object resolveMethod(HttpSession session, String methodName, List arguments) throws IllegalStateException,
            SQLException {
        Object o = null;
        try {
            // Method names match ignoring case, and arguments must match exactly in count and
            // type; Number values are cut to int, so 10.7 becomes 10. Any other call leaves o
            // null.
            if (methodName.equalsIgnoreCase("getRecords") && arguments.size() == 3 && arguments.get(0) instanceof String
                    && arguments.get(1) instanceof Number && arguments.get(2) instanceof Number) {
                o = getRecords(session, (String) arguments.get(0), ((Number) arguments.get(1)).intValue(),
                        ((Number) arguments.get(2)).intValue());
            } else if (methodName.equalsIgnoreCase("release") && arguments.size() == 1
                    && arguments.get(0) instanceof String) {
                // release returns nothing, so this call yields null to the caller.
                release(session,(String) arguments.get(0));
            }
        } catch (SQLException ex) {
            throw ex;
        } catch (IllegalStateException ex) {
            throw ex;
        }
        return o;
    }


    public ServiceMetadata describeService(ActionContext context, String serviceAddress) {
        return null;
    }
   
    public Map getRecords(HttpSession session, String id, int startIndex, int count) throws IllegalStateException,
            SQLException {
        Map page = null;
        
        if (session != null) {
            try {
                Object o = session.getAttribute(id);
                // A missing attribute, or one of another type, gives a null page rather than an
                // error.
                if (o != null && o instanceof PageableResultSet) {
                    PageableResultSet rs = (PageableResultSet) o;
                    page = rs.getRecords(startIndex, count);
                }

            } catch (SQLException ex) {
                throw ex;
            } catch (IllegalStateException ex) {
                throw ex;
            }
        }
        
        return page;
    }
    
    public void release(HttpSession session, String id) throws IllegalStateException { 
        if(session != null) {
            try {
                // The servlet API ignores removal of a name that is not bound, and throws
                // IllegalStateException on an invalidated session.
                session.removeAttribute(id);
            } catch (IllegalStateException ex) {
                throw ex;
            }
        }
    }
}
