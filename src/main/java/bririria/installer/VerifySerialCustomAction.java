/*
 * Installer action that records a first-install code when none is stored, then reads the entered
 * serial number, normalizes it and decodes it. A valid key sets installer variables for validity,
 * the normalized serial, the CPU count and an edition statement; an invalid one sets the validity
 * flag to false. A valid or invalid message is then written to the installer log. Any exception
 * while decoding or setting variables is swallowed, so the installer never sees a failure from
 * this step.
 */
package bririria.installer;

import bririria.license.FR1Decoder;
import bririria.license.ProductInfo;
import bririria.util.RB;

import java.io.DataOutput;

public class VerifySerialCustomAction extends com.zerog.ia.api.pub.CustomCodeAction {

    public void install(com.zerog.ia.api.pub.InstallerProxy ip) throws com.zerog.ia.api.pub.InstallException 
    {
		// Decode the entered serial number and publish the result to the installer variables.

	        boolean isValid = false;
	        
		// Record the first install time if it is not stored yet
	        generateCode();

	        // now check the fr1 key
	        String sn = ip.substitute("$SERIAL_NUMBER$");
	        // A null substitution becomes an empty string, so the clean-up and trim below cannot
	        // hit null.
	        String serialNumber = sn == null ? "" : sn.trim();
	        
	        // strip surrounding quotes and normalize case
	        serialNumber = cleanUpSerial(serialNumber);

	        FR1Decoder decoder = new FR1Decoder();
	        
	        // detect a key
	        try {
	        	// isValid is set before the variable updates, so an exception in those updates
	        	// still leads to the valid log message.
	        	ProductInfo pinfo = decoder.decode(serialNumber.trim());
		    	if (pinfo.isValid()){
		    		isValid = true;
		    		
		    		ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.TRUE);
		    		ip.setVariable("SERIAL_NUMBER", (serialNumber));
		    		// The boxed count is stored as a variable and passed as a format argument to
		    		// the edition message.
		    		Integer cpus = new Integer(pinfo.getCPUs());
		    		ip.setVariable("SERIAL_NUMBER_CPUS", (cpus));

		    		// The edition flags are tested in order (not-for-resale, extension,
		    		// educational), and the first one that is set wins; anything else counts as
		    		// commercial.
		    		if (pinfo.isNFR()){
		    			// A missing PRODUCT_NAME throws here and is swallowed by the catch below.
		    			String prod = ip.getVariable("PRODUCT_NAME").toString();
		    			String msg = RB.getString(this, "LICENSE_NFR_STRING", prod, prod, cpus);
		    			ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
		    		}
		    		else if (pinfo.isExtension()){
		    			String prod = ip.getVariable("PRODUCT_NAME").toString();
		    			String msg = RB.getString(this, "LICENSE_EXTRIAL_STRING", prod, prod, cpus);
		    			ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
		    		}
		    		else if (pinfo.isEducational()){
						String prod = ip.getVariable("PRODUCT_NAME").toString();
						String msg = RB.getString(this, "LICENSE_EDU_STRING", prod, prod, cpus);  
						ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT",msg);
		    		} 
					else {
						String prod = ip.getVariable("PRODUCT_NAME").toString();
						String msg = RB.getString(this, "LICENSE_COMM_STRING", prod, prod, cpus);
		    			ip.setVariable("SERIAL_NUMBER_EDITION_STATEMENT", msg);
					}		    		
		    		
		    	}else{
		    		// Only this branch sets false explicitly; after an exception the variable
		    		// keeps whatever value it had.
		    		ip.setVariable("SERIAL_NUMBER_IS_VALID", Boolean.FALSE);
		    	}
	        }catch (Exception ex){
	        	// Ignoring
	        }

	        // writeUTF writes a length-prefixed string; a missing message value is logged as an
	        // empty quoted string.
	        DataOutput myDataOutput = ip.getLogOutput();
	
	        if (isValid){
	        	try {
					String wasValidMessage = ip.getValue("SERIAL_KEY_VALID");
					myDataOutput.writeUTF("\n\n\"" + ((wasValidMessage != null) ? wasValidMessage : "") + "\"");
				} catch (Exception e) {}
	        }else{
	        	
	        	try {
					String wasValidMessage = ip.getValue("SERIAL_KEY_INVALID");
					myDataOutput.writeUTF("\n\n\"" + ((wasValidMessage != null) ? wasValidMessage : "") + "\"");
				} catch (Exception e) {}

	        }
        
	        
    }
	
    /**
     * Stores the encoded current time only when no code can be loaded, so later installs keep the
     * earlier time unless the earlier store failed.
     */
    private void generateCode(){
    	String code = InstallHelper.loadCode();
    	if (code == null){
    		long now = System.currentTimeMillis();
    		code = Long.toString(InstallHelper.encodeDate(now));
    		InstallHelper.storeCode(code);
    	} 
    }
  
   /**
    * Drops everything up to and including the first quote, cuts the tail only when the last quote
    * in the original string is past index 23, then trims and upper-cases.
    */
   private String cleanUpSerial(String strKey){
    	strKey = strKey.trim();
    	
    	int openQuote = strKey.indexOf("\"");
    	int closeQuote = strKey.lastIndexOf("\"");
    	
    	if (openQuote != -1) strKey = strKey.substring(openQuote + 1);
    	if (closeQuote > 23) strKey = strKey.substring(0, closeQuote - 1);
      	
    	return strKey.trim().toUpperCase();
    
    }
    
    

    /**
     * Uninstall does nothing.
     */
    public void uninstall(com.zerog.ia.api.pub.UninstallerProxy up) throws com.zerog.ia.api.pub.InstallException 
    {
    }

    /**
     * Both status messages are empty.
     */
    public String getInstallStatusMessage() {
        return "";
    }

    public String getUninstallStatusMessage() {
        return "";
    }

}
