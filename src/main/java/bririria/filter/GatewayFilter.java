/*
 * Base for the filter chain: each filter holds a link to the next one, set through setNext. Its
 * invoke decides whether to pass the context on, and what work to wrap around that call.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayComponent;
import bririria.action.ActionContext;

public abstract class GatewayFilter extends GatewayComponent
{
	
    protected GatewayFilter next;

    public GatewayFilter(Gateway g)
    {
    	super(g);
    }

    public void setNext(GatewayFilter next)
    {
    	this.next = next;
    }

    public GatewayFilter getNext()
    {
    	return next;
    }

    public abstract ActionContext invoke(ActionContext context) throws Throwable;
}
