package bririria.translator;

import bririria.io.ASObject;
import bririria.translator.decoder.ActionScriptDecoder;
import bririria.translator.decoder.DecoderFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points for translating between ActionScript values and Java objects.
 */
public class ASTranslator{

    /**
     * Gets the type name from an ActionScript bean, if it exists.
     * Returns null if the type cannot be found or if <code>obj</code> is not
     * a valid type.
     */
    public static String getType(Object obj){

        String type = null;

        // An ASObject's own type takes precedence over any _remoteClass entry.
        if( obj != null && obj instanceof ASObject ){

            ASObject aso = (ASObject)obj;
            type = aso.getType();

        }

        // A plain map, or an ASObject with no type, falls back to its _remoteClass entry. A
        // non-String value there throws ClassCastException.
        if( type == null && obj instanceof Map ){

            Map map = (Map)obj;
            type = (String)map.get("_remoteClass");

        }

        return type;
        
    }


    /**
     * Creates an ActionScript data structure of the specified type.
     * Returns a map with the _remoteClass member initialized to the requested value.
     */
    public static HashMap createType(String type){

        // The result carries only the _remoteClass entry, so getType on it returns the same type
        // name.
        HashMap map = new HashMap();
        map.put("_remoteClass", type);
        return map;

    }


    /**
     * Registers a property of the specified class to be ignored during translation.
     *
     * @param klass        - The Java class that should ignore the property.
     * @param property     - The name of the property to be ignored.
     */
    public static void ignoreProperty(Class klass, String property){

        // The registration goes to TranslationFilter, so it affects every later translation.
        TranslationFilter.ignoreProperty(klass, property);

    }


    /**
     * Registers the specified class to be ignored during translation.
     *
     * @param klass        - The Java class that should not be translated.
     */
    public static void ignoreClass(Class klass){

        // The registration goes to TranslationFilter, so it affects every later translation.
        TranslationFilter.ignoreClass(klass);

    }


    /**
     * Translates an ActionScript object into the specified Java type using the
     * decoder chosen for that object and type.
     */
    public static Object fromActionScript(Object actionScriptObject, Class desiredBeanClass){

        /**
         * If we were not passed an object, there is nothing to do here.
         * Just return null.
         */
        if( actionScriptObject == null )
            return null;

        /**
         * Set the default size for the reference translation map.
         */
        ReferenceTranslation knownObjects = new ReferenceTranslation(255);

        /**
         * Look up the decoder for this object and the requested type.
         */
        ActionScriptDecoder decoder = DecoderFactory.getDecoder(actionScriptObject, desiredBeanClass);

        /**
         * Decode the object into the requested type.
         */
        // Each call uses a fresh reference map, so shared references are only resolved within one
        // object graph.
        return decoder.decodeObject(actionScriptObject, desiredBeanClass, knownObjects);
    
    }

    
}//End of class
