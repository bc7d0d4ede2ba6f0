package bririria.debug;

import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.action.ActionContext;
import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.io.ASObject;
import bririria.sql.PageableResultSet;
import bririria.sql.PagedResultSet;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects debug events for one AMF request and inserts them into the response as extra bodies.
 * Events are grouped per remote call. State is per request, so startRequest must run before the
 * other hooks.
 */
public class DebugContext implements DebugConstants, GatewayConstants
{
    public void startRequest(ActionContext context)
    {
        // Read the message header to determine if debugging is enabled
        ActionMessage inputMessage = context.getRequestMessage();
        // Debugging starts only if the request carries a header named exactly amf_server_debug.
        MessageHeader debugHeader = getDebugHeader(inputMessage);

        if (debugHeader != null)
        {
            m_Context = context;
            // initDebug must run first: checkForRecordSetBodies reads m_Config and may clear
            // m_Debug, which initDebug has just set.
            initDebug(debugHeader);
            checkForRecordSetBodies(inputMessage);

            if (m_Debug)
            {
                if (m_Config.showHttpHeaders())
                    addEvent(new HttpRequestHeaderEvent(m_Context.getHttpRequest()));

                if (m_Config.showAmfHeaders())
                    addEvent(new AmfRequestHeaderEvent(inputMessage));
            }
        }
    }

    public void startMethodCall()
    {
        if (m_Debug)
        {
            MessageBody body = m_Context.getRequestMessageBody();
            // The decision is stored in m_DebugThisCall so endMethodCall, passing null, applies
            // the same decision to the response.
            if (showCallEvents(body))
            {
                if (m_Config.showAmf())
                    addEvent(new AmfMethodCallEvent(body));

                // Set the response URI for later
                m_ResponseURI = body.getResponseURI();
            }
        }
    }

    public void endMethodCall()
    {
        if (m_Debug)
        {
            MessageBody responseMessageBody = m_Context.getResponseMessageBody();

            // Errors always flush the collected events, even for a recordset call whose other
            // events are suppressed.
            if (responseMessageBody.getData() instanceof GatewayException)
            {
                if (m_Config.showError())
                    addEvent(new AmfMethodStatusEvent(responseMessageBody));

                addMethodEvents();
            }
            else
            {
                if (showCallEvents(null))
                {
                    if (m_Config.showAmf())
                        addEvent(new AmfMethodResponseCallEvent(responseMessageBody));

                    addMethodEvents();
                }
            }
        }
    }

    public void endRequest()
    {
        if (m_Debug)
        {
            if (m_Config.showAmfHeaders())
                addEvent(new AmfResponseHeaderEvent(m_Context.getResponseMessage()));

            // Flushes events still pending from the last call before inserting all debug bodies.
            addEventsToMessage();
            m_Context = null;
        }
    }

    public void trace(Object traceInfo)
    {
        if (m_Debug && m_Config.showTrace())
            addEvent(new TraceEvent(traceInfo));
    }

    public boolean getShowDebug()
    {
        return m_Debug;
    }

    public boolean getShowDebugFlag(String flagName)
    {
        if (m_Debug)
            return m_Config.show(flagName);
        return false;
    }

    public void addEventRaw(DebugEvent event)
    {
        if (m_Debug)
            addEvent(event);
    }

    public void informColdFusionDebugDisabled()
    {
        if (m_Debug && m_Config.show("coldfusion"))
            addEvent(new DebugInformation("CF_DEBUG_DISABLED"));
    }

    public void error(String message)
    {
        if (m_Debug && m_Config.showError())
            addEvent(new DebugError(message));
    }

    public void error(Object obj)
    {
        if (m_Debug && m_Config.showError())
            addEvent(new DebugError(obj));
    }

    public void error(Object obj, String message)
    {
        if (m_Debug && m_Config.showError())
            addEvent(new DebugError(obj, message));
    }

    public int getMaxArray()
    {
        return m_MaxArray;
    }

    public int getMaxEvents()
    {
        return m_MaxEvents;
    }

    // Non-public members
    private boolean m_Debug = false;
    /**
     * Stays true until showCallEvents sees a call body.
     */
    private boolean m_DebugThisCall = true;
    private DebugConfig m_Config = null;
    private int m_MaxEvents = 0;
    private int m_EventCount = 0;
    private int m_MaxArray = 0;
    private String m_ResponseURI = null;
    private ActionContext m_Context = null;
    private ArrayList	m_Events = null;
    private ArrayList	m_Bodies  = null;
    /**
     * Identity map: distinct but equal objects are cleaned separately, and cycles are found by
     * reference.
     */
    private Map m_CleanReferences = null;

