/*
 * Writes log messages to the console when the inherited level allows; errors go to standard error
 * with a stack trace.
 */
package bririria.log;

public class DefaultLogger extends Logger{

	public DefaultLogger(){
		// Only logError prints until setLevel raises the level.
		level = LOG_LEVEL_ERROR;
	}
	
	public void logInfo(String message) {
		if(level >= LOG_LEVEL_INFO){
			System.out.println(message);
		}
		
	}

	public void logWarning(String message) {
		if(level >= LOG_LEVEL_WARNING){
			System.out.println(message);
		}
	}

	public void logDebug(String message) {
		if(level >= LOG_LEVEL_DEBUG){
			System.out.println(message);
		}
	}

	public void logError(String message, Throwable t) {
		if(level >= LOG_LEVEL_ERROR){
			System.err.println(message);
			t.printStackTrace();
		}
	}

}
