package bririria.io;

import bririria.GatewayException;

/**
 * An exception signalling an unknown type of object.
 */
public class UnknownTypeException extends GatewayException
{
    /**
     * Raised when an object of an unknown type is encountered.
     */
    public UnknownTypeException(String message)
    {
        super(message);
    }
}
