package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

/**
 * Decodes a Number or a numeric String into the requested primitive or wrapper number type.
 * AMF numbers arrive as Double, so a method that takes an int gets an Integer.
 */
public class NumberDecoder extends ActionScriptDecoder{

    public Object decodeShell(Object encodedObject, Class desiredClass){

        Number number = null;

        if( encodedObject instanceof Number ){

            number = (Number)encodedObject;

        }else if( encodedObject instanceof String ){

            /**
             * A string is read as a double, as ActionScript numbers are.
             */
            try{
                // Double.valueOf trims surrounding whitespace and also accepts forms such as "1e3"
                // and "NaN".
                number = Double.valueOf((String)encodedObject);
            }catch(NumberFormatException e){
                // invalidType throws, so number is never null past this point.
                DecoderFactory.invalidType(encodedObject, desiredClass);
            }

        }else{

            DecoderFactory.invalidType(encodedObject, desiredClass);

        }

        // Narrowing follows the Java rules, so 2.7 becomes the int 2.
        Object result = null;

        if( desiredClass == byte.class || desiredClass == Byte.class ){
            // Narrowing keeps only the low bits after the int step, so 300.0 becomes the byte 44.
            result = new Byte(number.byteValue());
        }else if( desiredClass == short.class || desiredClass == Short.class ){
            result = new Short(number.shortValue());
        }else if( desiredClass == int.class || desiredClass == Integer.class ){
            // A NaN becomes 0, and a Double beyond the int range becomes Integer.MAX_VALUE or
            // MIN_VALUE.
            result = new Integer(number.intValue());
        }else if( desiredClass == long.class || desiredClass == Long.class ){
            result = new Long(number.longValue());
        }else if( desiredClass == float.class || desiredClass == Float.class ){
            result = new Float(number.floatValue());
        }else if( desiredClass == double.class || desiredClass == Double.class ){
            result = new Double(number.doubleValue());
        }else if( desiredClass == Number.class ){
            // Number keeps the value as it came; a String gives a Double.
            result = number;
        }else{
            DecoderFactory.invalidType(encodedObject, desiredClass);
        }

        return result;

    }


    /**
     * Everything is done in decodeShell, so the shell is the finished value.
     */
    public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects){

        return shell;

    }


}//End of class