    /**
     * A little helper class
     */
    class NumberedEntry
    {
        public NumberedEntry(int entryNumber, Object obj)
        {
            m_Number = entryNumber;
            m_Object = obj;
        }

        public int getNumber()
        {
            return m_Number;
        }

        public Object getObject()
        {
            return m_Object;
        }

        private int m_Number;
        private Object m_Object;
    }

    /**
     * Initialize debugging
     *
     * @param debugHeader MessageHeader containing debugging info
     */
    private void initDebug(MessageHeader debugHeader)
    {
        m_Events = new ArrayList();
        m_Bodies = new ArrayList();
        m_CleanReferences = new IdentityHashMap();
        m_Config  = new DebugConfig();

        if (debugHeader.getData() instanceof HashMap)
        {
            m_Config.read((HashMap)debugHeader.getData());
            // An empty flag name is used as the master switch for the whole request.
            m_Debug = m_Config.show("");
            m_MaxEvents = m_Config.getMaxEvents();
            m_MaxArray = m_Config.getMaxArray();
            // The event limit counts across every call in the request, not per call.
            m_EventCount = 0;
        }
        else
        {
            // Invalid Header
            error("INVALID_HEADER");
        }
    }

    /**
     * Determine whether to add debug events for a remote call
     *
     * @param inputCallBody  remote call input object
     * @return boolean true if debugging should occurr.
     */
    private boolean showCallEvents(MessageBody inputCallBody)
    {
        if (inputCallBody != null)
        {
            boolean isRS = isRecordSetCall(inputCallBody);
            // False only when the call targets PageableResultSet and recordset display is off.
            return m_DebugThisCall = !isRS || (isRS &&  m_Config.showRecordset());
        }

        return m_DebugThisCall;
    }

    /**
     * Determine whether to add event logging for RecordSet calls
     *
     * @param inputMessage  remote call input object
     */
    private void checkForRecordSetBodies(ActionMessage inputMessage)
    {
        // A message with no bodies counts as all recordset calls, so debugging turns off unless
        // recordsets are shown.
        boolean onlyRecordSetBodies = true;

        for (int i = 0; i < inputMessage.getBodyCount(); i++)
            onlyRecordSetBodies = onlyRecordSetBodies & isRecordSetCall(inputMessage.getBody(i));

        if (onlyRecordSetBodies && !m_Config.showRecordset())
            m_Debug = false;
    }

    /**
     * Returns true if a remote call is targeting a pageable recordset
     *
     * @param body  remote call input object
     * @return boolean  true if we are calling PageableResultSet
     */
    private boolean isRecordSetCall(MessageBody body)
    {
        // Matches the name anywhere in the target URI, case-sensitively.
        return (body.getTargetURI().lastIndexOf("PageableResultSet") != -1);
    }

    /**
     * Retrieve the debugging register message header
     *
     * @param inputMessage  input object containing message headers
     * @return MessageHeader  debugging message header
     */
    private MessageHeader getDebugHeader(ActionMessage inputMessage)
    {
        MessageHeader header;

        ArrayList headers = inputMessage.getHeaders();
        if (headers != null && !headers.isEmpty())
        {
            for (int i = 0; i < headers.size(); i++)
            {
                header = (MessageHeader)headers.get(i);
                if (header != null)
                {
                    // The first header with this exact, case-sensitive name is used. Null entries
                    // are skipped.
                    if (header.getName().compareTo("amf_server_debug") == 0)
                    {
                        return header;
                    }
                }
            }
        }
        // Not found
        return null;
    }

    /**
     * Add the debug events created during the current remote call to
     * the bodies array
     *
     */
    private void addMethodEvents()
    {
        if (!m_Events.isEmpty())
        {
            ArrayList callparams = new ArrayList();
            callparams.add(m_Events);
            // The whole event list becomes the single parameter of a body sent to responseURI +
            // "/onDebugEvents". For example, "/1" becomes "/1/onDebugEvents". A new list follows
            // so later events don't change this body.
            m_Bodies.add(new NumberedEntry(m_Context.getMessageNumber(),
                new MessageBody(m_ResponseURI+"/onDebugEvents",
                  "",
                  callparams)));

            // Initialize a new array of events in preparation for collecting events for the next
            // remote call
            m_Events = new ArrayList();
        }
    }

