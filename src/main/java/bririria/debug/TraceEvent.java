package bririria.debug;

class TraceEvent extends LineNoEvent
{
    /**
     * Create a trace event
     *
     * @param traceObject user specified object to trace
     */
    public TraceEvent(Object traceObject)
	{
		// Level 0 would be this constructor. Level 3 is three callers above it.
		super(3);
		put("EventType", "Trace");
        put("Trace", traceObject);
	}

	public TraceEvent(Object traceObject, int nStackLevel)
	{
		// Level 0 reports this constructor itself.
		super(nStackLevel);
		put("EventType", "Trace");
        put("Trace", traceObject);
	}

}
