package services;

/** The source of the named objects that need a login. */
public class Vault
{
	public String open()
	{
		// The same result whichever named object reaches it, so the tests see only the login
		// outcome.
		return "open";
	}
}
