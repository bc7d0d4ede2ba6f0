/*
 * Holds the gateway settings read from XML and answers access and login questions at run time. The
 * constructor runs loadConfig, initEE and loadWhitelistConfiguration in that order, and turns any
 * failure into a GatewayException after logging it. The parsers receive this object, and the
 * package-private setters are the way they can store what they read. initEE reads serialNumber, so
 * setSN affects it only when called before initEE runs in the constructor. Afterwards
 * checkWhitelist, checkObjectName and checkUnnamedExclude reject calls, and getLoginCommandConfig
 * picks the login command for this server.
 */
package bririria.config;

import bririria.GatewayConstants;
import bririria.GatewayException;
import bririria.adapter.ServiceAdapter;
import bririria.installer.InstallHelper;
import bririria.license.FR1Decoder;
import bririria.license.ProductInfo;
import bririria.log.DefaultLogger;
import bririria.log.Logger;
import bririria.security.LoginCommand;
import bririria.util.RB;
import bririria.util.RequestDeniedException;
import bririria.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;

/**
 * This is the internal representation of the configuration file.
 * 
 */
public class GatewayConfiguration implements GatewayConstants{
	
    /**
     * Mask that decodeDate XORs into the stored code.
     */
    private static final long M = -889271554L;
    private List serviceAdapters;
    private boolean lowerCaseObjectKeys = true;
    private boolean useWhitelist;
    private boolean showStacktrace;
    private String serverPlatform;
    private String serverInfo;
    private String serialization = "Classic";
    private List sourceWhitelist;
    private Map namedWhitelist;
    private List unnamedExcludes;
    private Logger logger;
    /**
     * Keyed by server-match text, with "all" for the default; getLoginCommandConfig also caches
     * entries under the full server info.
     */
    private Map loginCommands = new HashMap();
    private String redirectURL;
    private String serialNumber;
    private String allowedIP;
    /**
     * Starts at the time of construction; checkTimeOut moves it to the decoded date plus one or
     * two months.
     */
    private Calendar timeout = Calendar.getInstance();
    /**
     * Overwritten by initEE during construction.
     */
    private boolean enterpriseEdition = true;
    
	public GatewayConfiguration(ServletConfig servletConfig, String serverPlatform_,String serverInfo_) {
		try {
			serverPlatform = serverPlatform_;
			serverInfo = serverInfo_;
    		loadConfig(servletConfig);
    		initEE();
            loadWhitelistConfiguration(servletConfig);
		} catch(Throwable t) {	
            Logger log = getLogger();
            // Debug level is forced so the failure message is logged; getLogger creates a
            // DefaultLogger if none was configured before the failure.
            log.setLevel("Debug");
            // Flex gets no product prefix in the message.
            String prefix = serverPlatform_.equalsIgnoreCase("Flex") ? "" :  "[Flash Remoting MX]-> "; 
            String message = prefix + "Unable to load configuration. Reason: " + (t == null ? "unknown" : t.getMessage());
            log.logDebug(message);
			throw new GatewayException(message);
		}
	}

    /**
     * This method loads the gateway configuration file.
     */
    private void loadConfig(ServletConfig servletConfig) throws Exception{
      
        serviceAdapters = new Vector();
        // Whitelist enforcement is switched on for every configuration; no other code in this
        // class changes it.
        useWhitelist = true;
                
        String configFilePath;
        // Without a servlet config, the path comes from the gateway.config system property or the
        // default and is used directly as a file path. With one, the init parameter or the default
        // is resolved against the web application root by getRealPath.
        if (servletConfig == null) {
            configFilePath = System.getProperty("gateway.config");
            if (configFilePath == null) {
                configFilePath = "/WEB-INF/gateway-config.xml";
            }
        } else {
            configFilePath = servletConfig.getInitParameter("gateway.configuration.file");
            if (configFilePath == null){
                configFilePath = "/WEB-INF/gateway-config.xml";
            }
            configFilePath = servletConfig.getServletContext().getRealPath(configFilePath);
        }
            
        GatewayConfigurationParser parser = new GatewayConfigurationParser(this);        
        parser.parse(configFilePath, serverPlatform);

    }
    
