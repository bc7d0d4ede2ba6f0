/*
 * Runs the rest of the chain only when no error is yet recorded on the context; otherwise it maps
 * the recorded error to a status code without invoking later filters. Any throwable that escapes
 * the chain is printed and sets status 1. Unless the response body already holds a
 * GatewayException, it is then placed there as a GatewayException with a status reply.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.io.NotAMFException;
import bririria.util.RB;

/**
 * The ErrorFilter handles errors generated in the remoting service
 */
public class ErrorFilter extends GatewayFilter
{

	public ErrorFilter(Gateway g)
	{
		super(g);
	}

	public ActionContext invoke(ActionContext context) throws Throwable
	{
		if(context.getError() == null)
		{
            try
            {
                context = next.invoke(context);
            }
            catch(Throwable t)
            {
            	if(t instanceof GatewayException)
            	{
            		GatewayException ge = (GatewayException)t;
            		if(ge.getCode() != "Client.Authentication" &&
				   		ge.getCode() != "Client.Authorization")
					{
                		Throwable root = ge.getRootCause();
						if(root != null)
							root.printStackTrace();
						t.printStackTrace();
					}
            	}
            	else
            	{
                    t.printStackTrace();
                }
                context.setStatus(1);
                MessageBody responseBody = context.getResponseMessageBody();
                // An error body already written, for example by the catch in AdapterFilter, is
                // kept so that its code and message are not overwritten.
                if(!(responseBody.getData() instanceof GatewayException))
                {
                    GatewayException methodResult;
                    if(t instanceof GatewayException)
                    	methodResult = (GatewayException)t;
                    else
                    {
                        // A non-gateway throwable is wrapped with a message looked up by key, with
                        // the throwable's own message as argument, and is kept as the cause.
                        String message = RB.getString(ErrorFilter.class, "ErrorFilter.gatewayException", t.getMessage());
                        methodResult = new GatewayException(message, t);
                    }
                    responseBody.setData(methodResult);
                    responseBody.setReplyMethod("/onStatus");
                }
            }
        } 
        else
        {
            handleError(context);
        }
        
        return context;
	}
	
	/**
	 * Status 2 for a NotAMFException, 1 for any other recorded error, 0 when there is none; invoke
	 * calls this only when an error is present.
	 */
	public void handleError(ActionContext context)
	{
		if(context.getError() != null)
		{
			Throwable t = context.getError();
			
			if(t instanceof NotAMFException)
			{
                context.setStatus(2);
			}
			else
			{
                context.setStatus(1);
            }
        }
        else
        {
            context.setStatus(0);
        }
	}

}