    /**
     * Add the debug events collected during this call to the response message
     *
     */
    private void addEventsToMessage()
    {
        addMethodEvents();

        // Add all the message bodies back into the message
        if (!m_Bodies.isEmpty())
        {
            try
            {
                ActionMessage message = m_Context.getResponseMessage();

                for (int i = 0; i < m_Bodies.size(); i++)
                {
                    NumberedEntry entry = (NumberedEntry) m_Bodies.get(i);
                    // Each earlier insert takes one slot, hence + i. For example, entries numbered
                    // 0 and 1 go to positions 0 and 2. This relies on m_Bodies being in ascending
                    // call order.
                    message.insertBody(entry.getNumber() + i, (MessageBody) entry.getObject());
                }
            }
            catch (Throwable t)
            {
                // Release memory even if we are forced to error out
                m_Bodies = null;
                return;
            }

            // Release memory
            m_Bodies = null;
        }
    }

    /**
     * Add a debugging event to the list of events
     * to be collected for the current remote call
     *
     * @param event the debugging event to add to the list
     */
    private void addEvent(DebugEvent event)
    {
        // Events 1 to max are kept and event max+1 becomes the OVER_EVENT_LIMIT marker. Later
        // events are dropped. With max 0, only the marker appears.
        m_EventCount++;
        if (m_EventCount < getMaxEvents() + 1)
            // The following will clean the object...
            m_Events.add(cleanObject(event));
        else if (m_EventCount == getMaxEvents() + 1)
            m_Events.add(new DebugInformation("OVER_EVENT_LIMIT"));
    }

    /**
     * Creates a clone version of an object that does not contain any
     * circutlar references.
     *
     * @param obj  an object stored in the output byte stream that needs cleaning.
     * @return     an equivalent object without any references causing circularity.
     */
    private Object cleanObject(Object obj)
    {
        // Don't clean null objects!
        Object newobj = obj;

        // Don't even bother checking un-initialized references
        if (obj != null)
        {
            // First check to see if we have already cleaned this object.
            if (m_CleanReferences.containsKey(obj))
                // Use the already clean object ref
                newobj = m_CleanReferences.get(obj);
            else
            {
                // Registered while its contents are cleaned, so a circular reference to it becomes null
                m_CleanReferences.put(obj, null);
                try
                {
                    // Try to use the largest, most appropriate replacement type
                    if (obj.getClass().isArray())
                    {
                        // Primitive elements can't form cycles, so they only need truncating.
                        if (obj.getClass().getComponentType().isPrimitive())
                            newobj = cleanPrimitiveArray(obj);
                        else
                            newobj = cleanObjectArray((Object[])obj);
                    }
                    else if (obj instanceof PageableResultSet || obj instanceof ResultSet)
                    {
                        // This handles debugging RecordSet and Record object going to the client
                        newobj = cleanResultSet(obj);
                    }
                    else if (obj instanceof ASObject || obj instanceof Map)
                    {
                        // ASObject is handled as a Map as well
                        newobj = cleanMap((Map) obj);
                    }
                    else if (obj instanceof Collection)
                    {
                        newobj = cleanCollection((Collection) obj);
                    }
                    else if (obj instanceof Dictionary)
                    {
                        // Hashtable is caught by the Map branch above. Only other Dictionary types
                        // reach here.
                        newobj = cleanDictionary((Dictionary) obj);
                    }
                }
                catch (Throwable t)
                {
                    // The failure replaces the value in the output instead of aborting the whole
                    // event.
                    Map m = new HashMap();
                    m.put("ERROR_CLEANING_OBJECT", t);
                    newobj = m;
                }

                // Don't put obj refs in the table that we didnt create!
                if (newobj !=  obj)
                    m_CleanReferences.put(obj, newobj);
                else
                    m_CleanReferences.remove(obj);
            }
        }

        return newobj;
    }

    /**
     * Replaces a primitive array for debugging.  If the array is longer than  maxArray set by debugging
     * window it is replaced with an ArrayList that is equal to the active length of the array
     *
     * @param values  an primitive array
     * @return      a clean ArrayList or the original primitive array if its less than m_MaxArray
     */
    private Object cleanPrimitiveArray(Object values)
    {
        // Prepare for the worst
        if (Array.getLength(values) > getMaxArray())
        {
            ArrayList arnew = new ArrayList();
            for (int i = 0; i < getMaxArray(); i++)
                arnew.add(Array.get(values, i));
            arnew.add("OVER_ARRAY_LIMIT");
            return arnew;
        }

        return values;
    }

