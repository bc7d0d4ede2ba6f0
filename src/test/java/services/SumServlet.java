package services;

import bririria.adapter.java.FlashServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** A servlet service: answers the sum of its parameters, and writes text that must not reach the client. */
public class SumServlet extends FlashServlet
{
	public Object service(ServletRequest request, ServletResponse response, List parameters)
	{
		response.setContentType("text/plain");
		try
		{
			// This text goes to the response, but it must not reach the client.
			response.getWriter().println("not AMF");
			response.flushBuffer();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		double sum = 0;
		for (Object parameter : parameters)
			sum += ((Number)parameter).doubleValue();
		return sum;
	}
}
