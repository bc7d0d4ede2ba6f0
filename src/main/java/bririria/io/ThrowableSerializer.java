/*
 * Converts a Throwable into an error ASObject with code, level, description, details, type and
 * root-cause entries, and writes it through DataOutput. getExceptionInfo builds the entries: it
 * wraps a non-gateway throwable in a GatewayException to get a code and message, and recurses into
 * a gateway root cause. The stacktrace flag decides whether the printed trace and the class name
 * are included.
 */
package bririria.io;

import bririria.GatewayException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

public class ThrowableSerializer
{
    public static final String DESCRIPTION = "description";
    public static final String DETAILS = "details";
    public static final String CLASS = "type";
    public static final String CODE = "code";
    public static final String LEVEL = "level";
    public static final String ROOTCAUSE = "rootcause";

    public ThrowableSerializer()
    {
    }

    public static void writeObject(final DataOutput out, final Object obj, final boolean stacktrace) throws IOException
    {
        // The object must be a Throwable or this cast fails.
        Throwable e = (Throwable)obj;
        ASObject mapOut = getExceptionInfo(e, stacktrace);

        // For a ServletException the raw root cause overwrites any rootcause entry already put by
        // getExceptionInfo.
        if(e instanceof ServletException)
            mapOut.put(ROOTCAUSE, ((ServletException) e).getRootCause());

        out.writeASObject(mapOut);
    }

    private static ASObject getExceptionInfo(final Throwable t, final boolean stacktrace)
    {
        ASObject err = new ASObject();
        GatewayException ex;
        if (t instanceof GatewayException)
        {
            ex = (GatewayException)t;
            if (ex.getRootCause() != null)
                err.put(ROOTCAUSE, getExceptionInfo(ex.getRootCause(), stacktrace));
        }
        else
        {
            // Wrapping gives one source for code, message and details whatever the throwable type.
            ex = new GatewayException(t.getMessage(), t);
        }

        err.put(CODE, ex.getCode());
        err.put(LEVEL, "error");
        err.put(DESCRIPTION, ex.getMessage());

        StringBuffer details = new StringBuffer();

        if (ex.getDetails() != null)
            details.append(ex.getDetails());

        if(stacktrace)
            details.append(getTraceback(t));

        err.put(DETAILS, details.toString());
        // With stacktrace off the type is an empty string, so the class name is not sent.
        err.put(CLASS, t == null || !stacktrace ? "": t.getClass().getName());
        return err;
    }

    /**
     * Returns a string which contains the traceback information for the given exception.
     */
    private static String getTraceback(final Throwable e)
    {
        String trace = "";
        if (e != null)
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PrintWriter pr = new PrintWriter(outputStream);
            // The leading println makes the trace start on its own line after any details text.
            pr.println();
            e.printStackTrace(pr);
            pr.flush();
            trace = outputStream.toString();
        }
        return trace;
    }
}
