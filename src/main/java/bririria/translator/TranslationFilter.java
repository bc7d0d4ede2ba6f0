package bririria.translator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the classes and class properties registered through ASTranslator.ignoreClass and
 * ASTranslator.ignoreProperty. The registrations are global and last for the life of the class.
 */
public class TranslationFilter{

    /**
     * The classes whose instances are passed through translation unchanged.
     */
    private static Set ignoredClasses = new HashSet();
    /**
     * Maps each class to the Set of its property names to be ignored.
     */
    private static Map ignoredProperties = new HashMap();


    /**
     * The set and map are a plain HashSet and HashMap shared by all threads; every access goes
     * through these synchronized methods on the class.
     */
    public static synchronized void ignoreClass(Class klass){

        // Registering a class twice changes nothing, and nothing here removes a registration.
        ignoredClasses.add(klass);

    }


    public static synchronized void ignoreProperty(Class klass, String property){

        // A class's property set is created with its first property.
        Set properties = (Set)ignoredProperties.get(klass);
        if( properties == null ){

            properties = new HashSet();
            ignoredProperties.put(klass, properties);

        }

        properties.add(property);

    }


    /**
     * Tells whether the class itself was registered with ignoreClass. Subclasses of a registered
     * class are not ignored.
     */
    public static synchronized boolean isClassIgnored(Class klass){

        // Exact match only: registering Number does not make Integer ignored.
        return ignoredClasses.contains(klass);

    }


}//End of class
