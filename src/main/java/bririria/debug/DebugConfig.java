package bririria.debug;

import java.util.HashMap;

/**
 * Denotes a structure that provides information used for determining
 * what debug information should be sent to the Flash Player.
 * 
 */

class DebugConfig implements DebugConstants
{
	private HashMap m_ConfigFlagMap;

	/**
	 * Constructs an empty DebugConfig object.
	 */
	public DebugConfig() {
		// With a null map every show check is false and every limit falls back to its default.
		m_ConfigFlagMap = null;
	}
	
	/**
	 * Constructs a DebugConfig object with a given HashMap configuration map.
	 * @param serverConfig The configuration object for debugging.
	 */
	public DebugConfig(HashMap serverConfig) {
		read(serverConfig);
	}
	
	/**
	 * Reads the mapping of the configuration information from the HashMap.
	 * @param serverConfig The configuration object for debugging.
	 */
	public void read(HashMap serverConfig) {
		m_ConfigFlagMap = serverConfig;
	}
	
	/**
	 * Determines if the server should send debugging information to the client.
	 * @param showName The name of the condition to check.
	 * @return True if content and debug information should be sent.
	 */
	public boolean show(String showName) {
		return show(m_ConfigFlagMap, showName);	
	}

	/**
	 * Determines if the server should send trace debugging information to the client.
	 * @return True if trace debug information should be sent.
	 */
	public boolean showTrace() {
		return show(TRACE_FLAG);	
	}

	/**
	 * Determines if the server should send error debugging information to the client.
	 * @return True if error debug information should be sent.
	 */
	public boolean showError() {
		return show(ERROR_FLAG);	
	}

	/**
	 * Determines if the server should send HTTP debugging information to the client.
	 * @return True if HTTP debug information should be sent.
	 */
	public boolean showHttpHeaders() {
		return show(HTTPHEADERS_FLAG);	
	}

	/**
	 * Determines if the server should send AMF body debugging information to the client.
	 * @return True if AMF debug information should be sent.
	 */
	public boolean showAmf() {
		return show(AMF_FLAG);	
	}

	/**
	 * Determines if the server should send AMF header debugging information to the client.
	 * @return True if AMF header debug information should be sent.
	 */
	public boolean showAmfHeaders() {
		return show(AMFHEADERS_FLAG);	
	}

	/**
	 * Determines if the server should send recordset debugging information to the client.
	 * @return True if recordset debug information should be sent.
	 */
	public boolean showRecordset() {
		return show(RECORDSET_FLAG);	
	}

	/**
	 * Gets the maximum number of debug events allowed in a debug response.
	 * @return The maximum number of debug events.
	 */
	public int getMaxEvents() {
		return getInt(m_ConfigFlagMap, MAX_EVENTS_NAME, DEFAULT_MAX_EVENTS);
	}	
	
	/**
	 * Gets the maximum number of array elements for objects in a debug response.
	 * @return The maximum number of array elements.
	 */
	public int getMaxArray() {
		return getInt(m_ConfigFlagMap, MAX_ARRAY_NAME, DEFAULT_MAX_ARRAY);
	}	
	
	/**
	 * Resolves a dotted name level by level. For example, "amf.x" requires map["amf"] to be a
	 * HashMap and then checks "x" in it. A name whose value is itself a map is decided by that
	 * map's "m_debug" entry. A missing key, or a value that is neither Boolean nor HashMap, gives
	 * false.
	 */
	private boolean show(HashMap map, String showName) {
		if (map == null || showName == null)
			return false;
		// An empty name means the default flag. This is how a nested map reached through EMPTY is
		// resolved.
		if (showName.length() == 0)
			showName = DEFAULT_FLAG;
		int i = showName.indexOf(".");
		if (i == -1) {
			Object val = map.get(showName);
			if (val instanceof Boolean)
				return val != null && ((Boolean)val).booleanValue();
			else if (val instanceof HashMap) {
				return show((HashMap)val, EMPTY);
			}
		}
		else {
			String levelName = showName.substring(0,i);
			String nextName = showName.substring(i+1);
			Object val = map.get(levelName);
			if (val instanceof HashMap) {
				return show((HashMap)val, nextName);
			}
		}
		return false;
	}
	
	private int getInt(HashMap map, String valName, int defaultVal) {
		Object val = map != null ? map.get(valName) : null;
		// Only Double values count, so an Integer falls back to the default. The fraction is
		// truncated: 12.9 gives 12.
		if (val instanceof Double && !Double.isNaN(((Double)val).doubleValue())) {
			return ((Double)val).intValue();
		}
		return defaultVal;
	}
}
