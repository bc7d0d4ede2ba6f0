/*
 * Holds the state of one request as Gateway.invoke passes it down the filter chain and returns it
 * with the outcome. Filters share everything through these fields. The two body getters both use
 * messageNumber, so moving it changes the body seen in the request and in the response at once.
 * The class has no synchronization, and one instance is filled for one request.
 */
package bririria.action;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.debug.DebugContext;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Everything one request carries through the filter chain: the servlet objects, the request and
 * response messages, the body being processed and the outcome.
 */
public class ActionContext
{
	private HttpServletRequest httpRequest;
	private HttpServletResponse httpResponse;
	private HttpServlet servlet;
	/**
	 * 0 no error, 1 an error, 2 a request that is not AMF.
	 */
	private int status;
	/**
	 * Set by Gateway.invoke to whatever escapes the filter chain, just before
	 * ErrorFilter.handleError runs on this context.
	 */
	private Throwable error;
	private ByteArrayOutputStream binaryResponse;
	private DebugContext debugContext;
	private ActionMessage requestMessage;
	private ActionMessage responseMessage;
	/**
	 * One index into the bodies of both messages, so body N of the response is the one that
	 * answers body N of the request.
	 */
	private int messageNumber;
	private boolean describeRequest;

	public HttpServletRequest getHttpRequest()
	{
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest)
	{
		this.httpRequest = httpRequest;
	}

	public HttpServletResponse getHttpResponse()
	{
		return httpResponse;
	}

	public void setHttpResponse(HttpServletResponse httpResponse)
	{
		this.httpResponse = httpResponse;
	}

	public HttpServlet getServlet()
	{
		return servlet;
	}

	public void setServlet(HttpServlet servlet)
	{
		this.servlet = servlet;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Throwable getError()
	{
		return error;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	public ByteArrayOutputStream getBinaryResponse()
	{
		return binaryResponse;
	}

	public void setBinaryResponse(ByteArrayOutputStream binaryResponse)
	{
		this.binaryResponse = binaryResponse;
	}

	public DebugContext getDebugContext()
	{
		return debugContext;
	}

	public void setDebugContext(DebugContext debugContext)
	{
		this.debugContext = debugContext;
	}

	public ActionMessage getRequestMessage()
	{
		return requestMessage;
	}

	public void setRequestMessage(ActionMessage requestMessage)
	{
		this.requestMessage = requestMessage;
	}

	public ActionMessage getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(ActionMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public int getMessageNumber()
	{
		return messageNumber;
	}

	public void setMessageNumber(int messageNumber)
	{
		this.messageNumber = messageNumber;
	}

	/**
	 * Moves both messages to their next body at once. Nothing here checks the new value against
	 * either message's body count.
	 */
	public void incrementMessageNumber()
	{
		messageNumber++;
	}

	public boolean isDescribeRequest()
	{
		return describeRequest;
	}

	public void setDescribeRequest(boolean describeRequest)
	{
		this.describeRequest = describeRequest;
	}

	/**
	 * The request body at the current message number.
	 */
	public MessageBody getRequestMessageBody()
	{
		// ArrayList.get throws IndexOutOfBoundsException when messageNumber is not below the
		// request's body count, and the call throws NullPointerException when no request message
		// has been set.
		return requestMessage.getBody(messageNumber);
	}

	/**
	 * The response body at the current message number.
	 */
	public MessageBody getResponseMessageBody()
	{
		// Fails in the same ways as the request getter, so a response message must already hold a
		// body at messageNumber before this is called.
		return responseMessage.getBody(messageNumber);
	}
}
