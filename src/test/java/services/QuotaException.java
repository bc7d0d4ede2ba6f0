package services;

import bririria.util.ReflectionMessageException;

/** Its message comes from the bundle services/QuotaException.properties. */
public class QuotaException extends ReflectionMessageException
{
	/**
	 * The message uses limit: 5 gives "The quota of 5 calls is used up."
	 */
	public int limit = 5;
	public Throwable reason = new IllegalStateException();
}
