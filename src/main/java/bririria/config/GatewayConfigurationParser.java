/*
 * Reads a gateway configuration XML document into the GatewayConfiguration passed to the
 * constructor, through one start handler (taking Attributes) and one end handler (no arguments)
 * per element. Grouping elements (gateway-config, service-adapters, security, login-command) only
 * push a group name on the inherited stack and pop it again at their end tag. Leaf elements clear
 * the inherited text buffer at their start and hand its trimmed contents to a setter on the
 * configuration at their end. A login-command is assembled across its class and server-match
 * children before it is added. Parser errors, fatal ones included, are written to the
 * configuration's logger at debug level and are not rethrown.
 */
package bririria.config;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML Parser for Gateway configuration
 */

public class GatewayConfigurationParser extends ConfigurationParser 
{
    private static String GATEWAY_CONFIG_GROUP = "gateway-config"; 	
    private static String SERVICE_ADAPTERS_GROUP = "service-adapters"; 
    private static String SECURITY_GROUP = "security";
    private static String LOGIN_COMMAND_GROUP = "login-command"; 
    
    private GatewayConfiguration config;
    /**
     * Kept across logger elements: a logger with no level or an empty one reuses the last level
     * seen, so after level="Debug" a second bare logger is also set at "Debug".
     */
    private String logLevel = "Error";
    
    /**
     * Holds the type attribute only between an adapter's start and end tags.
     */
    private String currentAdapterType;
    private LoginCommandConfiguration currentLoginCommand;
    
    /**
	 * Create a new GatewayConfigurationParser
	 * @param config					config to update
	 */
    GatewayConfigurationParser(GatewayConfiguration config)
    {
        super(true);
        this.config = config;
    }

    /**
     * <gateway-config>
     */
    public void gatewayConfig(Attributes attributes)
    {    	
    	stack.push(GATEWAY_CONFIG_GROUP);    	
    }

    public void gatewayConfig()
    {
    	stack.pop();
    }
    
    /**
     * <service-adapters>
     */
    public void serviceAdapters(Attributes attributes)
    {    	
    	stack.push(SERVICE_ADAPTERS_GROUP);    	
    }

    public void serviceAdapters()
    {
    	stack.pop();
    }
    
    /**
     * <security>
     */
    public void security(Attributes attributes)
    {    	
    	stack.push(SECURITY_GROUP);    	
    }

    public void security()
    {
    	stack.pop();
    }
    
    /**
     * <adapter>
     */
    public void adapter(Attributes attributes)
    {
        // With no attributes, or no type attribute, the adapter is added with a null type.
        if (attributes != null)
            currentAdapterType = attributes.getValue("type");
        else
            currentAdapterType = null;
        // Clearing here means the adapter value holds only the text read inside this element.
        text.delete(0, text.length());
    }

    public void adapter()
    {
    	// Whitespace around the adapter text is trimmed before it is stored.
    	config.addAdapter(text.toString().trim(), currentAdapterType);
        text.delete(0, text.length());
        currentAdapterType = null;    	
    }

    /** 
     * <logger>
     */
    public void logger(Attributes attributes)
    {
    	if (attributes != null)
        {
            String level = attributes.getValue("level");

            // The level is replaced only by a non-empty value.
            if (level != null && level.length() > 0)
                logLevel = level;                
        }

        text.delete(0, text.length());    	
    }

    public void logger()
    {

        config.setLogger(text.toString().trim(), logLevel);
        text.delete(0, text.length());
    }
    
    /** 
     * <login-command>
     */
    public void loginCommand(Attributes attributes)
    {   	
    	stack.push(LOGIN_COMMAND_GROUP);
    	// A fresh object per login-command, so values from an earlier login-command are not
    	// carried over.
    	currentLoginCommand = new LoginCommandConfiguration();
    }

    public void loginCommand()
    {
    	// Adds the login command begun at its start tag; with no class element its class name is null.
    	config.addLoginCommand(currentLoginCommand);
    	// Cleared after it is added, so a later login-command cannot change the one already
    	// stored.
    	currentLoginCommand = null;
    	stack.pop();
    }
    
    
    /** 
     * <class>
     */
    public void _class(Attributes attributes)
    {
        text.delete(0, text.length());
    }
    
    public void _class()
    {
    	// Writes into the login command created by the enclosing login-command start handler.
    	currentLoginCommand.className = text.toString().trim();
    }
    
    
    /** 
     * <server-match>
     */
    public void serverMatch(Attributes attributes)
    {
        text.delete(0, text.length());
    }
    
    public void serverMatch()
    {
    	// Also writes into the login command held in currentLoginCommand.
    	currentLoginCommand.serverMatch = text.toString().trim();
    }
    
    /** 
     * <show-stacktraces>
     */
    public void showStacktraces(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void showStacktraces()
    {
        String s = text.toString().trim();
        boolean show = false;
        // After trimming, only "true" in any case turns stack traces on; "yes", "1" or empty text
        // give false.
        if (s.equalsIgnoreCase("true"))
            show = true;
        
        config.setShowStacktrace(show);
        text.delete(0, text.length());
    }
    
    /** 
     * <redirect-url>
     */
    public void redirectUrl(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void redirectUrl()
    {
        config.setRedirectUrl(text.toString().trim());
        text.delete(0, text.length());
    }
    
    /** 
     * <serialization>
     */
    public void serialization(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void serialization()
    {
        config.setSerialization(text.toString().trim());
        text.delete(0, text.length());
    }

    /** 
     * <lowercase-keys>
     */
    public void lowercaseKeys(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void lowercaseKeys()
    {
        String s = text.toString().trim();
        // Defaults to true, and only text that starts with lowercase "false" turns it off: "false"
        // or "falsely" give false, while "False" or empty text give true.
        boolean lowercase = true; 
        if (s.startsWith("false"))
            lowercase = false;
        
        config.setLowercaseKeys(lowercase);
        text.delete(0, text.length());
    }
  
    /** 
     * <ip>
     */
    public void ip(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void ip()
    {
        config.setIP(text.toString().trim());
        text.delete(0, text.length());
    }

    /** 
     * <sn>
     */
    public void sn(Attributes attributes)
    {
        text.delete(0, text.length());
    }

    public void sn()
    {
        config.setSN(text.toString().trim());
        text.delete(0, text.length());
    }
    
    public void fatalError(SAXParseException e) throws SAXException
    {
    	// Only logs the message; because nothing is rethrown, this handler does not stop the parse
    	// itself.
    	config.getLogger().logDebug("Configuration parser fatal error: " + e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException
    {
    	config.getLogger().logDebug("Configuration parser error: " + e.getMessage());
    }

    public void warning(SAXParseException e) throws SAXException
    {
    	config.getLogger().logDebug("Configuration parser warning: " + e.getMessage());
    }
}
