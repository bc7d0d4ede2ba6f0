/*
 * Base for the loggers, holding a numeric level and shared constants ordered none < error <
 * warning < info < debug; a message prints when the level is at least its constant.
 */
package bririria.log;

abstract public class Logger {
	

	static public short LOG_LEVEL_ERROR, LOG_LEVEL_WARNING, LOG_LEVEL_INFO, LOG_LEVEL_DEBUG, LOG_LEVEL_NONE;
	static{
		LOG_LEVEL_ERROR = 0;
		LOG_LEVEL_WARNING = 1;
		LOG_LEVEL_INFO = 2;
		LOG_LEVEL_DEBUG = 3;
		// At -1, every >= check in a subclass fails, so nothing is logged.
		LOG_LEVEL_NONE = -1;
	}
	protected short level;
	
	abstract public void logInfo(String message);
	abstract public void logDebug(String message);
	abstract public void logError(String message, Throwable t);
	abstract public void logWarning(String message);
	
	public boolean isDebug(){
		return level>=LOG_LEVEL_DEBUG;
	}
	
	public boolean isInfo(){
		return level>=LOG_LEVEL_INFO;
	}
	

	public void setLevel(String levelName){
		short lvl;
		if(levelName==null){
			levelName="error";
		}
		levelName=levelName.trim().toLowerCase();//be forgiving about the case 
		// Only the first letter counts, so "warn" and "wobble" both mean warning; a null or blank
		// name becomes error.
		char c = levelName.length() > 0 ? levelName.charAt(0) : 'e';
		switch(c){
			case 'n':
			lvl = LOG_LEVEL_NONE;
			break;
			case 'e':
			lvl = LOG_LEVEL_ERROR;
			break;
			case 'w':
			lvl = LOG_LEVEL_WARNING;
			break;
			case 'i':
			lvl = LOG_LEVEL_INFO;
			break;
			case 'd':
			lvl = LOG_LEVEL_DEBUG;
			break;
			default:
			//unknown level names fall back to error level
			lvl = LOG_LEVEL_ERROR;
			break;
		}
		this.level = lvl; 
	}
}
