package bririria.translator.decoder;

import bririria.translator.ReferenceTranslation;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for decoders that translate the ActionScript representation
 * of an object into the Java representation used in the server-side
 * application.
 */
public abstract class ActionScriptDecoder{

    /**
     * This method provides a container shell that is used to store translated data.
     * In the event that the data cannot be represented as a simple container, the
     * data should be filled during the call to decodeObject().
     */
    public abstract Object decodeShell(Object encodedObject, Class desiredClass);


    /**
     * Once the shell has been constructed, this method is called and passed the map of
     * all known references into the object graph as well as the original object to be
     * translated into the resulting form that is represented by this decoder.
     */
    public abstract Object decodeObject(Object shell, Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects);


    /**
     * This method is provided as a shortcut for calling decodeShell() and then decodeObject()
     * sequentially.
     */
    public Object decodeObject(Object encodedObject, Class desiredClass, ReferenceTranslation knownObjects){

        /**
         * Create the shell for this object.
         */
        Object shell = this.decodeShell(encodedObject, desiredClass);

        /**
         * Send this object and the object to be translated so the actual work
         * of filling the data can be done.
         */
        // The shell is built before decodeObject runs, so a decoder can record it in knownObjects
        // before filling nested data.
        return this.decodeObject(shell, encodedObject, desiredClass, knownObjects);

    }


    /**
     * Determines if the specified instance may be tracked by reference or must be
     * translated by value.  Returns false for null and for String, Number, Boolean,
     * Date, Calendar and Character instances, otherwise true.
     */
    protected boolean canUseByReference(Object instance){

        // Immutable value types are decoded by value. Tracking them by reference would merge
        // values that only happen to be identical.
        if( instance == null )
            return false;

        if( instance instanceof String )
            return false;

        if( instance instanceof Number )
            return false;

        if( instance instanceof Boolean )
            return false;

        if( instance instanceof Date )
            return false;

        if( instance instanceof Calendar )
            return false;

        if( instance instanceof Character )
            return false;

        return true;

    }


}//End of abstract class