    /**
     * This method loads the whitelist configuration. It's read from the 
     * gateway-config.xml file by default, but another file and parent node 
     * can be given as servlet init parameters.
     */
    private void loadWhitelistConfiguration(ServletConfig servletConfig){
      
        String path = null;
        String parentNode = null;
        if (servletConfig != null) {
            path = servletConfig.getInitParameter("whitelist.configuration.file"); 
            // As in loadConfig, the default file is resolved against the web application root.
            if (path == null) {
                path = "/WEB-INF/gateway-config.xml";
            }
            path = servletConfig.getServletContext().getRealPath(path);
            parentNode = servletConfig.getInitParameter("whitelist.parent.node");
        }
        // path is null here when there is no servlet config or getRealPath found no real file
        // path; the system property and then the raw default fill it in.
        if (path == null) {
            path = System.getProperty("gateway.config");
        }
        if (path == null) {
            path = "/WEB-INF/gateway-config.xml";
        }
        // An empty parent-node parameter counts as missing.
        if (parentNode == null || parentNode.length() < 1) {
            parentNode = "gateway-config";
        }
            
        // Each load starts from empty lists, and because the parse adds entries as it goes, a
        // parse that fails partway keeps those added before the failure.
        sourceWhitelist = new Vector();
        namedWhitelist = new Hashtable();
        unnamedExcludes = new Vector();
        try {
            WhitelistConfigurationParser parser = new WhitelistConfigurationParser(this, parentNode);        
            parser.parse(path, serverPlatform);
        } catch(Throwable t) {
            // If the whitelist can't be read, carry on without it.
        }
            
	}
        
    /**
     * Returns a list of instances of ServiceAdapter, instantiated from the 
     * information provided in the gateway configuration file.
     */
	public List getServiceAdapters(){
		return serviceAdapters;
	}
    
    /**
     * Returns <code>true</code> if the keys in AS objects created from 
     * incoming dynamic/anonymous objects should be converted to lower case.
     */
    public boolean forceLowerCaseObjectKeys(){
		return lowerCaseObjectKeys;
	}
    
    /**
     * Returns <code>true</code> if the source whitelist will be enforced.
     */
    public boolean useWhitelist(){
		return useWhitelist;
	}

    /**
     * Checks the source whitelist to match the incoming service name with 
     * one of the allowed patterns. If the match fails, a GatewayException is thrown.
     * @param serviceName the fully qualified name of the service to access.
     */
    public void checkWhitelist(String serviceName) throws GatewayException {
        
        // A null or empty whitelist matches nothing, so every service is refused; the loop stops
        // at the first pattern that StringUtils accepts.
        boolean matches = false;
        if(sourceWhitelist != null){	
			for (int i = 0; i < sourceWhitelist.size(); i++) {
			    String match = (String)sourceWhitelist.get(i);
                if (StringUtils.findMatchWithWildcard(serviceName, match)) {
                    matches = true;
                    break;
                }
    		}
        }
        if(!matches){
			StringBuffer message = new StringBuffer("You are not allowed to access the service ");
			message.append(serviceName);
			message.append(".  The service is not in the configured whitelist.");
            GatewayException ge = new GatewayException(message.toString());
            ge.setCode("Client.NotAllowed");
            throw ge;
        }
    }
    
    /**
     * Returns information about one of the named services. 
     * @param serviceName the name of the ObjectConfiguration instance to retrieve.
     * @return an instance of ObjectConfiguration or <code>null</code> if no 
     * such instance exists.
     */
	public ObjectConfiguration getNamedService(String serviceName){
		if(namedWhitelist != null && serviceName != null){
			
			// Keys are exact, so the lookup is case-sensitive.
			return (ObjectConfiguration)namedWhitelist.get(serviceName);
		}
		return null;
	}

