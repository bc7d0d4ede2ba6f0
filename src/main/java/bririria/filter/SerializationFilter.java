package bririria.filter;

import bririria.Gateway;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.config.GatewayConfiguration;
import bririria.io.MessageDeserializer;
import bririria.io.MessageSerializer;
import bririria.io.NotAMFException;
import bririria.util.AMFTrace;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

/**
 * This filter is responsible for deserialization of the request body where parameters are passed and serializes the data returned by
 * the proxied service.
 */
public class SerializationFilter extends GatewayFilter
{

	/**
	 * Constructor of SerializationFilter
	 * @param g Current gateway.
	 */
	public SerializationFilter(Gateway g)
	{
		super(g);
	}

	/**
	 * Deserializes the request, passes it down the filter chain and serializes the response message,
	 * even when the rest of the chain failed.
	 * @see bririria.filter.GatewayFilter#invoke(bririria.action.ActionContext)
	 */
	public ActionContext invoke(ActionContext context) throws Throwable
	{
		boolean success = false;
		boolean isDebug = gateway.getConfig().getLogger().isDebug();
		
		// If we are debug mode then create an AMFTrace object to trace the request.
		AMFTrace debugBuffer = null;
		if(isDebug){
			debugBuffer = new AMFTrace();
			debugBuffer.startRequest();
		}
		
		// Create the message container
		context.setResponseMessage(new ActionMessage());
		
		// Create a deserializer for the request message
		MessageDeserializer deserializer = new MessageDeserializer(gateway);
		deserializer.setDebugBuffer(debugBuffer);
		deserializer.setInputStream(context.getHttpRequest().getInputStream());
		
		try
		{
			ActionMessage m = new ActionMessage();
			context.setRequestMessage(m);
			// The request message is set on the context first, so a partly read message is still
			// visible to the error handlers.
			deserializer.readMessage(m);
			success = true;
		}
		catch (EOFException eof)
		{
			// An EOFException means the body is not AMF. It leaves the method at once, so no
			// response is serialized for it.
			String message = RB.getString(this, "SerializationFilter.notAMF");
			NotAMFException ex = new NotAMFException(message, eof);
			ex.setCode("Client.Packet.Encoding");
			throw ex;
		}
		catch (Throwable t)
		{
			// Record the failure as an onStatus response
			deserializationError(context, t);
		}
		finally
		{
			if (isDebug)
			{
				// The request trace is logged even when reading failed, showing how far it got.
				gateway.getLogger().logDebug(debugBuffer.toString());
			}
		}
		
		try
		{
			// Process the other calls in the filter chain
			if (success)
			{
				// The context returned by the chain replaces ours, so its status and response
				// message are the ones serialized.
				context = next.invoke(context); // Make next filter in chain process the message
			}
		}
		catch (Throwable t)
		{
			// Replace the result object with a GatewayException object
			unhandledError(context, t);
		}
		finally
		{
			// Don't serialize when the context status is 2 (response already handled).
			if(context.getStatus() != 2)
			{
				// create an result output stream that is ready to receive our message
				ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

				ActionMessage respMesg = context.getResponseMessage();

				GatewayConfiguration config = gateway.getConfig();
				if (isDebug)
				{
					// A fresh trace is used so the response log does not repeat the request trace.
					debugBuffer = new AMFTrace();
					debugBuffer.startResponse();
				}

				// The response trace is logged even if serialization fails
				try
				{
					MessageSerializer serializer = new MessageSerializer(
							config.forceLowerCaseObjectKeys(),
							config.getSerializationMethod(),
							config.showStacktrace()
							);
					serializer.setDebugBuffer(debugBuffer);
					serializer.setOutputStream(outBuffer);
					serializer.writeMessage(respMesg);
					// Set the binary response - which is the ActionMessage serialized
					context.setBinaryResponse(outBuffer);
				}
				finally
				{
					if (isDebug)
					{
						gateway.getLogger().logDebug(debugBuffer.toString());
					}
				}
			}
		}
		return context;
	}

	
	/**
	 * Sets status 1 and sends a GatewayException coded Client.Packet.Encoding back as "/onStatus"
	 * to the request body's response URI.
	 */
	private void deserializationError(ActionContext context, Throwable t)
	{
		// set the context status to indicate an onStatus should be sent..
		context.setStatus(1);
		
		MessageBody responseBody = new MessageBody();
		responseBody.setTargetURI(context.getRequestMessageBody().getResponseURI());
		context.getResponseMessage().addBody(responseBody);

		String message = "Error deserializing client message.";
		GatewayException methodResult = new GatewayException(message, t);
		methodResult.setCode("Client.Packet.Encoding");
		
		responseBody.setData(methodResult);
		responseBody.setReplyMethod("/onStatus");

		gateway.getLogger().logInfo(message + " " + t);
	}
	
	
	// Replaces the response with an onStatus error for failures
	// that the rest of the filter chain did not handle.
	private void unhandledError(ActionContext context, Throwable t)
	{		
		// create a new ActionMessage
		ActionMessage responseMessage = new ActionMessage();
		// The whole response message is replaced, so any bodies the chain already added are
		// dropped.
		context.setResponseMessage(responseMessage);
		
		// Create an empty response body
		MessageBody responseBody = new MessageBody();
		responseBody.setTargetURI(context.getRequestMessageBody().getResponseURI());
		context.getResponseMessage().addBody(responseBody);

		GatewayException methodResult;
		
		if (t instanceof GatewayException)
		{
			// A GatewayException is sent as is, keeping its own code. Other throwables are wrapped
			// and coded Client.Packet.Encoding.
			methodResult = (GatewayException)t;
		}
		else
		{
			String message = "An unhandled error occurred while processing client request(s).";
			methodResult = new GatewayException(message, t);
			methodResult.setCode("Client.Packet.Encoding");
		}
		responseBody.setData(methodResult);
		responseBody.setReplyMethod("/onStatus");

		gateway.getLogger().logInfo(t.getMessage());
	}

}
