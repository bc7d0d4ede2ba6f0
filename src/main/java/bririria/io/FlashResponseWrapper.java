package bririria.io;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps the response while a servlet or script runs inside the gateway: the content type it sets
 * and whatever it writes or flushes are dropped, so the AMF reply stays untouched.
 */
public class FlashResponseWrapper extends HttpServletResponseWrapper
{
    /**
     * One discarding stream per wrapper. isReady is always true and the write listener is ignored,
     * so non-blocking writers never wait.
     */
    private final ServletOutputStream discard = new ServletOutputStream()
    {
        public void write(int b)
        {
        }

        public boolean isReady()
        {
            return true;
        }

        public void setWriteListener(WriteListener listener)
        {
        }
    };

    /**
     * The writer sits on the same stream, so text written through getWriter is dropped as well.
     */
    private final PrintWriter writer = new PrintWriter(discard);

    public FlashResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    /**
     * Only the content type is dropped; other headers still reach the wrapped response.
     */
    public void setContentType(String type)
    {
    }

    public ServletOutputStream getOutputStream()
    {
        return discard;
    }

    public PrintWriter getWriter()
    {
        return writer;
    }

    /**
     * Dropped so the wrapped code cannot commit the response before the AMF reply is written.
     */
    public void flushBuffer()
    {
    }
}
