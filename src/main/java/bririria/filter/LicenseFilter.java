/*
 * Restricts client addresses once a configured time has passed, but only when the configuration's
 * isEE flag is set. Before that time, or with the flag off, every request goes straight to the
 * next filter. After it, requests from the local host or the allowed address continue, and any
 * other request is refused with a RequestDeniedException.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.config.GatewayConfiguration;
import bririria.util.RB;
import bririria.util.RequestDeniedException;

import java.net.InetAddress;
import java.util.Calendar;

import javax.servlet.ServletRequest;

public class LicenseFilter extends GatewayFilter
{
    private boolean ee;
    private String allowedIP = null;
    /**
     * Compared with the current time on every request; the address check applies only strictly
     * after this moment.
     */
    private Calendar timeout;

    
    public LicenseFilter(Gateway g)
    {
    	super(g);
    	GatewayConfiguration config = g.getConfig(); 
    	timeout = config.getTimeout();
        allowedIP = config.getAllowedIP();
        ee = config.isEE();
    }

    public ActionContext invoke(ActionContext context) throws Throwable
    {
        if(ee)
        {
            Calendar rightNow = Calendar.getInstance();
            if(rightNow.after(timeout))
            {                
                // Casts the context's request to a servlet request to read the client's address.
                String ip = ((ServletRequest)context.getHttpRequest()).getRemoteAddr();
                assertValidIP(ip);
            }
        }
        
        return next.invoke(context);
    }

    
    /**
     * Returns normally only when the address matches the local host, any address of localhost, or
     * any address the allowed host resolves to. A null address, a failed lookup or no match all
     * end in the denial exception.
     */
    private void assertValidIP(String currentIP)
        throws Exception
    {
        if(currentIP != null)
            try
            {
                InetAddress requestHost = InetAddress.getByName(currentIP);
                if(requestHost.equals(InetAddress.getLocalHost()))
                    return;
                InetAddress localHosts[] = InetAddress.getAllByName("localhost");
                for(int i = 0; i < localHosts.length; i++)
                    if(requestHost.equals(localHosts[i]))
                        return;
    
                InetAddress allowedHosts[] = InetAddress.getAllByName(allowedIP);
                for(int i = 0; i < allowedHosts.length; i++)
                    if(requestHost.equals(allowedHosts[i]))
                        return;
            }
            catch(Throwable t) { }
        throw new RequestDeniedException(RB.getString(getClass(), "LicenseFilter.requestDenied"));
    }
}