    /**
     * Replaces a object array with an ArrayList for debugging.
     *
     * @param values  an object array
     * @return      a clean ArrayList
     */
    private Object cleanObjectArray(Object[] values)
    {
        ArrayList arnew = new ArrayList();
        int i = 0;
        // Always returns a list, even when nothing is truncated.
        while (i < values.length && i < getMaxArray() )
        {
            arnew.add(cleanObject(values[i]));
            i++;
        }

        // Mark the list as truncated if elements were left out
        if (i < values.length)
            arnew.add("OVER_ARRAY_LIMIT");
        return arnew;
    }

    /**
     * Converts a PageableResultSet or ResultSet to a pageable data structure.
     *
     * @param obj PageableResultSet or ResultSet
     * @return    a clean Map structure
     */
    private Object cleanResultSet(Object obj) throws Throwable
    {
        // Builds the serverInfo map that the client reads as a recordset. Failures propagate to
        // cleanObject's catch.
        HashMap serverInfo = new HashMap();
        PageableResultSet prs = null;

        if (obj instanceof PageableResultSet)
        {
            prs = (PageableResultSet)obj;
            // id
            serverInfo.put("id", prs.getID());
        }
        else
        {
            ResultSet resultSet = (ResultSet)obj;
             // Wrap the ResultSet in a pageable result set
            prs = new PagedResultSet(resultSet, HUGE_PAGE_SIZE);
            serverInfo.put("id", null);
        }

        // CleanMap to deal with row values that may contain objects with circular references
        int nMax = prs.getInitialDownloadCount();

        // If the initial download size is larger than the OVER LIMIT THRESHOLD
        // Copy only the OVER LIMIT THRESHOLD plus one record
        if (nMax > getMaxArray())
            nMax = getMaxArray() + 1;

        Map pageInfo = (Map)cleanMap(prs.getRecords(1, nMax));
        // totalCount
        serverInfo.put("totalCount", new Double(prs.getRowCount()));
        // initialData
        serverInfo.put("initialData", pageInfo.get("Page"));
        // cursor
        serverInfo.put("cursor", pageInfo.get("Cursor"));
        // service name
        serverInfo.put("serviceName", prs.getServiceName());
        // columnNames
        serverInfo.put("columnNames", prs.getColumnNames());
        // version
        serverInfo.put("version", new Double(1));

        Map result = new HashMap();
        result.put("serverInfo", serverInfo);

        return result;
    }

    /**
     * Replaces a collection with an ArrayList for debugging.  Limits size of array to the set
     * maximum array size.
     *
     * @param c  collection containing references to other objects
     * @return      a clean ArrayList
     */
    private Object cleanCollection(Collection c)
    {
        ArrayList arnew = new ArrayList();
        Iterator it = c.iterator();

        int i;
        // The marker is added only if elements remain after max have been copied.
        for (i = 0; it.hasNext() && i < getMaxArray(); i++)
            arnew.add(cleanObject(it.next()));

        // Mark the list as truncated if elements were left out
        if (it.hasNext())
            arnew.add("OVER_ARRAY_LIMIT");

        return arnew;
    }

    /**
     * Replaces a map with another map for debugging.  The map is cleaned of its potential circtural references
     *
     * @param m  a Map
     * @return    a clean Map
     */
    private Object cleanMap(Map m)
    {
        Map newmap = new HashMap();
        Iterator it = m.keySet().iterator();

        while (it.hasNext())
        {
            Object key =  it.next();
            // Only values are cleaned. Keys are copied as they are, and order is not kept.
            newmap.put(key, cleanObject(m.get(key)));
        }
        return newmap;
    }

    /**
     * Replaces a Dictionary with a map for debugging.
     *
     * @param d  a Dictionary
     * @return   a clean Map
     */
    private Object cleanDictionary(Dictionary d)
    {
        Map newdic = new HashMap();
        for (Enumeration keys = d.keys() ; keys.hasMoreElements() ;)
        {
            Object key = keys.nextElement();
            // Same as cleanMap: keys are kept and values are cleaned.
            newdic.put(key,cleanObject(d.get(key)));
        }
        return newdic;
    }
}
