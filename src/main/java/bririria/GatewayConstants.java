package bririria;

/**
 * Constants shared by the gateway's classes.
 */
public interface GatewayConstants
{
	/**
	 * Package prefixes whose classes a client may not call through the JavaAdapter.
	 */
	public static final String[] PROTECTED_PACKAGES = { "bririria.", "sun.", "com.sun." };
}
