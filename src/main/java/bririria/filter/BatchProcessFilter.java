/*
 * Runs the rest of the filter chain once for each body in the request message, advancing the
 * context's message number as it goes. A fresh response body, targeted at the request body's
 * response URI, is added for each request body before any further work. A body whose data is an
 * UnknownTypeException is answered with that exception as a status reply, without calling the
 * chain.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.io.UnknownTypeException;

public class BatchProcessFilter extends GatewayFilter
{
	
	public BatchProcessFilter(Gateway g)
	{
		super(g);
	}

	public ActionContext invoke(ActionContext context) throws Throwable 
	{
		int bodyCount = context.getRequestMessage().getBodyCount();
        gateway.getLogger().logDebug("Processing batch of " + bodyCount + " request(s)");
        // The message number runs from zero to bodyCount - 1; with zero bodies the loop body never
        // runs and no response body is added.
        for(context.setMessageNumber(0); context.getMessageNumber() < bodyCount; 
        	context.incrementMessageNumber())
        {
        	try 
        	{
        		context.getDebugContext().startMethodCall();
	        	MessageBody responseBody = new MessageBody();
	        	responseBody.setTargetURI(context.getRequestMessageBody().getResponseURI());
	            // Added before the chain runs, so the getResponseMessageBody calls below and in
	            // the catch reach this new body.
	            context.getResponseMessage().addBody(responseBody);
	            Object o = context.getRequestMessageBody().getData();
	            if(o != null && o instanceof UnknownTypeException)
	            {
	            	gateway.getLogger().logDebug(((UnknownTypeException)o).getMessage());
	                context.getResponseMessageBody().setData(o);
	                context.getResponseMessageBody().setReplyMethod("/onStatus");
	            } 
	            else
	            {
	                // The returned context is kept and used for the next iteration.
	                context = next.invoke(context);
	            }
        	} 
        	catch(Exception e) 
        	{
        		// A failure that no later filter answered is logged and sent as this body's status.
        		gateway.getLogger().logError("Error processing request body", e);
        		context.getResponseMessageBody().setData(e);
        		context.getResponseMessageBody().setReplyMethod("/onStatus");
        	}
        	finally
        	{
        		// Runs even on failure, so every startMethodCall is paired with an endMethodCall.
        		context.getDebugContext().endMethodCall();
        	}
        }
        
		return context;
	}

}
