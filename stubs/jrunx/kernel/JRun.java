// Stand-in for JRun's kernel (jrunx.kernel.JRun): the server's MBeanServer and logger.
// server is the JVM's platform MBeanServer; logger prints each message with its level to standard output.
package jrunx.kernel;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

import jrunx.logger.LoggerServiceMBean;

/**
 * The server's MBeanServer and logger.
 */
public class JRun
{
	public static MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	public static LoggerServiceMBean logger = new LoggerServiceMBean()
	{
		public void logInfo(String message)
		{
			System.out.println("Info: " + message);
		}

		public void logDebug(String message)
		{
			System.out.println("Debug: " + message);
		}

		public void logWarning(String message)
		{
			System.out.println("Warning: " + message);
		}

		public void logError(String message, Throwable t)
		{
			System.out.println("Error: " + message);
			if (t != null)
			{
				t.printStackTrace(System.out);
			}
		}
	};
}
