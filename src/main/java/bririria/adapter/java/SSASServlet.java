/*
 * Serves an HTML debug console for .asr scripts, and only when a /ssas.debug resource exists in
 * the chosen or root servlet context. doGet picks an action from the script, view, function and
 * args parameters. getScripts walks the context's resource paths to list scripts, and viewSource
 * prints a script's text. formatFunctions and executeFunction wrap the request in an ActionContext
 * and call an adapter that getAdapter builds, based on the isCF flag that init sets. format
 * renders the adapter's result as HTML, showing a RowSet as a table.
 */
package bririria.adapter.java;

import bririria.action.ActionContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.RowSet;

public class SSASServlet extends HttpServlet 
{
	/**
	 * Set once by init and read by getAdapter on every call to choose the platform adapter over
	 * the plain SSASAdapter.
	 */
	boolean isCF = false;
	/**
	 * Holds 4, the length of the ".asr" suffix, which formatScripts strips from resource paths.
	 */
	int extLen = ".asr".length();
	
	/**
	 * Class.forName throws when the class is absent, so the empty catch leaves isCF false.
	 */
	public void init()
	{
		try
		{
			// this will be non-null if we are running on CF...
			Class adapterClass = Class.forName("coldfusion.flash.adapter.CFSSASAdapter");
			if (adapterClass != null)
				isCF = true;				
		}
		catch (Exception e)
		{
		}
	}
	
    public void doGet( HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException 
    {
        ServletContext context = getServletContext();
        
        // An optional init parameter redirects every lookup below to another web context given by
        // its path.
        String contextPath = context.getInitParameter("CFSERVLET_CONTEXT");
        if (contextPath != null)
        	context = context.getContext(contextPath);
        
        // Gate for the console: it runs only if /ssas.debug is a resource in the chosen context
        // or, failing that, in the root context ""; otherwise the caller gets 403 and nothing else
        // is written.
        if (context.getResource("/ssas.debug") == null)
        {
        	context = context.getContext("");
        	if (context == null || context != null && context.getResource("/ssas.debug") == null)
        	{
	        	response.sendError(HttpServletResponse.SC_FORBIDDEN);
	        	
	        	return;
        	}
        }

        // we reset the output type
        response.setContentType("text/html");

        // if there is no script, then list the scripts
        String script = request.getParameter("script");
		String function = request.getParameter("function");
		String args = request.getParameter ("args");
		String view = request.getParameter("view");
		// The parameters are checked in this order: no script lists scripts, any view value shows
		// source, no function lists functions, and an args value (even empty) runs the function.
		// For example, ?script=lib.util&function=f&args= calls f with no arguments.
		if (script == null)
		{
			formatScripts(request, response, context);
		}
		else
		// view the ActionScript 
		if (view != null)
		{
			viewSource(request, response, context, script);
		}
		else
		// view the script's functions
		if (function == null)
		{
			formatFunctions(request, response, context, script);
		}
		else
		// if the user supplied args which may be an empty string,
		// when invoking a function, we try to run that
		if (args != null)
		{
			executeFunction(request, response, context, script, function, args);
		}
		else
		{
			PrintWriter out = response.getWriter();
			
			out.println("Bad request.");
			
			out.println("<br>script=" + escapeHtml(script));
			out.println("<br>function=" + escapeHtml(function));
			out.println("<br>args=" + escapeHtml(args));
		}
	}
	
	/**
	 * Escapes text for output inside HTML content or quoted attribute values.
	 */
	protected static String escapeHtml(String s)
	{
		// A null input returns null, so concatenating callers print the text null.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Replacing these five characters makes the text usable both as element content and
			// inside single- or double-quoted attributes.
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Outputs a list of all the ActionScript files found under the
	 * resource paths of the given servlet context.
	 */
	 
	protected void formatScripts(HttpServletRequest request, HttpServletResponse response, ServletContext context)
		throws ServletException, IOException
	{
		// TreeSet keeps the listed paths sorted alphabetically and drops duplicates.
		Set scripts = new TreeSet();
		getScripts(context, scripts, "/");
		PrintWriter out = response.getWriter();
		
		out.println("<html>");
		out.println("<h1>ActionScript files (.asr) found:</h1><br><br>");
		out.println("<dir>");
		
		if (scripts.size() == 0)
			out.println("none");
		else
		{
			// The request URI makes each link point back at this same servlet.
			String me = request.getRequestURI();
			
			out.println("<pre>");
			
			Iterator i = scripts.iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				// Turns a resource path into the dotted script name that the other actions expect.
				// For example, "/lib/util.asr" becomes "lib/util" after dropping the leading slash
				// and the 4-character suffix, and then "lib.util".
				String script = name.substring(1, name.length() - extLen).replace('/', '.');
				out.println("<a href=\"" + me + "?script=" + escapeHtml(script) + "\">" + escapeHtml(name) + "</a>");
			}
			
			out.println("</pre>");
			out.println("<p><i>Note: To view a list of the functions within a particular ActionScript file " +
				"just click on the name");					
			out.println("</i>");
		}
		
		out.println("</dir>");
	}
	
	protected void viewSource(HttpServletRequest request, HttpServletResponse response, ServletContext context, String script)
		throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
		// Reverses the listing's mapping: "lib.util" becomes "/lib/util.asr", so every dot is read
		// as a directory separator.
		String name = "/" + script.replace('.', '/') + ".asr";
		
		out.println("<html>");
		out.println("<h1>" + escapeHtml(name) + "</h1><br><br>");
		
		InputStream in = context.getResourceAsStream(name);
		if (in != null)
		{
			out.println("<pre>");
			// InputStreamReader without a charset decodes with the platform default encoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try
			{
				while (true)
				{
					String line = reader.readLine();
					if (line == null)
						break;
					out.println(escapeHtml(line));
				}
			}
			finally
			{
				// Closing in finally releases the stream even if reading or writing a line throws.
				in.close();
			}
			out.println("</pre>");
		}
		else
			out.println("Source not found");
	}
	
