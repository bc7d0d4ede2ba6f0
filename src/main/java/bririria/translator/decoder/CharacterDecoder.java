/*
 * Turns a String into a Character or a char array, depending on the desired class; decodeObject
 * returns that shell unchanged, so all conversion happens in decodeShell.
 */
package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

public class CharacterDecoder extends ActionScriptDecoder{

    public Object decodeShell(Object encodedObject, Class desiredClass){

        Object result = null;

        /**
         * Only strings can be converted to a Character or a char array.
         */
        if( encodedObject instanceof String ){

            String str = (String)encodedObject;

            /**
             * A single Character takes the first character of the string.
             */
            if( DecoderFactory.isCharacter(desiredClass) ){

                char[] chars = str.toCharArray();
                // An empty string has no first character, so it is reported as an invalid type
                // instead of reading chars[0].
                if( chars.length > 0 ){
                    // For "xyz" the result is 'x' and the remaining characters are dropped.
                    result = new Character(chars[0]);
                }else{
                    DecoderFactory.invalidType(encodedObject, desiredClass);
                }

            }else if( DecoderFactory.isCharArray(desiredClass) ){

                // The whole string is copied, so "ab" yields {'a','b'} and an empty string yields
                // an empty array.
                result = str.toCharArray();

            }else{

                DecoderFactory.invalidType(encodedObject, desiredClass);
            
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
