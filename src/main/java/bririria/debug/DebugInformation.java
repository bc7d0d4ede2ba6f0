/*
 * Builds an Information event that carries one message string.
 */
package bririria.debug;

class DebugInformation extends DebugEvent
{
    DebugInformation(String message)
    {
        put("EventType", "Information");
        put("Message", message);
    }
}
