package bririria.debug;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain HashMap so it is sent as a map. Defaults are set only when absent, so keys from a copied
 * map are kept.
 */
public class DebugEvent extends HashMap implements DebugConstants
{
    /**
     * Easy wrapper to construct Time and Date using system time.
     */
    public DebugEvent(Map event)
    {
        super(event);
        init();
    }

    /**
     * Easy wrapper to construct Time and Date using system time.
     */

    public DebugEvent()
    {
        init();
    }

    private void init()
    {
        if (get("Source") == null)
            put("Source", "Server");

        if (get("EventType") == null)
            put("EventType", "DebugEvent");

        setDate(new Date());
    }

    /**
     * Never overwrites an existing Date or Time. Null means now. Time is the same instant in epoch
     * milliseconds.
     */
    public void setDate(Date dt)
    {
        if (dt == null)
            dt = new Date();
        if (get("Date") == null)
            put("Date", dt);
        if (get("Time") == null)
            put("Time", new Long(dt.getTime()));
    }

}
