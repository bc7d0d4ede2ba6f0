package bririria.config;

import bririria.security.LoginCommand;

/**
 * Holds configuration information for loginCommand xml elements
 */
public class LoginCommandConfiguration 
{
    public String className;
    public String serverMatch;
    public LoginCommand loginCommand;
    /**
     * Text that may be returned to the client when a login fails.
     */
    public String errorString; /*Raised if login failed and reason for failure can be passed back to client.*/
    
    public String toString()
    {
    	// The output contains a doubled ", " before loginCommand; errorString is left out.
    	return getClass().getName() + " [className: " + className +
    		", serverMatch: " + serverMatch + ", " + ", loginCommand: " + loginCommand + "]";    	
    }
}
