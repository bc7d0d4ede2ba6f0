/*
 * Produces the String form of a String, Number or Boolean while building the shell; decodeObject
 * passes the shell through unchanged.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

public class StringDecoder extends ActionScriptDecoder{

    /**
     * This method will create a string representation of a String, Number
     * or Boolean object.
     */
    public Object decodeShell(Object encodedObject, Class desiredClass){

        Object result = null;

        if( encodedObject instanceof String ){

            // A String is returned as the same instance, not copied.
            result = encodedObject;

        }else if( encodedObject instanceof Number ){

            Number num = (Number)encodedObject;
            // Every number goes through double, so Integer 5 becomes "5.0" and 10000000 becomes
            // "1.0E7".
            result = new Double(num.doubleValue()).toString();

        }else if( encodedObject instanceof Boolean ){

            Boolean bool = (Boolean)encodedObject;
            if( bool.booleanValue() ){
                result = "true";
            }else{
                result = "false";
            }

        }else{

            DecoderFactory.invalidType(encodedObject, desiredClass);

        }

        return result;

    }


    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects){

        return shell;
    
    }


}//End of class
