package bririria.adapter.java;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as a server-side ActionScript sees it.
 */
public class SSASRequestWrapper extends HttpServletRequestWrapper
{
	public SSASRequestWrapper(HttpServletRequest request)
	{
		// Adds nothing, so every call reaches the wrapped request.
		super(request);
	}
}
