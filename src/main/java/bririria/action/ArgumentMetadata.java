package bririria.action;

import bririria.GatewayConstants;
import bririria.io.ASObject;

/**
 * The ArgumentMetadata defines the properties of a function argument.
 *
 */

public class ArgumentMetadata extends ASObject implements GatewayConstants {

    /*
     * Creates a new ArgumentMetadata
     */
    public ArgumentMetadata(String name) {
        // The string passed to the superclass is the type name of this object.
        super("ArgumentMetadata");

        put("name", name);
        // default version
        put("version", "1.0");

    }

    /**
     * Returns the name of the argument
     */
    public String getName() {
        // Throws NullPointerException if the argument was built with a null name.
        return get("name").toString();
    }

    /**
     * Sets the description of the argument
     */
    public void setDescription(Object description) {
        put("description", description);
    }

    /**
     * Sets the type of the argument
     */
    public void setType(Object type) {
        put("type", type);
    }

    /*
     * Sets the required flag for the argument
     */
    public void setRequired(Object req) {
        put("required", req);
    }


}
