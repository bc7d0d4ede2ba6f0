package bririria;

import bririria.action.ActionContext;
import bririria.config.GatewayConfiguration;
import bririria.filter.AdapterFilter;
import bririria.filter.BatchProcessFilter;
import bririria.filter.DebugFilter;
import bririria.filter.EnvelopeFilter;
import bririria.filter.ErrorFilter;
import bririria.filter.GatewayFilter;
import bririria.filter.LicenseFilter;
import bririria.filter.LogFilter;
import bririria.filter.MessageSecurityFilter;
import bririria.filter.PacketSecurityFilter;
import bririria.filter.SerializationFilter;
import bririria.filter.ServiceNameFilter;
import bririria.log.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the configuration, builds the filter chain and passes each request through it.
 */
public class Gateway
{
	/**
	 * One value per thread, set and cleared together by setThreadLocalObjects; a pooled thread
	 * keeps the last values until they are cleared.
	 */
	private static ThreadLocal threadRequest = new ThreadLocal();
	private static ThreadLocal threadResponse = new ThreadLocal();
	private static ThreadLocal threadServletConfig = new ThreadLocal();

	private GatewayConfiguration config;
	private String serverPlatform;
	private GatewayFilter filterChain;
	private ErrorFilter errorFilter;

	/**
	 * The platform is the server info up to its first "/", so "Apache Tomcat/9.0.98" gives
	 * "Apache Tomcat" and "JRun/4.0" gives "JRun".
	 */
	public Gateway(ServletConfig servletConfig)
	{
		String serverInfo = servletConfig.getServletContext().getServerInfo();
		int slash = serverInfo.indexOf('/');
		// Without a slash the whole server info is the platform.
		serverPlatform = slash == -1 ? serverInfo : serverInfo.substring(0, slash);
		config = new GatewayConfiguration(servletConfig, serverPlatform, serverInfo);

		// Kept in a field as well as in the chain, so invoke can hand it anything that escapes the
		// chain.
		errorFilter = new ErrorFilter(this);
		// The array order is the order every request passes through the filters.
		GatewayFilter[] filters = {
			new SerializationFilter(this),
			new LicenseFilter(this),
			new DebugFilter(this),
			new PacketSecurityFilter(this),
			new BatchProcessFilter(this),
			new LogFilter(this),
			errorFilter,
			new EnvelopeFilter(this),
			new ServiceNameFilter(this),
			new MessageSecurityFilter(this),
			new AdapterFilter(this)
		};
		// Each filter's next is the one after it. The loop stops one short, so the last filter,
		// AdapterFilter, gets no next here.
		for (int i = 0; i < filters.length - 1; i++)
			filters[i].setNext(filters[i + 1]);
		filterChain = filters[0];
	}

	/**
	 * Runs the filter chain; what escapes it is kept as the context's error and sets its status.
	 */
	public ActionContext invoke(ActionContext context)
	{
		try
		{
			context = filterChain.invoke(context);
		}
		catch (Throwable t)
		{
			// When the chain throws, context is still the argument, since the assignment above
			// never happened. Errors are caught as well as exceptions.
			context.setError(t);
			errorFilter.handleError(context);
		}
		return context;
	}

	public GatewayConfiguration getConfig()
	{
		return config;
	}

	public Logger getLogger()
	{
		return config.getLogger();
	}

	public String getServerPlatform()
	{
		return serverPlatform;
	}

	/**
	 * Keeps the objects of the request being served on this thread; null clears them.
	 */
	public static void setThreadLocalObjects(HttpServletRequest request, HttpServletResponse response, ServletConfig servletConfig)
	{
		threadRequest.set(request);
		threadResponse.set(response);
		threadServletConfig.set(servletConfig);
	}
}
