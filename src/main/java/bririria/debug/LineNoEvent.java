package bririria.debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * Records the method and the "File.java:line" text of one stack frame, taken from
 * printStackTrace's "at ..." lines.
 */
class LineNoEvent extends DebugEvent
{
    /**
     * Return the Java method and line number from where event occured w/in the server.
     */
	public LineNoEvent(int nStackLevel)
	{
        String ourMethod = "";
        String ourLineNo = "";
        String ourline   = "";

        try
        {
            // Throw an exception to causes the stack trace to be printed
            throw new Exception();
        }
        catch (Exception e)
        {
	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        PrintWriter pr = new PrintWriter(outputStream);
            e.printStackTrace(pr);
            pr.flush();
	        StringTokenizer st = new StringTokenizer(outputStream.toString(), System.getProperty("line.separator"));

            // Skip the exception line and the requested number of stack frames
            for (int i = 0; i < nStackLevel + 2 && st.hasMoreTokens(); i++)
		        st.nextToken();

	        // Throws NoSuchElementException if the stack is shallower than requested.
	        ourline =  st.nextToken();
        }

        // Strip everything up to and including the leading "at "
        ourline = ourline.substring(ourline.indexOf("at ") + 3);
        ourline.trim();

        // Method includes the class name. LineNo is the text between the parentheses.
        ourMethod = ourline.substring(0, ourline.indexOf("("));
        ourLineNo = ourline.substring(ourline.indexOf("(") + 1);
        ourLineNo = ourLineNo.substring(0, ourLineNo.indexOf(")"));

        put("Method", ourMethod);
        put("LineNo", ourLineNo);
	}


}
