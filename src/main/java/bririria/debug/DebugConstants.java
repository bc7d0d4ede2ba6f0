/*
 * Shared names and limits for server debugging: flag names and numeric keys read by the debug
 * configuration, entry keys and event-type values stored in debug events, and other labels.
 * Classes that implement the interface, as the debug configuration does, use these names
 * unqualified.
 */
package bririria.debug;

public interface DebugConstants
{
	public static final String SERVERDEBUG_FLAG = "amf_server_debug";

	public static final String ERROR_INVALIDHEADER = "INVALID_HEADER";

	public static final String ERROR_CLEANINGOBJECTS = "ERROR_CLEANING_OBJECT";

	public static final String MESSAGE_OVEREVENTLIMIT = "OVER_EVENT_LIMIT";

	public static final String MESSAGE_OVERARRAYLIMIT = "OVER_ARRAY_LIMIT";

	//message sent to client if CF debugging disabled
	public static final String MESSAGE_CF_DEBUG_DISABLED = "CF_DEBUG_DISABLED";

	//end paths for gateway responses to client
	public static final String RESPONSE_METHOD = "/onDebugEvents";

	/**
	 * Config-map key for the event cap; the configuration uses it only when it holds a non-NaN
	 * Double, truncated to int (40.9 gives 40), and otherwise falls back to 25.
	 */
	public static final String MAX_EVENTS_NAME = "m_maxevents";

	//default maximum number of events to show up to
	public static final int DEFAULT_MAX_EVENTS = 25;

	/**
	 * Config-map key for the array cap, read the same way, with 10 as the fallback.
	 */
	public static final String MAX_ARRAY_NAME = "m_maxarray";

	//default maximum number of list elements to show up to
	public static final int DEFAULT_MAX_ARRAY = 10;

	//names of config flags
	public static final String DEFAULT_FLAG = "m_debug";

	/**
	 * Flag names may be dotted paths: the configuration splits at the first dot and descends into
	 * a nested map, and a flag mapped to a map is judged by that map's m_debug entry, so {amf:
	 * {m_debug: true}} makes the AMF check true.
	 */
	public static final String TRACE_FLAG = "trace";

	public static final String ERROR_FLAG = "error";

	public static final String HTTPHEADERS_FLAG = "httpheaders";

	public static final String AMF_FLAG = "amf";

	public static final String AMFHEADERS_FLAG = "amfheaders";

	public static final String RECORDSET_FLAG = "recordset";

	public static final String COLDFUSION_FLAG = "coldfusion";

	//names of event data in debug event
	public static final String SOURCE = "Source";

	/**
	 * Each event class puts this key, and subclasses put it again after their base constructor has
	 * run.
	 */
	public static final String EVENTTYPE = "EventType";

	public static final String DATE = "Date";

	public static final String TIME = "Time";

	public static final String DATA = "Data";

	public static final String MESSAGE = "Message";

	public static final String DEBUGERROR = "Error";

	public static final String DEBUGINFORMATION = "Information";

	public static final String METHOD = "Method";

	public static final String LINENO = "LineNo";

	public static final String TRACE = "Trace";

	public static final String METHODNAME = "MethodName";

	public static final String RESPONSEURI = "ResponseURI";

	public static final String PARAMETERS = "Parameters";

	public static final String HTTPHEADERS = "HttpHeaders";

	/**
	 * Used both as the key for the header map and as the event type of plain header events.
	 */
	public static final String HEADERS = "AmfHeaders";

	public static final String DEBUGEVENT = "DebugEvent";

	//event types of debug events
	public static final String HTTPREQUESTHEADERS = "HttpRequestHeaders";

	public static final String REQUESTHEADERS = "AmfRequestHeaders";

	public static final String RESPONSEHEADERS = "AmfResponseHeaders";

	public static final String METHODCALL = "AmfMethodCall";

	public static final String RESPONSECALL = "AmfResponseCall";

	public static final String STATUSCALL = "AmfStatusCall";

	//other debug strings
	public static final String SERVER = "Server";

	public static final String EMPTY = "";
	
	public static final String NOTALLOWED = "HEADER_ENUMERATION_NOT_ALLOWED";
	
	/**
	 * Integer.MAX_VALUE, so no int count can exceed a page of this size.
	 */
	public static final int HUGE_PAGE_SIZE = Integer.MAX_VALUE;
	
	public static final String TOTAL_COUNT = "totalCount";
	
	public static final String COLUMN_NAMES = "columnNames";
	
	public static final String INITIAL_DATA = "initialData";
	
	public static final String SERVICE_NAME = "serviceName";
	
	public static final String SERVER_INFO = "serverInfo";
	
	public static final String VERSION = "version";
	
	public static final String CURSOR = "cursor";
	
	public static final String PAGE = "page";
	
	public static final String ID = "id";
	
}
