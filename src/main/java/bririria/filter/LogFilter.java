/*
 * Logs each request's target before the rest of the chain runs, then, in a finally block, logs
 * either an error or a completion line with the elapsed milliseconds. An error recorded on the
 * context takes precedence over an error object in the response body. NotAMFException is logged
 * only at debug level; other errors go to error level with the throwable. Info lines are built
 * only when the logger reports info enabled.
 */
package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.MessageBody;
import bririria.io.NotAMFException;
import bririria.log.Logger;

/**
 * The LogFilter logs method calls
 * 
 */
public class LogFilter extends GatewayFilter
{
	private Logger logger;
	
	public LogFilter(Gateway g)
	{
		super(g);
		logger = g.getConfig().getLogger();
	}

	/**
	 * Invokes the LogFilter
	 */
	public ActionContext invoke(ActionContext context) throws Throwable
	{
		MessageBody messageBody = context.getRequestMessageBody();
		logInvocation(messageBody);
		// Wall-clock milliseconds, covering every filter after this one.
		long start = System.currentTimeMillis();
		
		try
		{
			context = next.invoke(context);
		}
		finally
		{
			long elapsed = System.currentTimeMillis() - start;
			
			// Read from the returned context when the chain succeeded, or from the original one if
			// it threw; logging happens either way and the exception still propagates.
			MessageBody requestMessageBody = context.getRequestMessageBody();
			MessageBody responseMessageBody = context.getResponseMessageBody();
				
			if(context.getError() != null) 
			{
				logError(context.getError());
			}
			else if(responseMessageBody.getData() instanceof GatewayException)
			{
				GatewayException errorObj = 
					(GatewayException)responseMessageBody.getData();
				logError(errorObj);
			}
			else 
			{
				logCompletion(requestMessageBody, responseMessageBody, elapsed);
			}
		}
		
		return context;
	}
	
	
	private void logInvocation(MessageBody messageBody)
	{
		if(logger.isInfo())
        {
            String targetURI = messageBody.getTargetURI();
            logger.logInfo("Requesting target '" + targetURI + "'");
        }
	}
	
	private void logError(Throwable error)
	{
		if(error instanceof NotAMFException)
		{
			logger.logDebug("Error " + error.getMessage());
		}
		else
		{
	        String message = error.getMessage();
	        // A missing or empty message gets a generic text so the log line is never blank.
	        if(message == null || message.equals(""))
	        {
	        	message = "An error occurred during service invocation ";
	        }
			logger.logError(message, error);
		}
	}

	private void logCompletion(MessageBody requestMessageBody, 
			MessageBody responseMessageBody, long elapsed)
	{
        if(logger.isInfo())
        {
            String targetURI = requestMessageBody.getTargetURI();
            String replyMethod = responseMessageBody.getReplyMethod();
            StringBuffer message = new StringBuffer();
			message.append("Completed '").append(targetURI).append("'");
            if(replyMethod != null && replyMethod.length() > 0)
            {
            	message.append(" with reply method '");
                message.append(replyMethod).append("'");
            }
            // For target svc.fn, reply /onResult and 12 ms the line reads: Completed 'svc.fn' with
            // reply method '/onResult' in 12ms.
            message.append(" in ").append(elapsed).append("ms");
            logger.logInfo(message.toString());
        }
    }
}
