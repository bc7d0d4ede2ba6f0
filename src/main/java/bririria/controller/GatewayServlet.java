/*
 * Servlet that hands each request to its Gateway and writes back the binary AMF reply or a
 * redirect. init builds the Gateway, caches whether debug logging is on and creates the shared
 * class checker. service binds the request, a wrapped response and the config to the current
 * thread, runs the gateway on a fresh ActionContext, and unbinds them in finally.
 */
package bririria.controller;

import bririria.Gateway;
import bririria.action.ActionContext;
import bririria.io.FlashResponseWrapper;
import bririria.log.Logger;
import bririria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GatewayServlet extends HttpServlet {

	private Gateway gateway;
	private boolean isDebug;
	
	/**
	 * Creates the Gateway for this servlet and sets up the Java class
	 * filter from the context init parameter.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		gateway = new Gateway(config);
		Logger logger = gateway.getConfig().getLogger();
		isDebug = logger.isDebug();
		
		// Reads the context-wide init parameter, not a servlet one; the checker registers itself,
		// so the reference is not kept.
		new ClassChecker(config.getServletContext().getInitParameter("bririria.java.class.filter"), logger);
	}

	/**
	 * All requests are routed to the Gateway, and the AMF response
	 * or a redirect is written back to the client.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
	{
		try {
			Gateway.setThreadLocalObjects(req, new FlashResponseWrapper(res), getServletConfig());
			ActionContext context = new ActionContext();
			context.setHttpRequest(req);
			context.setHttpResponse(res);
			context.setServlet(this);
			if (isDebug) logDebug(req);
			context = gateway.invoke(context);
			// status 2 means the request is to be redirected
			if (context.getStatus() != 2)
			{
				ByteArrayOutputStream outBuffer = context.getBinaryResponse();
				res.setContentType("application/x-amf");
				// The length comes from the already buffered bytes, so it is set before any body
				// output.
				res.setContentLength(outBuffer.size());
				outBuffer.writeTo(res.getOutputStream());
				res.flushBuffer();
			}
			else
			{
				String redirect = gateway.getConfig().getRedirectURL();
				if (redirect == null)
					return;
				try
				{
					// The {context.root} placeholder becomes the web app's context path; an empty
					// result sends no redirect.
					redirect = StringUtils.substitute(redirect, "{context.root}", req.getContextPath());
					if (redirect.length() > 0)
						res.sendRedirect(redirect);
				}
				catch (IllegalStateException ignore)
				{
					 // sendRedirect throws this once the response is committed; the request then
					 // just ends.
					 return;
				}
			}
		}
		catch (Throwable e) {
			gateway.getLogger().logError(e.getMessage(), e);
		}
		finally {
			// Runs on every exit path, including the early returns, so a reused container thread
			// keeps none of this request's objects.
			Gateway.setThreadLocalObjects(null, null, null);
		}
	}

	private void logDebug(HttpServletRequest req)
	{
		try {
			StringBuffer message = new StringBuffer("Request sent to ");
			message.append(req.getRequestURL().toString());
			message.append(" from ").append(req.getRemoteAddr());
			message.append(" received at ");
			Date now = new Date(System.currentTimeMillis());
			// A new formatter per call, because SimpleDateFormat is not thread-safe and requests
			// run concurrently.
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS yyyy-MM-dd ");
			message.append(dateFormat.format(now));
			gateway.getLogger().logDebug(message.toString());
		}
		catch (Throwable ignore) {}
	}
}
