// Stand-in for Oracle Application Server (OC4J, formerly Orion/Evermind) user of an application's user manager.
package com.evermind.security;

/**
 * A user registered on the UserManager.
 */
public class User
{
	private final String name;
	private final String password;

	User(String name, String password)
	{
		this.name = name;
		this.password = password;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns true when the password is the user's.
	 */
	public boolean authenticate(String password)
	{
		return password != null && password.equals(this.password);
	}
}
