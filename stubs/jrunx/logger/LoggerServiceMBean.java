// Stand-in for JRun's logger service interface (jrunx.logger.LoggerServiceMBean).
package jrunx.logger;

/**
 * Logs messages at the four levels the gateway uses.
 */
public interface LoggerServiceMBean
{
	public void logInfo(String message);

	public void logDebug(String message);

	public void logWarning(String message);

	public void logError(String message, Throwable t);
}
