/*
 * Converts a String into a Boolean while building the shell; decodeObject returns that shell
 * unchanged, so all the work happens in decodeShell.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

public class BooleanDecoder extends ActionScriptDecoder{

    public Object decodeShell(Object encodedObject, Class desiredClass){

        Object result = null;

        /**
         * If this is a string, then convert String to Boolean.
         */
        if( encodedObject instanceof String ){

            String str = (String)encodedObject;
            // new Boolean(str) is true only for "true" in any case, so "yes" or "1" yields false.
            result = new Boolean(str);

        }else{

            DecoderFactory.invalidType(encodedObject, desiredClass);

        }

        return result;
    
    }


    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects){

        return shell;
    
    }


}//End of class