	/**
	 * Builds a new adapter on each call. If isCF is false, or loading or instantiating the
	 * platform class throws anything, it falls back to SSASAdapter.
	 */
	protected SSASAdapter getAdapter()
	{
          SSASAdapter adapter = null;

          if (isCF)
          {
                  try
                  {
                          Class adapterClass = Class.forName("coldfusion.flash.adapter.CFSSASAdapter");
                          adapter = (SSASAdapter) adapterClass.newInstance();
                  }
                  catch (Throwable t)
                  {
                  }
          }

          if (adapter == null)
          	adapter = new SSASAdapter();
        	    
        return adapter;
	}
	
	/**
	 * Outputs a list of all the functions found within a particular ActionScript
	 * file (.asr)
	 */
	 
	protected void formatFunctions(HttpServletRequest request, HttpServletResponse response, ServletContext context, String script)
		throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
	
		out.println("<html>");
		out.println("<h1>Functions found in " + escapeHtml(script) + "</h1><br><br>");
		out.println("<dir>");
	
		String me = request.getRequestURI();
		
		SSASAdapter adapter = getAdapter();
		
		/**
		 * Wrap the request & response in an ActionContext, which is what the adapter
		 * expects
		 */
		ActionContext asContext = new ActionContext();
		asContext.setHttpRequest(request);
		asContext.setHttpResponse(response);
		asContext.setServlet(this);
		
		boolean supportsService = false;
		try
		{
			// Only the script is passed, with null function, parameters and type. Any exception is
			// treated as unsupported, and the page prints none.
			supportsService = adapter.supportsService(asContext, script, null, null, null);
		}
		catch (Exception e)
		{
		}
		
		if (!supportsService)
			out.println("none");
		else
		{
			try
			{                
					// Calling with a null function and null parameters is how this page asks the
					// adapter for the script's function names. A non-Set result fails the cast and
					// comes back as a ServletException.
					Set scripts = (Set) adapter.invokeFunction(asContext, script, null, null);

					if (scripts == null || scripts.size() == 0)
						out.println("none");
					else
					{
							out.println("<pre>");
							
							out.println("<table>");
							out.println("<tr><th>Function name</th><th>Enter arguments</th><th>Press to invoke</th></tr>");
												
							Iterator i = scripts.iterator();
							while (i.hasNext())
							{
									String name = (String) i.next();
									
									out.println("<tr>");
									
									// write out name of function
									out.println("<td>" + escapeHtml(name) + "</td>");
									out.println("<td>");											
									
									// write out args box
								    out.println("<form method=GET action=\"" + me + "\">");
									out.println("<input type=hidden name=script value=\"" + escapeHtml(script) + "\">");
							        out.println("<input type=hidden name=function value=\"" + escapeHtml(name) + "\">");
							        out.println("<input type=text name=args size=30>");
							        out.println("</td><td valign=center><center>");
							        out.println("<input type=submit value='Invoke'></form></center>");
							        out.println("</td></tr>");
							}
											
							out.println("</table>");
											
							out.println("</pre>");
					}
			}
			catch (Throwable t)
			{
					throw new ServletException(t);
			}
		}
		
		out.println("</dir>");
		
		out.println("<p><i>Note: Arguments are given as a comma-separated list. String arguments " +
					"must be enclosed in quotes; all other arguments will be considered an Integer");					
		out.println("</i>");
								
