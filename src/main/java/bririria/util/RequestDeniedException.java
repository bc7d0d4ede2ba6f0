package bririria.util;

/**
 * This exception is thrown in the event that a request into the
 * gateway is denied.
 */
public class RequestDeniedException extends Exception{

    /**
     * Signals that a request into the gateway was denied. The message is passed through unchanged.
     */
    public RequestDeniedException(String message){

        super(message);

    }


}//End of class
