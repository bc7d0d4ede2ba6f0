/*
 * Acts as a SAX handler that turns XML elements into calls on methods of the concrete subclass,
 * found by reflection from the element name. parse opens the file and runs a validating,
 * namespace-aware parser with this object as handler. startElement then calls a public method
 * taking Attributes, and endElement calls a public method with no arguments. Text between tags
 * builds up in the shared text buffer through characters, for the subclass's handlers to read.
 */
package bririria.config;

import bririria.GatewayException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class ConfigurationParser extends DefaultHandler
{
    protected Locator locator;
    protected StringBuffer text;
    protected String docPath;
    protected Stack stack = new Stack();
    /**
     * When true, elements with no matching handler method are skipped silently.
     */
    protected boolean ignoreUnknownElements = true;

    protected ConfigurationParser(boolean ignoreUnknown) {
        ignoreUnknownElements = ignoreUnknown;
        text = new StringBuffer( );
    }
    
    public boolean parse(String path, String serverPlatform) throws Exception {
    	docPath = path;
		// The file is opened before the try, so a missing file throws before parsing starts and
		// there is no stream to close.
		InputStream in = new BufferedInputStream( new FileInputStream(path) );
   
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(true);
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(in, this);
            // Failures are thrown, so the result is true whenever the method returns.
            return true;
        } catch ( ClassCastException ex) {
            // On the Flex platform a ClassCastException is replaced by a GatewayException with
            // setup advice; elsewhere it is thrown as is.
            if (serverPlatform.equalsIgnoreCase("Flex")) {
                throw new GatewayException("AMFGatewayServlet unable to load.  Please change the AMFGatewayServlet servlet in web.xml to not use the BootstrapServlet.");
            } else {
                throw ex;
            }
        } catch ( ParserConfigurationException pce ) {
            throw pce;
        } catch ( SAXException se ) {
            throw se;
        } finally {
            in.close();
        }
       
    }
    /**
     * Builds a camel-case name from hyphenated parts: "login-command" becomes "loginCommand".
     * StringTokenizer skips empty parts, so "a--b" gives "aB". The name "class" becomes "_class",
     * since class is a reserved word and cannot name a method.
     */
    protected String getMethodName(String xmlElementName) {
        StringBuffer methodName = new StringBuffer();
        StringTokenizer t = new StringTokenizer(xmlElementName, "-");
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (methodName.length() != 0) {
                String firstLetter = token.substring(0, 1);
                methodName.append(firstLetter.toUpperCase());
                methodName.append(token.substring(1));
            } else {
                methodName.append(token);
            }
        }

        String methodNameStr = methodName.toString();
        if ("class".equals(methodNameStr)) {
            methodNameStr = "_class";
        }

        return methodNameStr;
    }

    public void startElement(
        String uri,
        String localName,
        String qName,
        Attributes attributes)
        throws SAXException {
        try {
            String methodName = getMethodName(qName);
            // getMethod finds only public methods, inherited ones included, and the lookup uses
            // qName, so a prefixed element name keeps its prefix and finds no method.
            Method method =
                getClass().getMethod(
                    methodName,
                    new Class[] {
                        Attributes.class});
            method.invoke(this, new Object[] { attributes });
        } catch (NoSuchMethodException ex) {
            if (!ignoreUnknownElements) {
                // Reported through error, which in DefaultHandler does nothing unless a subclass
                // overrides it.
                error(
                    new SAXParseException(
                        "no start handler for " + qName,
                        locator));
            }
        } catch (IllegalAccessException ex) {
            fatalError(new SAXParseException(ex.getMessage(), locator, ex));
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            // A SAXException thrown by the handler is passed on unwrapped; anything else becomes a
            // fatal error, which DefaultHandler throws.
            if (t instanceof SAXException) {
                throw (SAXException) t;
            } else {
                fatalError(new SAXParseException(ex.getMessage(), locator, ex));
            }
        }
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
        try {
            String methodName = getMethodName(qName);
            Method method = getClass().getMethod(methodName, new Class[] {});
            method.invoke(this, new Object[] {});

        } catch (NoSuchMethodException ex) {
            if (!ignoreUnknownElements) {
                error(
                    new SAXParseException(
                        "no end handler for " + qName,
                        locator));
            }
        } catch (IllegalAccessException ex) {
            fatalError(new SAXParseException(ex.getMessage(), locator, ex));
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            if (t instanceof SAXException) {
                throw (SAXException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            } else {
                t.printStackTrace();
                fatalError(new SAXParseException(t.getMessage(), locator));
            }
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // Chunks are joined as they come, spaces included; the end handlers trim the whole text.
        String chars = new String(ch, start, length);
        // When text is null, the characters are dropped.
        if (chars.length() > 0) {
            if (text != null) {
                text.append(chars);
            }
        }
    }

}
