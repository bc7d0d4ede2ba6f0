/*
 * Records an HTTP request's headers as a debug event, mapping each header name to its value.
 */
package bririria.debug;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

class HttpRequestHeaderEvent extends DebugEvent
{
    public HttpRequestHeaderEvent(HttpServletRequest httpreq)
    {
        put("EventType", "HttpRequestHeaders");
        Enumeration e = httpreq.getHeaderNames();
        // The servlet container may return null when it forbids header enumeration, so a marker
        // string replaces the map.
        if (e != null)
        {
            HashMap headersObj = new HashMap();
            while (e.hasMoreElements())
            {
                String headerName = (String)e.nextElement();
                String header = httpreq.getHeader(headerName);
                // A null value becomes an empty string so every listed name still appears.
                if (header != null)
                    headersObj.put(headerName, header);
                else
                    headersObj.put(headerName, "");
            }
            put("HttpHeaders", headersObj);
        }
	    else
		    put("HttpHeaders", "HEADER_ENUMERATION_NOT_ALLOWED");
    }
}
