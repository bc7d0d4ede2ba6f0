package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

/**
 * The ServiceMetadata class defines the properties of a service.
 *
 */

public class ServiceMetadata extends ASObject implements GatewayConstants {

    /**
     * Creates a new ServiceMetadata bound to the given address
     */
    public ServiceMetadata(String address) {
        // The string passed to the superclass is the type name of this object.
        super("ServiceMetadata");
        put("address", address);
        put("version", "1.0");
        // The function list starts empty, so addFunction can append to it.
        put("functions", new java.util.ArrayList());
    }

    /**
     * Returns the address this service is bound to
     * @return String the bound address of this service
     */

    public String getAddress() {
        // Throws NullPointerException if the service was built with a null address.
        return get("address").toString();
    }

    /**
     * Adds a function the this service
     * @param func FunctionMetadata the function to add
     */
    public synchronized void addFunction(FunctionMetadata func) {
        // If "functions" was overwritten with something other than a List, that value is dropped
        // and a new list holding only this function takes its place.
        Object obj = get("functions");
        java.util.List l;
        if(obj != null && obj instanceof java.util.List) {
            l = (java.util.List)obj;
            l.add(func);
            put("functions",l);
        } else {
            l = new java.util.ArrayList();
            l.add(func);
            put("functions",l);
        }
    }



    /** Set the extends information of the service
     */
    public void setExtends(Object extendsInfo) {
        put("extends", extendsInfo);
    }

    /** Set the suffix for the service
     */
    public void setSuffix(Object suffix) {
        put("suffix", suffix);
    }

    /** Set the service description
     */
    public void setDescription(Object description) {
        put("description", description);
    }

    /** Set the service version
     */
    public void setVersion(Object version) {
        put("version", version);
    }


}