		out.println("<br><br>");
		out.println("[<a href=\"" + me + "\">Back to scripts</a>]&nbsp;");
		// Any non-null view value selects viewSource; "true" is just the value used here.
		out.println("[<a href=\"" + me + "?script=" + escapeHtml(script) + "&view=true\">View script source</a>]");
	}
	
	/**
	 * Makes two passes over one directory listing: first it adds entries ending in .asr, then it
	 * recurses into entries ending in "/". An entry equal to the current path is skipped so the
	 * walk does not recurse into itself. A null listing adds nothing.
	 */
	public void getScripts(ServletContext context, Set scripts, String path)
	{
		Set paths = context.getResourcePaths(path);
		
		if (paths != null)
		{
			Iterator i;
			String s;
			
			// files
			i = paths.iterator();
			while (i.hasNext())
			{
				s = (String) i.next();
				
				if (s.endsWith(".asr"))
					scripts.add(s);
			}
			
			// dirs
			i = paths.iterator();
			while (i.hasNext())
			{
				s = (String) i.next();
				
				if (s.endsWith("/") && !path.equals(s))
					getScripts(context, scripts, s);
			}
		}
	}

	/**
	 * Executes the function with the given name, wrapping up the script it's in, the
	 * request, and the arg list together with some response text - this is what the user
	 * sees.
	 */
	 
	protected void executeFunction(HttpServletRequest request, HttpServletResponse response, 
							ServletContext context, String script, String function, String argList)
		throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
	
		out.println("<html>");
		out.println("<h1>Result of invoking " + escapeHtml(function) + "(" + escapeHtml(argList) + ") in " + escapeHtml(script) + "</h1><br><br>");
		out.println("<dir>");

		String me = request.getRequestURI();
		
		SSASAdapter adapter = getAdapter();
		
		/**
		 * Wrap the request & response in an ActionContext, which is what the adapter
		 * expects
		 */
		ActionContext asContext = new ActionContext();
		asContext.setHttpRequest(request);
		asContext.setHttpResponse(response);
		asContext.setServlet(this);
		
		boolean supportsService = false;
		try
		{
			supportsService = adapter.supportsService(asContext, script, null, null, null);
		}
		catch (Exception e)
		{
		}
		
		if (!supportsService)
			out.println("none");
		else
		{		
			// actually runs the function that was requested -
			// first, we parse the argList and set up an object array for them
			
			try
			{                
				List args = new ArrayList();
				
				// Commas always split, even inside quotes, and StringTokenizer drops empty tokens.
				// For example, "1,,\"a\"" yields 1 and "a", while an empty args string yields an
				// empty list.
				StringTokenizer st = new StringTokenizer(argList, ",");
				while (st.hasMoreElements())
				{
					String s = ((String) st.nextElement()).trim();
					
					Object o = null;
					// if it's a string, add
					if ((s.startsWith("\"") && s.endsWith("\"")))
					{
						o = s.substring(1, s.length() - 1);
					}
					else
					// else try integer
					{
						try
						{
							// A non-integer token throws NumberFormatException. It is reported on
							// the page and added as null, so later arguments keep their positions.
							o = new Integer(s);
						}
						catch (Exception e)
						{
							out.println("NOTE: Argument " + escapeHtml(s) + " is not an Integer<br>");
						}
					}					
					
					args.add(o);
				}
				
				// The result's Java type is shown below only when it is non-null.
				Object o = adapter.invokeFunction(asContext, script, function, args);
				
				format(out, o);
				
				if (o != null)
					out.println("<br><br><i>Object is of type " + o.getClass().getName() + "</i>");
			}
			catch (Throwable t)
			{
				// Any failure, including one from the adapter, becomes a ServletException after
				// part of the page has already been written.
				throw new ServletException(t);
			}
		}
								
		out.println("</dir>");								
									
		out.println("<br><br>");
		out.println("[<a href=\"" + me + "\">Back to scripts</a>]&nbsp;" +
			"[<a href=\"" + me + "?script=" + escapeHtml(script) + "\">Back to functions</a>]");
	}
	
	/**
	 * Let's try to be clever and spit out JDBC results as a table
	 */
	 
	protected void format(PrintWriter out, Object o)
	{
			// A RowSet is rendered as an HTML table. Any other value, including null, is printed
			// through String.valueOf, so null appears as the text null.
			if (o instanceof RowSet)
			{
					RowSet rowset = (RowSet) o;
					
					try
					{
							ResultSetMetaData md = rowset.getMetaData();
							int cols = md.getColumnCount();
							
							out.println("<table border=\"1\">");

							StringBuffer sb = new StringBuffer();
							
							// do headers
							sb.append("<tr>");
							// JDBC column indexes start at 1, so the loop runs from 1 to cols
							// inclusive.
							for (int i=1; i <= cols; i++)
							{
									sb.append("<th><b>");
									sb.append(escapeHtml(md.getColumnName(i)));
									sb.append("</b></th>");
							}
							sb.append("</tr>");
							
							out.println(sb.toString());

							int rowCount = 0;
							// Iteration starts from the RowSet's current cursor position, and
							// rowCount counts only the rows actually printed.
							while (rowset.next())
							{
									rowCount++;
									sb = new StringBuffer();
									sb.append("<tr>");
									
									for (int i=1; i <= cols; i++)
									{
											sb.append("<th>");
											// A SQL NULL makes getString return null; escapeHtml
											// passes it through and StringBuffer appends the text
											// null.
											sb.append(escapeHtml(rowset.getString(i)));
											sb.append("</th>");
									}
									
									sb.append("</tr>");
									
									out.println(sb.toString());
							}

							out.println("</table>");
							
							out.println("<br><br>" + rowCount + " row(s), " + cols + " column(s)");
					}
					catch (SQLException ex)
					{
							// Rows written before the SQLException stay on the page, followed by
							// its message.
							out.println("<br><br>Exception: " + escapeHtml(ex.getMessage()));
					}						
							
			}
			else
					out.println(escapeHtml(String.valueOf(o)));
						
	}

}
