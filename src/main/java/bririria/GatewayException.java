package bririria;

/**
 * The unchecked exception of the gateway. Its code, details and root cause are sent to the
 * client in the /onStatus reply.
 */
public class GatewayException extends RuntimeException
{
	protected String code;
	protected String details;
	/**
	 * Kept apart from super, so getCause() returns null; the cause is read through getRootCause.
	 */
	protected Throwable rootCause;

	/**
	 * Code, details and root cause stay null until set.
	 */
	public GatewayException(String message)
	{
		super(message);
	}

	public GatewayException(String message, Throwable rootCause)
	{
		super(message);
		this.rootCause = rootCause;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public Throwable getRootCause()
	{
		return rootCause;
	}

	public void setRootCause(Throwable rootCause)
	{
		this.rootCause = rootCause;
	}
}
