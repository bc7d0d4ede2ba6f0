/*
 * Forwards each of the four log calls to the JRun kernel's static logger, cast to
 * LoggerServiceMBean; unlike the console logger, the inherited level is never checked.
 */
package bririria.log;

import jrunx.kernel.JRun;
import jrunx.logger.LoggerServiceMBean;

public class JRunLogger extends Logger{

	public void logInfo(String message) {
		((LoggerServiceMBean)JRun.logger).logInfo(message);

	}

	public void logDebug(String message) {
		((LoggerServiceMBean)JRun.logger).logDebug(message);

	}

	public void logError(String message, Throwable t) {
		((LoggerServiceMBean)JRun.logger).logError(message, t);

	}

	public void logWarning(String message) {
		((LoggerServiceMBean)JRun.logger).logWarning(message);

	}

}
