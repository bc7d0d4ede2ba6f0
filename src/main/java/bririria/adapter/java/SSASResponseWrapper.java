package bririria.adapter.java;

import bririria.io.FlashResponseWrapper;

import javax.servlet.http.HttpServletResponse;

/**
 * The response as a server-side ActionScript sees it; wrapped as a FlashResponseWrapper so that
 * the script cannot write into the AMF reply.
 */
public class SSASResponseWrapper extends FlashResponseWrapper
{
	public SSASResponseWrapper(HttpServletResponse response)
	{
		// All of the discarding comes from FlashResponseWrapper; nothing is added here.
		super(response);
	}
}