    /**
     * This method is called before a named object is being created. It checks 
     * that the type of the named object matches the one specified in the 
     * configuration file, and throws an exception otherwise.
     * @param serviceName the name of the object that is being instantiated
     * @param type The type of the incoming object.
     * @throws GatewayException if the type isn't correct.
     */
	public void checkObjectName(String serviceName, String type) throws GatewayException{
    	
		// A null or blank name skips the check entirely, so unnamed calls pass.
		if (serviceName != null && !(serviceName.trim().equals(""))) {
        	
			ObjectConfiguration objectConfig = (ObjectConfiguration)namedWhitelist.get(serviceName);
			if(objectConfig == null) {
				throw new GatewayException("Unknown named object: " + serviceName);
            }
            
            // A configured type of null accepts any incoming type; otherwise the match is exact
            // and case-sensitive, and a null incoming type fails.
            if (objectConfig.type != null) {
                if (!objectConfig.type.equals(type)) {
					String msg = "The named type given in flex-config.xml (" 
										+ objectConfig.type
										+ ") does not match the type value received (" + type + ")";
					throw new GatewayException(msg);
                }
			}
        
		}
    }

    public Calendar getTimeout() {
        // Returns the field itself, so changes made by the caller affect this configuration.
        return timeout;
    }

    public String getAllowedIP() {
        return allowedIP;
    }
    
    public boolean isEE() {
        return enterpriseEdition;
    }
    
    public LoginCommandConfiguration getLoginCommandConfig(){
   
        // Lookup order: the "all" entry wins outright, then an entry stored under the exact server
        // info, then the first entry whose server-match appears inside the server info.
        LoginCommandConfiguration loginConfig =(LoginCommandConfiguration)loginCommands.get("all");
        if(loginConfig != null){
            if(logger.isDebug()) 
                logger.logDebug("Found default server-match: " + loginConfig);
			checkLoginCommandConfig(loginConfig);
        } else {
				
        	loginConfig = (LoginCommandConfiguration)loginCommands.get(serverInfo);
            
            if(loginConfig == null) {
                
                // Look for a login command whose server-match is contained in the server info,
                // and cache it under the full server info.
                Iterator iterator = loginCommands.values().iterator();
            
			    // HashMap order is not fixed, so when several server-match values appear in the
			    // server info, which one is chosen is not defined. Example: server-match "Tomcat"
			    // matches server info "Apache Tomcat".
			    while(iterator.hasNext()){
				    LoginCommandConfiguration c = (LoginCommandConfiguration)iterator.next();   
            
                    if(serverInfo.indexOf(c.serverMatch) != -1){
					    // The loop breaks right after this put, so iteration does not go on over
					    // the changed map; the next call finds the entry by exact key.
					    loginCommands.put(serverInfo, c);
					    loginConfig = c;
                        break;
                    }
                }
                if(loginConfig != null){ 
                    if(logger.isDebug()) logger.logDebug("Found server-match for " + serverInfo + ": " + loginConfig);
				    checkLoginCommandConfig(loginConfig);
                } else {
                    // A miss returns a fresh configuration carrying only an error message; it is
                    // not cached, so the next call searches again.
                    loginConfig = new LoginCommandConfiguration();
                    StringBuffer message = new StringBuffer("No matching login-command was found for server ");
                    message.append(serverInfo).append(" In order to use security, a matching login-command must be added to gateway-config.xml.");
                    loginConfig.errorString = message.toString();
                }
            } else {
                if(logger.isDebug()) logger.logDebug("Found server-match for " + serverInfo + ": " + loginConfig);
                checkLoginCommandConfig(loginConfig);
            }
        }
        return loginConfig;
    }

