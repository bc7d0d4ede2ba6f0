/*
 * Signals a failure while translating ActionScript data, carrying a message plus either a root
 * cause or a details string kept in fields inherited from GatewayException.
 */
package bririria.translator;

import bririria.GatewayException;

public class ASTranslationException extends GatewayException {

    public ASTranslationException(String message){

        super(message);

    }


    public ASTranslationException(String message, Throwable rootCause){

        super(message);
        this.rootCause = rootCause;

    }


    public ASTranslationException(String message, String details){

        super(message);
        this.details = details;

    }


}//End of class
