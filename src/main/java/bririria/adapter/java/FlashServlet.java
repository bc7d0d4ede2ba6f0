package bririria.adapter.java;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

/**
 * FlashServlet allows a servlet to be exposed as a Flash Remoting service.
 *
 *
 * It's only required to implement .service( request, response, parameters ) method.
 * When using FlashServlet, the parameters sent from the client will be passed into
 * that method and any return values will be sent back to the client.
 *
 */
public abstract class FlashServlet extends HttpServlet {

	/**
	 * This method is final, so subclasses only implement the three-argument service. Parameters
	 * arrive and results leave through request attributes.
	 */
	public final void service(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		List params = null;
		Object obj = request.getAttribute("FLASH.PARAMS");
		if(obj != null && obj instanceof List) {
			// params stays null when the attribute is missing or is not a List.
			params = (List)obj;
		}
		Object result = service(request,response, params);
		// The result is stored even when it is null.
		request.setAttribute("FLASH.RESULT", result);
	}

	public abstract Object service(ServletRequest request, ServletResponse response, List parameters);
}