    private void checkLoginCommandConfig(LoginCommandConfiguration config){
   
        // Runs at most once per configuration: a stored login command or a stored error both skip
        // the work, so failures are remembered.
        if(config.loginCommand == null && config.errorString == null){
            
            Object login = null;
            try {
				
            	Class c = Class.forName(config.className);
            	// Needs a public no-argument constructor; any failure to load or create the class
            	// is recorded as the error string.
            	login = c.newInstance(); 
            	
			} catch(Throwable t){ 
            	StringBuffer message = new StringBuffer("Could not instantiate the class ");
            	message.append(config.className);
				message.append(" for the login-command. In order to use security, a working login-command must be added to gateway-config.xml.");
            	config.errorString = message.toString();
            	return;
			}
            if(login instanceof LoginCommand){
				config.loginCommand = (LoginCommand)login;
			} else {
				StringBuffer message = new StringBuffer("The class ");
				message.append(config.className);
				message.append(" does not implement bririria.security.LoginCommand.");
				config.errorString = message.toString();
            }
                
        }   
    }

    public Logger getLogger(){
		// Created lazily, so a logger exists even when configuration failed before setLogger ran.
		if(logger == null){ 
            logger = new DefaultLogger();
		}    

    	return logger;
    }

    public String getRedirectURL(){
            
		return redirectURL;
    }

    public String getSerializationMethod(){
	
        return serialization;
	}

    public boolean showStacktrace(){
	
		return showStacktrace;
	}

	
	void addAdapter(String className, String type){
			
		// Adapters are kept in the order added; a blank name, a class that fails to load or
		// create, or one that is not a ServiceAdapter is left out without notice.
		if(className != null && className.length() > 0) {   
			try {
			
				Class c = Class.forName(className);
				Object adapter = c.newInstance();
				if(adapter instanceof ServiceAdapter){
                    ((ServiceAdapter)adapter).setServiceType(type);
                    serviceAdapters.add(adapter);
                }
			
			} catch(Throwable t) {
				
			}
        }    
	}
	
	void setLogger(String className, String level){
	
		if(className != null && className.length() > 0) { 
        	
			try {
			
				Class c = Class.forName(className);
				Object log = c.newInstance();
				if(log instanceof Logger){
                    logger = (Logger)log;
                    // The level is applied only to a configured logger; every fallback path ends
                    // with a DefaultLogger at its own default level.
                    if(level != null){
						logger.setLevel(level);
					}
                    return;
				}
			} catch(Throwable t) {
				
			}
		}
		
		logger = new DefaultLogger();

	}
	 
    void setShowStacktrace(boolean show){
	
        showStacktrace = show;
	}

    void addLoginCommand(LoginCommandConfiguration loginCommand) {
    	
		if(loginCommand != null){
            // A missing or empty server-match becomes "all", the entry getLoginCommandConfig
            // prefers over any other; a later command with the same server-match replaces the
            // earlier one.
            if(loginCommand.serverMatch == null || loginCommand.serverMatch.length() == 0){
                loginCommand.serverMatch = "all";
            }
            loginCommands.put(loginCommand.serverMatch,loginCommand);
		}	
    }
    


    void setRedirectUrl(String url){
        
        redirectURL = url;
    }


    void setSerialization(String method){
        
        // "flex" in any letter case selects Flex; anything else, null included, falls back to
        // Classic.
        if(method != null && method.equalsIgnoreCase("Flex")){
            serialization = "Flex";
        } else {
            serialization = "Classic";
        }
    }

    void setLowercaseKeys(boolean lowercaseKeys){
        
        lowerCaseObjectKeys = lowercaseKeys;
    }

    void addSourceToWhitelist(String pattern){
		
		if(sourceWhitelist != null && pattern != null) {
        
            sourceWhitelist.add(pattern);
  		}
    }

    void setIP(String ip){
        
        allowedIP = ip;
    }
    
    void setSN(String serialNumberValue) {
        serialNumber = serialNumberValue;
    }

