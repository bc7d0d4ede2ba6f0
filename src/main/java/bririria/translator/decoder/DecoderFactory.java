package bririria.translator.decoder;

import bririria.translator.ASTranslationException;
import bririria.translator.ReferenceTranslation;
import bririria.translator.TranslationFilter;

/**
 * Chooses the decoder that turns an ActionScript value into the desired Java type.
 */
public class DecoderFactory{

    /**
     * Returns the value unchanged. It keeps no state, so one instance is shared.
     */
    private static final ActionScriptDecoder passThrough = new PassThroughDecoder();


    /**
     * A value that already has the desired type (or the wrapper of a primitive desired type), or
     * whose class is ignored through TranslationFilter, passes unchanged. Otherwise the desired
     * type chooses the decoder. Any other combination is reported through invalidType.
     */
    public static ActionScriptDecoder getDecoder(Object value, Class desiredClass){

        // Maps a primitive desired type to its wrapper, because isInstance on a primitive class is
        // always false; a Double then passes for double.class. The value must not be null: null is
        // an instance of nothing, so the next check calls getClass on it.
        if( wrapperOf(desiredClass).isInstance(value) )
            return passThrough;

        if( TranslationFilter.isClassIgnored(value.getClass()) )
            return passThrough;

        // char and char[] go to the CharacterDecoder whatever the type of the value.
        if( isCharacter(desiredClass) || isCharArray(desiredClass) )
            return new CharacterDecoder();

        if( desiredClass == String.class )
            return new StringDecoder();

        // Only a String needs decoding here; a Boolean value has already passed unchanged at the
        // first check.
        if( (desiredClass == boolean.class || desiredClass == Boolean.class) && value instanceof String )
            return new BooleanDecoder();

        // A String that is not a number is reported by the NumberDecoder itself.
        if( isNumber(desiredClass) && (value instanceof Number || value instanceof String) )
            return new NumberDecoder();

        // invalidType always throws, so the null below is never returned.
        invalidType(value, desiredClass);
        return null;

    }


    /**
     * Throws an ASTranslationException naming the class of the value and the desired class.
     */
    public static void invalidType(Object value, Class desiredClass){

        // The value must not be null, as its class is part of the message.
        throw new ASTranslationException("Cannot convert type " + value.getClass().getName() + " to type " + desiredClass.getName() + ".");

    }


    public static boolean isCharacter(Class c){

        return c == char.class || c == Character.class;

    }


    public static boolean isCharArray(Class c){

        return c == char[].class;

    }


    /**
     * The primitive and wrapper number types, and Number itself.
     */
    private static boolean isNumber(Class c){

        return c == byte.class || c == Byte.class
            || c == short.class || c == Short.class
            || c == int.class || c == Integer.class
            || c == long.class || c == Long.class
            || c == float.class || c == Float.class
            || c == double.class || c == Double.class
            || c == Number.class;

    }


    /**
     * Gives the wrapper class of a primitive type, and any other class as it is.
     */
    private static Class wrapperOf(Class c){

        if( c == boolean.class )
            return Boolean.class;
        if( c == char.class )
            return Character.class;
        if( c == byte.class )
            return Byte.class;
        if( c == short.class )
            return Short.class;
        if( c == int.class )
            return Integer.class;
        if( c == long.class )
            return Long.class;
        if( c == float.class )
            return Float.class;
        if( c == double.class )
            return Double.class;

        return c;

    }


    /**
     * Decodes a value into itself.
     */
    private static class PassThroughDecoder extends ActionScriptDecoder{

        public Object decodeShell(Object encodedObject, Class desiredClass){

            return encodedObject;

        }


        public Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects){

            return shell;

        }

    }


}//End of class
