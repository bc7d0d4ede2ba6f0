package bririria.adapter;

import bririria.GatewayException;

/**
 * Thrown when requested remote service is not exposed or exist.
 *
 */
public class NoSuchServiceException extends GatewayException {


	/**
	 * Constructor for NoSuchServiceException.
	 * @param s
	 */
	public NoSuchServiceException(String s) {
		super(s);
		// This is set after super, so it replaces any code the superclass set.
		this.code = "Server.ResourceNotFound";
	}

}
