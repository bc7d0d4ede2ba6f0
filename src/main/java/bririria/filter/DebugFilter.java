/*
 * Attaches a fresh debug context to each request and brackets the rest of the chain with its start
 * and end calls. The finally block ends the request even when a later filter throws, and the
 * exception still propagates.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.debug.DebugContext;

public class DebugFilter extends GatewayFilter
{
	public DebugFilter(Gateway g)
	{
		super(g);
	}

	public ActionContext invoke(ActionContext context) throws Throwable 
	{
		DebugContext debugCtx = new DebugContext();
        context.setDebugContext(debugCtx);
        debugCtx.startRequest(context);
        try
        {
        	context = next.invoke(context);
        }
        finally
        {
        	context.getDebugContext().endRequest();
        }
		return context;
	}

}