    void addNamedService(ObjectConfiguration source){
        String name = source.name;
		// Named services are whitelisted by their source pattern too, so they pass checkWhitelist.
		// A repeated name replaces the earlier map entry while its pattern is added to the list
		// again.
		if(sourceWhitelist != null && namedWhitelist != null &&  name != null && source != null){
			sourceWhitelist.add(source.source);
			namedWhitelist.put(name, source);
            // Sources that need authentication or refuse unnamed access go on the exclude list, so
            // checkUnnamedExclude rejects calls that reach them without the name.
            if(source.useBasicAuthentication || source.useCustomAuthentication || !source.allowUnnamedAccess) {
				unnamedExcludes.add(source.source);
            }
		}
    }

    public void checkUnnamedExclude(String source){
    
		// The match is exact string equality, unlike the wildcard test in checkWhitelist.
		if(unnamedExcludes.contains(source)){
			
			String msg = "The source " + source + " can not be accessed directly.";
            String details = "Note that when contacting this source via MXML it can only be used with the named attribute.";
			GatewayException ge = new GatewayException(msg);
            ge.setCode("Client.NotAllowed");
            ge.setDetails(details);
            throw ge;
        }
    }

    /* ------- license validation ------- */

    private void initEE() {
        boolean enterprise = true;

        // These platform names, compared ignoring case, are never treated as enterprise, and no
        // license check runs for them.
        if (serverPlatform.equalsIgnoreCase("JRun")
            || serverPlatform.equalsIgnoreCase("ColdFusion")) {
            enterprise = false;
        } else if (serverPlatform.equalsIgnoreCase("ColdFusion on J2EE")) {
            enterprise = false;
        } else if (serverPlatform.equalsIgnoreCase("Flex")) {
            enterprise = false;
        }

        if (enterprise) {
            try {
                String code = InstallHelper.loadCode();
                // A valid license that is not an extension turns enterprise off; an extension
                // license checks the timeout with the longer period, and no valid license checks
                // it with the shorter one.
                ProductInfo pinfo = checkLicense(serialNumber);
                if(pinfo != null) {
                    if(!pinfo.isExtension()){
                        enterprise = false;
                    }
                    else {
                        checkTimeOut(pinfo.isExtension(), code);
                    }
                }
                else {
                    checkTimeOut(false, code);
                }
            } catch (Throwable t) {}
        }

        enterpriseEdition = enterprise;
    }

    private ProductInfo checkLicense(String key) {
        // Returns a result only when a non-null key, trimmed, decodes to a ProductInfo that
        // reports itself valid; decoding errors give null.
        if (key != null) {
            FR1Decoder decode = new FR1Decoder();

            try {
                ProductInfo pinfo = decode.decode(key.trim());
                if (pinfo.isValid()) {
                    return pinfo;
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    private void checkTimeOut(boolean isExt, String code) throws Exception {
        int months = 1;
        // Example: a decoded date of January 10 plus one month gives February 10, and Calendar.add
        // clamps January 31 to the last day of February. A null or empty code is refused with a
        // message from the LicenseFilter resource bundle.
        if (code != null && code.length() > 0) {
            try {
                // A code that is not a long, or one that decodes to null, throws inside the try
                // and leaves timeout unchanged; the months are added only after setTime succeeds.
                timeout.setTime(decodeDate(Long.parseLong(code)));
                if (isExt) {
                    months = 2;
                }
                timeout.add(Calendar.MONTH, months);
            } catch (Throwable t) {}
        } else {
            throw new RequestDeniedException(RB.getString(classForName("bririria.filter.LicenseFilter"),
                "ErrorFilter.versionExpired"));
        }
    }

    // Decodes a date from the stored code: XOR with M, then swap the 32-bit halves.
    private final Date decodeDate(long code) {
        Date date = null;
        // A code of zero gives null. Example of the swap: after the XOR, 0x0000000100000002
        // becomes 0x0000000200000001, read as milliseconds since the epoch.
        if (code != 0) {
            code = code ^ M;
            long time = (code << 32) | (code >>> 32);
            date = new Date(time);
        }
        return date;
    }

    
    static java.lang.Class classForName(String className) {
        try {
            // Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers can
            // use this in expressions without a catch.
            return Class.forName(className);
        } catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError(notFound.getMessage());
        }
    }
    
}
