/*
 * Builds error debug events: each constructor marks the event type as Error, then stores a
 * message, an offending object, or both.
 */
package bririria.debug;

class DebugError extends DebugEvent
{
    DebugError(String message)
    {
        put("EventType", "Error");
        put("Message", message);
    }

    DebugError(Object obj)
    {
        put("EventType", "Error");
        put("Data", obj);
    }

    DebugError(Object obj, String message)
    {
        put("EventType", "Error");
        put("Data", obj);
        put("Message", message);
    }

}
