package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

/**
 * The FunctionMetadata defines the properties of a service function.
 *
 */

public class FunctionMetadata extends ASObject implements GatewayConstants {

    /*
     * Creates a new FunctionMetadata
     */
    public FunctionMetadata(String name) {
        // The string passed to the superclass is the type name of this object.
        super("FunctionMetadata");

        put("name", name);
        // set default version
        put("version", "1.0");

        // The argument list starts empty, so addArgument can append to it.
        put("arguments", new java.util.ArrayList());

    }

    /**
     * Returns the name of the function
     */
    public String getName() {
        return get("name").toString();
    }

    /**
     * Sets the description of the function
     */
    public void setDescription(Object description) {
        put("description", description);
    }

    /**
     * Sets the version of this function signature
     */
    public void setVersion(Object version) {
        put("version", version);
    }

    /**
     * Sets the return value description of the function
     */
    public void setReturns(Object returns) {
        put("returns", returns);
    }

    /**
     * Adds a new ArgumentMetadata to the function call
     */
    public synchronized void addArgument(ArgumentMetadata arg) {
        // If "arguments" was overwritten with something other than a List, that value is dropped
        // and a new list holding only this argument takes its place.
        Object obj = get("arguments");
        java.util.List l;
        if(obj != null && obj instanceof java.util.List) {
            l = (java.util.List)obj;
            l.add(arg);
            // This stores the same list again, so the entry stays in place.
            put("arguments",l);
        } else {
            l = new java.util.ArrayList();
            l.add(arg);
            put("arguments",l);
        }
    }

}
