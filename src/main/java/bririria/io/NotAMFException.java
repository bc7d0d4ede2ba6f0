package bririria.io;

import bririria.GatewayException;

/**
 * Exception signalling that data is not valid AMF.
 */
public class NotAMFException extends GatewayException
{
    /**
     * Raised when input data cannot be read as AMF.
     */
    public NotAMFException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }
}
