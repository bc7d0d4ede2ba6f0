// Stand-in for ColdFusion's service factory (coldfusion.server.ServiceFactory), which gives the server's services.
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

/**
 * Gives the runtime service.
 */
public class ServiceFactory
{
	private static final RuntimeServiceImpl runtimeService = new RuntimeServiceImpl();

	public static RuntimeServiceImpl getRuntimeService()
	{
		return runtimeService;
	}
}
